/*
 * Agent tools: runs one command line from a reply in the workspace (rv lines go to Rv), logs it to
 * ShellLog, resolves paths against the work dir and probes su.
 */
package com.fennono;

import java.io.File;

class Tools {
    private static final long TIMEOUT_MS = 120000;
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/debug_ramdisk/su",
            "/data/adb/ksu/bin/su", "/data/adb/ap/bin/su", "/data/local/xbin/su", "/data/local/bin/su"
    };
    private static Boolean rootAnswer;   // null = not probed yet

    static ToolResult run(String cmd) {
        String c = cmd == null ? "" : cmd.trim();
        ToolResult r;
        if (c.equals("rv") || c.startsWith("rv ")) r = Rv.run(c.substring(2));
        else r = Rv.exec(new String[]{"/system/bin/sh", "-c", "cd " + quote(Workspace.workDir()) + " && " + c},
                "$ " + c, TIMEOUT_MS);
        ShellLog.append("$ " + c + "\n" + r.body + "\n");
        return r;
    }

    static File resolve(String path) {
        File f = new File(path == null ? "" : path);
        return f.isAbsolute() ? f : new File(Workspace.workDir(), path);
    }

    static String findSu() {
        for (String p : SU_PATHS) if (new File(p).isFile()) return p;
        return null;
    }

    static synchronized boolean rootGranted() {
        if (rootAnswer == null) rootAnswer = Updater.hasRoot();
        return rootAnswer;
    }

    static synchronized boolean hasRoot() { return rootAnswer != null && rootAnswer; }

    static synchronized void resetRootProbe() { rootAnswer = null; }

    private static String quote(String s) { return "'" + s.replace("'", "'\\''") + "'"; }
}
