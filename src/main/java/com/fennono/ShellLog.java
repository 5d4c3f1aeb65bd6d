/*
 * In-memory command log shared by the agent and Terminal. pos() counts every character ever
 * appended, so a reader can ask for what came since its last position; only the newest 200000
 * characters are kept.
 */
package com.fennono;

class ShellLog {
    private static final int MAX = 200000;
    private static final StringBuilder buf = new StringBuilder();
    private static long dropped = 0;   // characters cut from the front

    static synchronized void append(String s) {
        if (s == null || s.length() == 0) return;
        buf.append(s);
        int over = buf.length() - MAX;
        if (over > 0) { buf.delete(0, over); dropped += over; }
    }

    static synchronized long pos() { return dropped + buf.length(); }

    /** Text appended after pos p; what has already been cut is skipped. */
    static synchronized String since(long p) {
        long from = p - dropped;
        if (from < 0) from = 0;
        if (from >= buf.length()) return "";
        return buf.substring((int) from);
    }

    static synchronized String tail(int n) {
        return n >= buf.length() ? buf.toString() : buf.substring(buf.length() - n);
    }

    static synchronized void clear() {
        dropped += buf.length();
        buf.setLength(0);
    }
}
