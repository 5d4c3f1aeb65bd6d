/*
 * Client for the payment endpoints: each public method builds a JSON payload with the token,
 * key_id and a ts shifted by clockSkew, and hands it to call, which posts it to AccountApi.base()
 * plus the path. A non-null payload is sealed with a fresh 32-byte key, and that same key, held
 * only for the one call, verifies and decrypts a reply that carries iv, d and m. Every failure
 * comes back as an {ok:false, message} object instead of an exception, so callers always get a
 * JSONObject. Until syncClock gets a usable server time the skew stays 0.
 */
package com.fennono;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

// 支付通道客户端。RSA+AES 混合加密：请求体加密并带时间戳，
// 加密响应在解密前校验 HMAC（校验不过统一返回"校验失败"）。服务器地址取自 AccountApi。
class PayApi {
    static final String KEY_ID = "1aa444ea640e2e35";
    // 通道公钥（X.509 DER/Base64）—— 用于 RSA 加密每次请求的 AES 密钥
    static final String PUBKEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwCrXsa8O07/3l+V0qbaD"
            + "cNcWpilyuUNTfFC7dpzMABgvFNDk4XTvowLXT4LJMfn8k9PDzVaOt58tcZmZSpBx"
            + "aNY5pJYkO8+6rWv9osq2SpcJnJJjz8Aw4vGXClGZQ0TAzNxwcCPp+8bVbTQXCmKR"
            + "hckzCqm7lUufNn9mmw1CgkOVgG76MKfNr1FJasZvo73g2l77OWPJbLX4jLffpbBx"
            + "hA6Znj5TGKjDSjQNjsvizEpqXZJawE2IynPGCZW6BR3NXAaxp4MvtbAjO3Vzlt8c"
            + "+CdiJKC/YHeie/D9pCVjHjFJiq5zcYkVVzAvEbf7m50BEM3ZYPGkUbanDTKI52gl"
            + "qwIDAQAB";
    /**
     * Milliseconds: 10 s to connect, 20 s to read the reply.
     */
    private static final int CONNECT_TIMEOUT = 10000, READ_TIMEOUT = 20000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long clockSkew = 0;       // 服务器时间 - 本机时间（秒）
    /**
     * Parsed from PUBKEY on the first sealed request by publicKey(), then reused.
     */
    private static PublicKey cachedKey;

    private PayApi() {}

    /**
     * No payload, so the body is a plain {} and k stays null; the reply is never decrypted, even
     * if it has iv, d and m.
     */
    static JSONObject packs() { return call("/pay_packs.php", null); }

    static JSONObject pending(String token, String keyId) {
        JSONObject p = new JSONObject();
        put(p, "token", token); put(p, "key_id", keyId); putLong(p, "ts", now());
        return call("/pay_pending.php", p);
    }

    static JSONObject create(String token, int price, String device, String type, String keyId) {
        JSONObject p = new JSONObject();
        put(p, "token", token); put(p, "device", device); put(p, "type", type);
        putInt(p, "price", price); put(p, "key_id", keyId); putLong(p, "ts", now());
        return call("/pay_create.php", p);
    }

    static JSONObject query(String token, String orderNo, String keyId) {
        JSONObject p = new JSONObject();
        put(p, "token", token); put(p, "order_no", orderNo); put(p, "key_id", keyId);
        putLong(p, "ts", now());
        return call("/pay_query.php", p);
    }

    // 我的订单（最近 limit 条）。
    static JSONObject orders(String token, int limit, String keyId) {
        JSONObject p = new JSONObject();
        put(p, "token", token); putInt(p, "limit", limit); put(p, "key_id", keyId);
        putLong(p, "ts", now());
        return call("/pay_orders.php", p);
    }

    // 取消订单，kind 指定订单类别。
    static JSONObject cancel(String token, String orderNo, String kind, String keyId) {
        JSONObject p = new JSONObject();
        put(p, "token", token); put(p, "order_no", orderNo); put(p, "kind", kind);
        put(p, "key_id", keyId); putLong(p, "ts", now());
        return call("/pay_cancel.php", p);
    }

    /**
     * Unix seconds plus clockSkew; e.g. local 1000000 with a skew of 100 gives ts 1000100.
     */
    private static long now() { return System.currentTimeMillis() / 1000L + clockSkew; }

    // 校时：用服务器时间对齐签名时间戳，偏差超过一天则忽略。
    static void syncClock(long serverTs) {
        // Zero or negative server times are ignored, leaving the previous skew in place.
        if (serverTs <= 0) return;
        long skew = serverTs - System.currentTimeMillis() / 1000L;
        // E.g. serverTs 1000100 against local 1000000 sets skew 100; a gap of 90000 leaves
        // clockSkew unchanged.
        if (Math.abs(skew) <= 86400) clockSkew = skew;
    }

    /**
     * A null value is stored as an empty string so the key is still sent; if put throws, the field
     * is left out.
     */
    private static void put(JSONObject o, String k, String v) {
        try { o.put(k, v == null ? "" : v); } catch (Throwable ignore) {}
    }

    private static void putInt(JSONObject o, String k, int v) {
        try { o.put(k, v); } catch (Throwable ignore) {}
    }

    private static void putLong(JSONObject o, String k, long v) {
        try { o.put(k, v); } catch (Throwable ignore) {}
    }

    /**
     * The one failure shape every error path of call returns.
     */
    private static JSONObject err(String message) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false); o.put("message", message == null ? "" : message); } catch (Throwable ignore) {}
        return o;
    }

    private static JSONObject call(String path, JSONObject payload) {
        // k stays null for payload-free calls; the response branch below uses that to skip
        // decryption.
        byte[] k = null;
        String body = "{}";
        if (payload != null) {
            try {
                k = new byte[32]; RANDOM.nextBytes(k);     // 每次请求随机 32B（AES-256）
                body = seal(payload, k).toString();
            } catch (Throwable e) {
                // Returned before any connection opens, so a failure in AES, RSA or key parsing
                // never reaches the network.
                return err("客户端加密组件不可用，请更新客户端");
            }
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(AccountApi.base() + path).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.flush();
            os.close();
            int code = c.getResponseCode();
            // Status 200–399 reads the normal stream and anything else the error stream, so a JSON
            // error body is still parsed and returned.
            InputStream is = (code >= 200 && code < 400) ? c.getInputStream() : c.getErrorStream();
            if (is == null) return err("网络异常，请稍后重试");
            // readLine drops line breaks and the lines are joined without them, which leaves JSON
            // text valid.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            String text = sb.toString().trim();
            if (text.length() == 0) return err("服务暂时不可用，请稍后重试");
            JSONObject envelope = new JSONObject(text);    // 非 JSON 在此抛出 → err
            // 含 {iv,d,m} 的为加密响应，否则原样返回明文
            if (k != null && envelope.has("d") && envelope.has("m") && envelope.has("iv")) {
                // Any Base64, MAC, decryption or parse failure here gets its own verification
                // message instead of the network one.
                try { return open(envelope, k); }
                catch (Throwable e) { return err("支付通道响应校验失败，请稍后重试"); }
            }
            // Plain replies, and encrypted-looking replies to keyless calls, are returned
            // unchanged.
            return envelope;
        } catch (Throwable e) {
            return err("网络连接失败，请检查网络后重试");
        } finally {
            // Runs on every exit from the try, including the early err returns.
            if (c != null) try { c.disconnect(); } catch (Throwable ignore) {}
        }
    }

    // 请求体 {v,k(RSA-2048 密钥封装),iv,d(AES-256-CBC),m(HMAC-SHA256)} ← JSON
    private static JSONObject seal(JSONObject payload, byte[] k) throws Exception {
        // A fresh 16-byte IV per request; the MAC covers it along with the ciphertext.
        byte[] iv = new byte[16]; RANDOM.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to the next 16-byte block: a 20-byte JSON gives 32 bytes of d, a
        // 32-byte one gives 48.
        byte[] d = aes.doFinal(payload.toString().getBytes("UTF-8"));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey());
        // Only the 32-byte key goes through RSA, so the payload size is not bounded by the RSA
        // block.
        byte[] ek = rsa.doFinal(k);
        JSONObject out = new JSONObject();
        out.put("v", 1); out.put("k", b64(ek)); out.put("iv", b64(iv));
        // The same k is both the AES key and the HMAC key; m covers iv followed by d.
        out.put("d", b64(d)); out.put("m", mac(k, iv, d));
        return out;
    }

    // 响应解密：先用 k 校验 m → AES 解密 → JSON
    private static JSONObject open(JSONObject resp, byte[] k) throws Exception {
        // Malformed Base64 throws here, and call reports it as a verification failure.
        byte[] iv = Base64.decode(resp.optString("iv", ""), Base64.DEFAULT);
        byte[] d = Base64.decode(resp.optString("d", ""), Base64.DEFAULT);
        // Checked before decrypting, so a d that fails the check never reaches the cipher; hex
        // case is ignored.
        if (!mac(k, iv, d).equalsIgnoreCase(resp.optString("m", "")))
            throw new Exception("响应签名不正确");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        return new JSONObject(new String(aes.doFinal(d), "UTF-8"));
    }

    // HMAC-SHA256(iv ‖ d) 十六进制
    private static String mac(byte[] k, byte[] iv, byte[] d) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(k, "HmacSHA256"));
        // iv first, then d; seal and open both go through this method, so they agree on the order.
        byte[] buf = new byte[iv.length + d.length];
        System.arraycopy(iv, 0, buf, 0, iv.length);
        System.arraycopy(d, 0, buf, iv.length, d.length);
        byte[] s = mac.doFinal(buf);
        StringBuilder sb = new StringBuilder(s.length * 2);
        for (int i = 0; i < s.length; i++) {
            int v = s[i] & 0xff;
            // Pads bytes below 16 to two digits, e.g. 0x0a gives "0a", so the 32-byte MAC is
            // always 64 hex characters.
            if (v < 16) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * NO_WRAP keeps each value on one line inside the JSON string.
     */
    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }

    private static PublicKey publicKey() throws Exception {
        if (cachedKey != null) return cachedKey;
        byte[] der = Base64.decode(PUBKEY, Base64.DEFAULT);
        cachedKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        return cachedKey;
    }
}
