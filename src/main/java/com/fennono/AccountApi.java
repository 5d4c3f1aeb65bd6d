/*
 * Client of the account endpoints: each call posts a JSON object to base() plus its path and
 * reads {ok, message, data} into an AccountResult. Also keeps the device id and fingerprint.
 */
package com.fennono;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Posts JSON to the account endpoints and turns each reply into an AccountResult. base gives the
 * server root, postRaw sends one POST and returns the body text or null, and call parses the
 * top-level ok and message plus the optional data object; login, register, sendCode and resetPass
 * only build a body and pick a path. deviceId stores a random id in fennono_prefs on first use,
 * and deviceFp hashes build fields together with it, so both stay the same across runs until app
 * data is cleared. Every request blocks on the network, and Android refuses network access on the
 * main thread, so these must be called from a worker thread.
 */
class AccountApi {
    /**
     * Milliseconds: a connect fails after 10 s and a stalled read after 20 s, and either failure
     * comes back from postRaw as null.
     */
    private static final int CONNECT_TIMEOUT = 10000, READ_TIMEOUT = 20000;

    /** Server root: the system property fennono.base when set, no trailing slash. */
    static String base() {
        // Every trailing slash is stripped so that paths starting with "/" join cleanly; a root
        // ending in "//" loses both slashes.
        String b = System.getProperty("fennono.base", "https://fennono.com");
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    /** The reply text (the error stream for status >= 400), or null when the network fails. */
    static String postRaw(String path, JSONObject body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base() + path).openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            // A null body is sent as "{}" so the server always receives a JSON object.
            os.write((body == null ? "{}" : body.toString()).getBytes("UTF-8"));
            os.close();
            // getResponseCode finishes sending the request; 4xx and 5xx bodies come only from the
            // error stream, which can be null when the server sent no body, giving "".
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) return "";
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return bo.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static String deviceId(Context ctx) {
        android.content.SharedPreferences p = ctx.getSharedPreferences("fennono_prefs", Context.MODE_PRIVATE);
        // A stored empty string counts as missing, so the first call makes a UUID and saves it,
        // and later calls return that same value.
        String id = p.getString("device_id", "");
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    static String deviceFp(Context ctx) {
        try {
            // Fields are joined with "|" and the stored device id is part of the input, so the
            // hash changes if that id is reset; any failure returns "" instead of throwing.
            String s = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT + "|" + deviceId(ctx);
            return FennonoCrypt.hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")));
        } catch (Throwable t) {
            return "";
        }
    }

    static AccountResult login(String mail, String pass, String deviceId, String fp) {
        // The code-less form sends code as "".
        return login(mail, pass, "", deviceId, fp);
    }

    static AccountResult login(String mail, String pass, String code, String deviceId, String fp) {
        return call("/login.php", body(mail, pass, code, deviceId, fp));
    }

    static AccountResult register(String mail, String code, String pass, String deviceId, String fp) {
        // register takes code before pass, but body takes pass before code; the arguments are
        // reordered here.
        return call("/register.php", body(mail, pass, code, deviceId, fp));
    }

    static AccountResult sendCode(String mail, String purpose) {
        JSONObject b = new JSONObject();
        // If a put throws, the body keeps only the keys added before it and is still sent.
        try { b.put("email", mail); b.put("purpose", purpose); } catch (Throwable ignore) {}
        return call("/send_code.php", b);
    }

    static AccountResult resetPass(String mail, String code, String pass, String deviceId, String fp) {
        return call("/reset_password.php", body(mail, pass, code, deviceId, fp));
    }

    private static JSONObject body(String mail, String pass, String code, String deviceId, String fp) {
        JSONObject b = new JSONObject();
        try {
            // A null code is sent as ""; with Android's org.json, putting a null value removes the
            // key instead of storing it.
            b.put("email", mail); b.put("password", pass); b.put("code", code == null ? "" : code);
            b.put("device_id", deviceId); b.put("device_fp", fp);
        } catch (Throwable ignore) {}
        return b;
    }

    private static AccountResult call(String path, JSONObject body) {
        AccountResult r = new AccountResult();
        String raw = postRaw(path, body);
        // On network failure ok stays false and only the fixed message is set; every data field
        // keeps its default.
        if (raw == null) { r.message = "网络连接失败，请检查网络后重试"; return r; }
        try {
            // A non-JSON body, such as an HTML error page or the "" from an empty error stream,
            // throws here and lands in the catch.
            JSONObject j = new JSONObject(raw);
            r.ok = j.optBoolean("ok", false);
            r.message = j.optString("message", "");
            JSONObject d = j.optJSONObject("data");
            // Replies without a data object return here with only ok and message filled in.
            if (d == null) return r;
            r.token = d.optString("token", "");
            r.name = d.optString("name", "");
            r.quotaTotal = d.optInt("quota_total", 0);
            r.quotaUsed = d.optInt("quota_used", 0);
            // hasAvatar reports only that the key is present, so a present but empty avatar gives
            // hasAvatar true with avatar "".
            r.hasAvatar = d.has("avatar");
            r.avatar = d.optString("avatar", "");
            // Both flags come as integers and only 1 sets them; a JSON true reads as 0 through
            // optInt and gives false.
            r.needCode = d.optInt("need_code", 0) == 1;
            r.codeSent = d.optInt("code_sent", 0) == 1;
            r.maskEmail = d.optString("mask_email", "");
            r.codeTtl = d.optInt("code_ttl", 0);
            r.waitSec = d.optInt("wait_sec", 0);
            r.gap = d.optInt("gap", 0);
        } catch (Throwable t) {
            // ok is reset because parsing may fail after ok was already read as true.
            r.ok = false;
            r.message = "服务暂时不可用，请稍后重试";
        }
        return r;
    }
}
