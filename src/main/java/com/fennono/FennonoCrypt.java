/*
 * Opens the sealed model config: the key is HMAC-SHA256 of the reply's kdf under the token, the
 * hex mac over iv and data is checked first, then AES-256-CBC decrypts data.
 */
package com.fennono;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens a payload sealed with encrypt-then-MAC. decrypt derives one 32-byte key as HMAC-SHA256
 * with the token as key and kdf as message. That key verifies a hex HMAC over the raw iv bytes
 * followed by the ciphertext, and only then decrypts the ciphertext with AES-CBC, so a wrong token
 * or altered data fails at the MAC check. hex writes bytes as lowercase two-digit hex and is also
 * used by AccountApi.deviceFp.
 */
class FennonoCrypt {
    private FennonoCrypt() {}

    static String decrypt(String kdf, String token, String iv, String data, String mac) throws Exception {
        // The HMAC-SHA256 output is 32 bytes, so AES runs with a 256-bit key.
        byte[] key = hmac(token.getBytes("UTF-8"), kdf.getBytes("UTF-8"));
        byte[] ivb = Base64.decode(iv, Base64.DEFAULT);
        byte[] db = Base64.decode(data, Base64.DEFAULT);
        byte[] both = new byte[ivb.length + db.length];
        System.arraycopy(ivb, 0, both, 0, ivb.length);
        System.arraycopy(db, 0, both, ivb.length, db.length);
        String want = hex(hmac(key, both));
        // The expected value is lowercase hex, so the received mac is lowercased first and
        // compared with MessageDigest.isEqual; a null or mismatched mac throws.
        if (mac == null || !MessageDigest.isEqual(want.getBytes("UTF-8"), mac.toLowerCase(java.util.Locale.ROOT).getBytes("UTF-8")))
            throw new Exception("配置校验失败");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivb));
        return new String(aes.doFinal(db), "UTF-8");
    }

    private static byte[] hmac(byte[] key, byte[] msg) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        return m.doFinal(msg);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format(java.util.Locale.ROOT, "%02x", x & 0xff));
        return sb.toString();
    }
}
