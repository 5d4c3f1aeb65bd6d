/*
 * Stores chat sessions as UTF-8 line files in which every line starts with a tag and a tab: TITLE
 * and TIME head the file, then each message is written as optional THINK and TOOL lines followed
 * by its MSG line. save builds the whole text, writes it to a temp file and renames that over the
 * target. load replays the lines, attaching buffered THINK and TOOL lines to the next MSG. Every
 * id goes through safe(), so one id always maps to one file name, and esc/unesc keep multi-line
 * text on a single line. Failures are swallowed: reads yield empty results and writes return
 * without signalling.
 */
package com.fennono;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Persists each chat session as its own file under Workspace.defaultBase()/Aascirb/<id>.chat, with an
 * optional <id>.ctx sidecar for the session's summary. Every session is a separate, inspectable file.
 */
class ChatStore {
    private static final String DIR_NAME = "Aascirb";
    private static final String EXT = ".chat";
    private static final String EXT_CTX = ".ctx";

    /** Sidecar file holding a session's rolling summary (the compacted older turns). */
    static File ctxFileFor(String sessionId) { return new File(rootDir(), safe(sessionId) + EXT_CTX); }

    /** The rolling summary for sessionId, or "" when none is stored. */
    static String summaryOf(String sessionId) {
        if (sessionId == null || sessionId.length() == 0) return "";
        BufferedReader r = null;
        try {
            File f = ctxFileFor(sessionId);
            if (!f.isFile()) return "";
            r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String ln;
            // Lines are rejoined with '\n' and the result is trimmed, so a stored "  note\n\n"
            // comes back as "note", and \r\n endings read back as \n.
            while ((ln = r.readLine()) != null) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(ln);
            }
            return sb.toString().trim();
        } catch (Throwable ignore) {
            // Any read or decoding error is treated the same as a missing sidecar.
            return "";
        } finally {
            try { if (r != null) r.close(); } catch (Throwable ignore2) {}
        }
    }

    /** Stores the rolling summary for a session. An empty/null summary deletes the ctx file. */
    static void setSummary(String sessionId, String summary) {
        if (sessionId == null || sessionId.length() == 0) return;
        try {
            File f = ctxFileFor(sessionId);
            // A blank summary (null, empty or only whitespace) removes the sidecar instead of
            // writing it, which matches summaryOf returning "" for all of these.
            if (summary == null || summary.trim().length() == 0) {
                if (f.exists()) f.delete();
                return;
            }
            if (!ensureDir()) return;
            byte[] bytes = summary.getBytes("UTF-8");
            // The summary is written in place rather than through a temp file as save does, and
            // the stream is closed even if the write throws.
            FileOutputStream out = new FileOutputStream(f);
            try { out.write(bytes); out.flush(); } finally { try { out.close(); } catch (Throwable ignore) {} }
        } catch (Throwable ignore) {
        }
    }

    static String rootDir() { return Workspace.defaultBase() + "/" + DIR_NAME; }

    /**
     * Returns true when the root directory exists or was just created; the writing methods stop
     * quietly on false.
     */
    static boolean ensureDir() {
        try {
            File d = new File(rootDir());
            if (d.isDirectory()) return true;
            return d.mkdirs();
        } catch (Throwable t) { return false; }
    }

    static File fileFor(String sessionId) { return new File(rootDir(), safe(sessionId) + EXT); }

    /** Filesystem-safe name: letters, digits and - _ . are kept, anything else becomes '_'. */
    static String safe(String sessionId) {
        if (sessionId == null || sessionId.length() == 0) return "session";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < sessionId.length(); i++) {
            char c = sessionId.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter or digit, so "chat 1/é" becomes
            // "chat_1_é", and distinct ids can share a name: "a b" and "a/b" both give "a_b".
            if (Character.isLetterOrDigit(c)
                    || c == '-' || c == '_' || c == '.') b.append(c);
            else b.append('_');
        }
        return b.length() == 0 ? "session" : b.toString();
    }

    /**
     * Writes the whole session in one pass: the header lines, then for each kept message its
     * THINK, TOOL and MSG lines in that order, which is the order load relies on to attach
     * thinking and tools to the right message.
     */
    static void save(String sessionId, String title, List<ChatMessage> history) {
        if (sessionId == null || sessionId.length() == 0) return;
        if (!ensureDir()) return;
        // Never let saving blank a real title: fall back to the title already stored on disk.
        if (title == null) title = "";
        if (title.length() == 0) {
            String existing = titleOf(sessionId);
            if (existing != null && existing.length() > 0) title = existing;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("TITLE").append('\t').append(esc(title)).append('\n');
        // TIME is the moment of this save, not of the session's creation, so every save, including
        // setTitle, moves the session to the top of loadAll.
        sb.append("TIME").append('\t').append(System.currentTimeMillis()).append('\n');
        if (history != null) {
            for (int i = 0; i < history.size(); i++) {
                ChatMessage m = history.get(i);
                // System messages and entries without a role are never persisted, so load never
                // returns them.
                if (m == null || m.role == null || "system".equals(m.role)) continue;
                if (m.thinking != null && m.thinking.length() > 0)
                    sb.append("THINK").append('\t').append(esc(m.thinking)).append('\n');
                if (m.tools != null) for (int t = 0; t < m.tools.size(); t++) {
                    ToolRecord tr = m.tools.get(t);
                    if (tr == null) continue;
                    sb.append("TOOL").append('\t').append(esc(tr.head)).append('\t')
                      .append(esc(tr.kind)).append('\t').append(tr.ok ? "1" : "0").append('\t')
                      .append(esc(tr.body)).append('\n');
                }
                // The role is written unescaped, and load takes everything up to the first tab as
                // the role, so a role is expected to hold no tab or newline.
                sb.append("MSG").append('\t').append(m.role).append('\t').append(esc(m.content)).append('\n');
            }
        }
        File target = fileFor(sessionId);
        // The nanoTime suffix gives each save its own temp name, and the .tmp extension keeps
        // stray temp files out of loadAll, which reads only .chat files.
        File tmp = new File(rootDir(), safe(sessionId) + "-" + System.nanoTime() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(sb.toString().getBytes("UTF-8"));
                out.flush();
            }
            // The target is deleted first because File.renameTo may refuse to replace an existing
            // file on some platforms; the session file is absent between this delete and the
            // rename.
            if (target.exists()) target.delete();
            if (!tmp.renameTo(target)) {
                // When the rename fails, fall back to a direct overwrite.
                try (FileOutputStream o2 = new FileOutputStream(target)) {
                    o2.write(sb.toString().getBytes("UTF-8")); o2.flush();
                }
                tmp.delete();
            }
        } catch (Throwable e) {
            // On any failure drop the temp file so it doesn't litter the dir.
            try { if (tmp.exists()) tmp.delete(); } catch (Throwable ignore) {}
        }
    }

    // Sets a session's title, preserving its messages.
    static void setTitle(String sessionId, String title) {
        // Round-trips the session through load and save: messages keep their content, thinking and
        // tools, TIME is refreshed, and a blank title keeps the stored one.
        List<ChatMessage> h = load(sessionId);
        save(sessionId, title, h);
    }

    /**
     * Reads only the head of the file via readMeta and yields "" when the file is missing or has
     * no TITLE line.
     */
    static String titleOf(String sessionId) { return readMeta(sessionId)[1]; }

    /** Returns the saved messages for sessionId (or an empty list if missing/invalid). */
    static List<ChatMessage> load(String sessionId) {
        List<ChatMessage> out = new ArrayList<>();
        if (sessionId == null || sessionId.length() == 0) return out;
        BufferedReader r = null;
        try {
            File f = fileFor(sessionId);
            r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String ln;
            String pendThink = null; List<ToolRecord> pendTools = new ArrayList<>();
            while ((ln = r.readLine()) != null) {
                // THINK and TOOL lines are buffered until the next MSG line claims them; any that
                // follow the last MSG are discarded.
                if (ln.startsWith("THINK\t")) { pendThink = unesc(ln.substring(6)); }
                else if (ln.startsWith("TOOL\t")) {
                    String[] p = ln.substring(5).split("\t", 4);
                    // A TOOL line needs exactly four tab-separated fields (head, kind, ok flag,
                    // body) or it is skipped; any flag other than "1" loads as false.
                    if (p.length == 4) pendTools.add(new ToolRecord(unesc(p[0]), unesc(p[1]), "1".equals(p[2]), unesc(p[3])));
                }
                else if (ln.startsWith("MSG\t")) {
                    String rest = ln.substring(4);
                    int tab = rest.indexOf('\t');
                    if (tab < 0) continue;
                    String role = rest.substring(0, tab);
                    String content = unesc(rest.substring(tab + 1));
                    if (role.length() == 0) continue;
                    // The pending list is handed to the message and then replaced rather than
                    // cleared, so later TOOL lines never change a list that is already attached;
                    // an empty list is stored as null.
                    out.add(new ChatMessage(role, content, null, pendThink, pendTools.isEmpty() ? null : pendTools));
                    pendThink = null; pendTools = new ArrayList<>();
                }
            }
        } catch (Throwable t) {
            // missing/corrupt -> empty
        } finally {
            try { if (r != null) r.close(); } catch (Throwable ignore) {}
        }
        // When an error happens partway through the file, the messages parsed before it are still
        // returned.
        return out;
    }

    /** Lists every saved chat newest-first as rows: [sessionId(file base), title, time]. */
    static List<String[]> loadAll() {
        List<String[]> rows = new ArrayList<>();
        try {
            File[] files = new File(rootDir()).listFiles();
            if (files == null) return rows;
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (!f.isFile()) continue;
                String name = f.getName();
                if (!name.endsWith(EXT)) continue;
                // The file's base name is passed on as the id; safe() leaves an already safe name
                // unchanged, so readMeta and fileFor resolve to this same file.
                String base = name.substring(0, name.length() - EXT.length());
                String[] meta = readMeta(base);
                meta[0] = base;
                if (meta[1] == null || meta[1].length() == 0) meta[1] = base;
                // num gives 0 for a missing or unparsable TIME, so such rows fall back to the
                // file's modification time.
                if (num(meta[2]) <= 0) meta[2] = String.valueOf(f.lastModified());
                rows.add(meta);
            }
        } catch (Throwable t) {
            // unreadable dir -> empty list
        }
        // Sort newest-first.
        for (int a = 0; a < rows.size(); a++) {
            for (int b = a + 1; b < rows.size(); b++) {
                // Swaps whenever a later row is newer, leaving the newest remaining row at
                // position a: times 5, 9, 7 become 9, 5, 7 after a=0 and 9, 7, 5 after a=1.
                if (num(rows.get(b)[2]) > num(rows.get(a)[2])) {
                    String[] t = rows.get(a); rows.set(a, rows.get(b)); rows.set(b, t);
                }
            }
        }
        return rows;
    }

    static void delete(String sessionId) {
        if (sessionId == null || sessionId.length() == 0) return;
        // Each delete is tried on its own, so a missing chat file still lets the sidecar be
        // removed.
        try { fileFor(sessionId).delete(); } catch (Throwable ignore) {}
        try { ctxFileFor(sessionId).delete(); } catch (Throwable ignore) {}
    }

    // Renames a chat file from oldId to newId (file basename = session id), carrying its summary.
    static void renameSession(String oldId, String newId) {
        if (oldId == null || newId == null || oldId.equals(newId)) return;
        try {
            File of = fileFor(oldId);
            // Nothing moves unless the old chat file exists; files already under newId are
            // replaced, and the sidecar moves only together with the chat file.
            if (of.exists()) {
                File nf = fileFor(newId);
                if (nf.exists()) nf.delete();
                of.renameTo(nf);
                File oc = ctxFileFor(oldId);
                if (oc.exists()) { File nc = ctxFileFor(newId); if (nc.exists()) nc.delete(); oc.renameTo(nc); }
            }
        } catch (Throwable ignore) {}
    }

    // Reads meta from the head of a session file in one pass: [safe id, title, timeMillis] (stops at first MSG).
    private static String[] readMeta(String sessionId) {
        // The defaults are the safe id, an empty title and "0" for the time, and they are returned
        // unchanged when the file can't be read.
        String[] m = {safe(sessionId), "", "0"};
        if (sessionId == null || sessionId.length() == 0) return m;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(fileFor(sessionId)), "UTF-8"));
            String ln;
            while ((ln = r.readLine()) != null) {
                // Only lines before the first MSG are scanned, since save writes TITLE and TIME
                // first; THINK or TOOL lines before that MSG are read past without effect.
                if (ln.startsWith("TITLE\t")) m[1] = unesc(ln.substring(6));
                else if (ln.startsWith("TIME\t")) m[2] = ln.substring(5).trim();
                else if (ln.startsWith("MSG\t")) break;
            }
        } catch (Throwable t) {
            // ignore
        } finally {
            try { if (r != null) r.close(); } catch (Throwable ignore) {}
        }
        return m;
    }

    private static long num(String s) {
        // Null, blank or non-numeric input gives 0, while " 42 " parses to 42 after the trim.
        try { return Long.parseLong(s.trim()); } catch (Throwable t) { return 0L; }
    }

    // Escape newlines/tabs/backslashes so each message stays a single line.
    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The backslash is escaped too; otherwise text holding a literal backslash followed by
            // n would load back as a newline. C:\new is saved as C:\\new and restored unchanged.
            if (c == '\\') b.append("\\\\");
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else b.append(c);
        }
        return b.toString();
    }

    private static String unesc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash before any other character, or at the very end, is kept as is and the
            // next character is handled on the next pass, so an unknown pair such as backslash-x
            // survives unchanged.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == 'n') { b.append('\n'); i++; }
                else if (n == 'r') { b.append('\r'); i++; }
                else if (n == 't') { b.append('\t'); i++; }
                else if (n == '\\') { b.append('\\'); i++; }
                else b.append(c);
            } else b.append(c);
        }
        return b.toString();
    }
}
