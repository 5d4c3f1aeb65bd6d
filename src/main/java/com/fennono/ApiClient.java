/*
 * OpenAI-compatible streaming chat client. Holds the chosen model (fennono_prefs "model"), the
 * relay flag and the base and key; chat posts base/chat/completions on its own thread and reports
 * reasoning and content deltas, then done, error or cancelled, through a StreamCallback.
 */
package com.fennono;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Streams chat completions from an OpenAI-style endpoint. init loads the saved model from
 * fennono_prefs; setCredentials and setRelay keep the base, key and relay flag in volatile
 * statics, and chat copies them before starting its worker thread. current tracks at most one
 * request: chat cancels the previous one under the class lock, and run reads server-sent event
 * lines, passing reasoning_content and content deltas to the StreamCallback until [DONE], the end
 * of the stream or a cancel. The request then ends with onDone, onCancelled or onError.
 */
class ApiClient {
    /**
     * A connect fails after 15 s; a read that waits more than 120 s for the next bytes throws and
     * is reported through onError.
     */
    private static final int CONNECT_TIMEOUT = 15000, READ_TIMEOUT = 120000;
    private static SharedPreferences prefs;
    private static String model = "";
    /**
     * chat copies relay, base and key before starting its thread, so a change during a stream
     * affects only the next request.
     */
    private static volatile boolean relay = false;
    private static volatile String base = "", key = "";
    /**
     * Guarded by the class lock: chat replaces it, and a finished worker clears it only while it
     * still holds that worker's own stream.
     */
    private static Stream current;   // the one running stream, if any

    /** One request: cancel() marks it and drops its connection. */
    private static class Stream {
        /**
         * run checks this between lines; cancel sets it before disconnecting, so the IOException
         * that follows is reported as a cancel and not as an error.
         */
        volatile boolean cancelled;
        /**
         * Set by run once the connection exists; while it is still null, cancel can only set the
         * flag.
         */
        volatile HttpURLConnection conn;
    }

    static void init(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("fennono_prefs", Context.MODE_PRIVATE);
        // Empty when no model has been chosen; a request then sends model "".
        model = prefs.getString("model", "");
    }

    static String model() {
        // The preference is read again on each call, so a value saved through the same prefs file
        // is picked up.
        if (prefs != null) model = prefs.getString("model", model);
        return model == null ? "" : model;
    }

    static void setModel(String id) {
        model = id == null ? "" : id;
        if (prefs != null) prefs.edit().putString("model", model).apply();
    }

    static void setRelay(boolean on) { relay = on; }

    static void setCredentials(String b, String k) {
        // Trims the input and strips trailing slashes so run can append "/chat/completions":
        // "x/v1/ " becomes "x/v1", and null becomes "".
        String v = b == null ? "" : b.trim();
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        base = v;
        key = k == null ? "" : k.trim();
    }

    static void clearCredentials() { base = ""; key = ""; }

    static synchronized void cancel() {
        Stream s = current;
        if (s == null) return;
        s.cancelled = true;
        HttpURLConnection c = s.conn;
        // The disconnect runs on its own thread because it can block on network I/O, and stop
        // calls cancel from the UI thread.
        if (c != null) new Thread(c::disconnect).start();
    }

    static void chat(JSONArray messages, StreamCallback cb) {
        final Stream s;
        synchronized (ApiClient.class) {
            // Cancelling under the lock before replacing current leaves one live stream; the old
            // worker sees its flag and reports onCancelled.
            cancel();
            s = new Stream();
            current = s;
        }
        // Copied now so that later setCredentials or setModel calls don't change this request.
        final String b = base, k = key, m = model();
        final boolean viaRelay = relay;
        new Thread(() -> {
            try {
                // Missing credentials produce an error without opening a connection.
                if (b.length() == 0 || k.length() == 0) { cb.onError("模型尚未配置，请稍后重试"); return; }
                run(s, b, k, m, viaRelay, messages, cb);
            } finally {
                // current is cleared only if no newer chat has replaced this stream in the
                // meantime.
                synchronized (ApiClient.class) { if (current == s) current = null; }
            }
        }).start();
    }

    private static void run(Stream s, String b, String k, String m, boolean viaRelay,
                            JSONArray messages, StreamCallback cb) {
        BufferedReader in = null;
        try {
            JSONObject body = new JSONObject();
            body.put("model", m);
            body.put("stream", true);
            body.put("messages", messages);
            HttpURLConnection c = (HttpURLConnection) new URL(b + "/chat/completions").openConnection();
            // Stored before connecting so that cancel can also abort a pending connect or a
            // blocked read.
            s.conn = c;
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Authorization", "Bearer " + k);
            c.setRequestProperty("Accept", "text/event-stream");
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            int code = c.getResponseCode();
            if (code >= 400) {
                // A 401 from the relay calls ModelConfig.onRelogin before the error is reported.
                if (code == 401 && viaRelay) ModelConfig.onRelogin();
                cb.onError(errorText(c.getErrorStream(), code));
                return;
            }
            in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            String ln;
            while ((ln = in.readLine()) != null) {
                // Checked once per line; a cancel made while readLine is blocked takes effect when
                // the disconnect breaks the read.
                if (s.cancelled) break;
                if (!ln.startsWith("data:")) continue;
                // Event lines look like "data: {...}"; other lines such as "event:" or comments
                // are skipped, and "[DONE]" ends the stream.
                String data = ln.substring(5).trim();
                if (data.equals("[DONE]")) break;
                if (data.length() == 0) continue;
                JSONArray choices = new JSONObject(data).optJSONArray("choices");
                // Only choices[0].delta is read; a chunk with an empty or missing choices array is
                // skipped.
                JSONObject delta = choices == null || choices.length() == 0 ? null
                        : choices.optJSONObject(0).optJSONObject("delta");
                if (delta == null) continue;
                // isNull is true both for a missing key and for JSON null, so both are skipped;
                // empty strings are dropped as well.
                if (!delta.isNull("reasoning_content")) {
                    String r = delta.optString("reasoning_content", "");
                    if (r.length() > 0) cb.onReasoningChunk(r);
                }
                if (!delta.isNull("content")) {
                    String t = delta.optString("content", "");
                    if (t.length() > 0) cb.onChunk(t);
                }
            }
            // Reached on [DONE], at the end of the stream, or on a cancel seen between lines.
            if (s.cancelled) cb.onCancelled(); else cb.onDone();
        } catch (Throwable t) {
            // A cancel usually arrives here as an IOException from the dropped connection, so the
            // flag decides whether this is a cancel or an error.
            if (s.cancelled) cb.onCancelled();
            else cb.onError("网络异常：" + (t.getMessage() == null ? t.toString() : t.getMessage()));
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
        }
    }

    /** error.message, else message, else the status. */
    private static String errorText(InputStream es, int code) {
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(es, "UTF-8"));
            String ln;
            while ((ln = r.readLine()) != null) sb.append(ln);
            r.close();
            // A null error stream or a non-JSON body throws and falls through to the status text,
            // for example HTTP 502.
            JSONObject j = new JSONObject(sb.toString());
            JSONObject e = j.optJSONObject("error");
            // OpenAI-style errors nest the text in error.message; otherwise the top-level message
            // is used.
            String msg = e != null ? e.optString("message", "") : j.optString("message", "");
            if (msg.length() > 0) return msg;
        } catch (Throwable ignore) {}
        return "请求失败（HTTP " + code + "）";
    }
}
