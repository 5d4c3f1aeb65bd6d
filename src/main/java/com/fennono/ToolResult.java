/*
 * Outcome of one command: success flag, head line, output body and kind; a plain command is kind
 * 命令.
 */
package com.fennono;

class ToolResult {
    final boolean ok;
    final String head, body, kind;

    ToolResult(boolean ok, String head, String body) { this(ok, head, body, "命令"); }

    ToolResult(boolean ok, String head, String body, String kind) {
        this.ok = ok;
        this.head = head;
        this.body = body;
        this.kind = kind;
    }
}
