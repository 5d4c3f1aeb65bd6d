/*
 * Runnable that copies a process's standard output into a shared StringBuilder until end of
 * stream, then closes the stream.
 */
package com.fennono;

import java.io.InputStream;

/** 后台持续读进程 stdout 进 sink。 */
class RvReader implements Runnable {
    private final java.lang.Process process;
    private final StringBuilder sink;

    RvReader(java.lang.Process p, StringBuilder sink) {
        this.process = p;
        this.sink = sink;
    }

    @Override
    public void run() {
        InputStream in = null;
        try {
            in = process.getInputStream();
            // Read errors are swallowed, so the sink keeps whatever was read before the failure.
            // A reader decodes across reads, so a character split between two reads stays whole.
            java.io.Reader r = new java.io.InputStreamReader(in, "UTF-8");
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) > 0) sink.append(buf, 0, n);
        } catch (Throwable ignore) {
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
        }
    }
}
