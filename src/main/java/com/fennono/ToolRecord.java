/*
 * A tool run kept on an assistant message: its head line, kind, success flag and output body.
 */
package com.fennono;

class ToolRecord {
    final String head, kind, body;
    final boolean ok;

    ToolRecord(String head, String kind, boolean ok, String body) {
        this.head = head;
        this.kind = kind;
        this.ok = ok;
        this.body = body;
    }
}
