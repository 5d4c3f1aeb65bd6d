/*
 * Forwards each stream callback to the matching ui method on the host fennono, treating a cancelled
 * stream the same as one that finished.
 */
package com.fennono;

class ChatStreamHandler implements StreamCallback {
    private final fennono host;

    ChatStreamHandler(fennono host) { this.host = host; }

    public void onChunk(String delta) { host.uiOnChunk(delta); }
    public void onReasoningChunk(String delta) { host.uiOnReasoningChunk(delta); }
    public void onDone() { host.uiOnDone(); }
    public void onError(String message) { host.uiOnError(message); }
    public void onCancelled() { host.uiOnDone(); }
}
