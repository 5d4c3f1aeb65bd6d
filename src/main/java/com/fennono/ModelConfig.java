/*
 * Fetches a per-token model configuration from the server, decrypts it, and keeps it in static
 * volatile fields that the app reads for the model list, badge text and colours, and API
 * credentials. init must run first, because every preference read and every fetch stops early
 * without the application context. ensure is the entry point. It reuses the cache while it is
 * unexpired and still bound to the same stored user token. Otherwise fetch takes a lock, chooses
 * the 64-character user token or obtains a guest token, and applyToken posts that token, fills the
 * fields and calls applyCurrent to route the selected model's credentials. Server refusals become
 * lastError text plus session, ban or quota callbacks.
 */
package com.fennono;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model catalog and credentials fetched from the server, using the signed-in user token or,
 * without one, an anonymous guest token. The config is cached until its TTL expires or the
 * signed-in user changes.
 */
class ModelConfig {

    private static final String PREFS_NAME = "fennono_prefs";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_NAME = "user_name";
    static final String KEY_GUEST_TOKEN = "guest_token";
    private static final String KEY_MODEL = "model";
    private static final String KEY_GUEST_QUOTA = "guest_quota";
    /**
     * Cache lifetime in seconds when the config has no ttl: 6 * 3600 = 21600, six hours.
     */
    private static final int DEFAULT_TTL = 6 * 3600;
    /**
     * Result codes returned by applyToken. R_RELOGIN means the server rejected the token itself,
     * so fetch clears the session for users and retries once with a new token for guests.
     */
    private static final int R_OK = 0;
    private static final int R_RELOGIN = 1;
    private static final int R_FAIL = 2;

    /**
     * Serializes fetch so that concurrent callers do not post the same request twice; a caller
     * that waited rechecks ready() and returns at once if the first caller succeeded.
     */
    private static final Object LOCK = new Object();

    /**
     * Parallel arrays: index i in each one describes the same model. applyModels replaces them
     * with new arrays rather than editing them in place, and the accessors still bounds-check the
     * secondary arrays against their own lengths.
     */
    private static volatile String[] modelIds = new String[0];
    private static volatile String[] modelTitles = new String[0];
    private static volatile String[] modelNotes = new String[0];
    private static volatile String[] modelBases = new String[0];
    private static volatile String[] modelKeys = new String[0];
    private static volatile boolean[] modelFrees = new boolean[0];
    private static volatile long[] modelFreeUntil = new long[0];
    private static volatile String[] modelTagTexts = new String[0];
    private static volatile String[] modelTagColors = new String[0];
    private static volatile String[] modelTagBgs = new String[0];
    /**
     * Badge defaults used until a config with a free_ui object overrides them.
     */
    private static volatile String freeTagText = "免费";
    private static volatile String limitTagText = "限时免费";
    private static volatile String freeTagColor = "#0B7A3D";
    private static volatile String freeTagBg = "#E6F7EE";
    private static volatile String limitTagColor = "#8A5A00";
    private static volatile String limitTagBg = "#FFF0CE";
    private static volatile boolean ready = false;
    /**
     * Wall-clock expiry in milliseconds; ready() compares it with System.currentTimeMillis().
     */
    private static volatile long expiresAt = 0L;
    private static volatile String lastError = "";
    /**
     * Stored user token at the last successful load. If the stored token later differs, ensure and
     * fetch treat the cache as belonging to someone else and load again.
     */
    private static volatile String boundUserToken = "";
    /**
     * Set only by applyToken, and only when the config enables relay and gives a non-empty
     * relay_base; clearSession resets both.
     */
    private static volatile boolean relayOn = false;
    private static volatile String relayBase = "";
    private static volatile String commonBase = "";
    private static volatile String commonKey = "";
    private static Context appContext;

    static void init(Context context) {
        if (context != null) {
            // The application context is kept rather than the caller's, so a static reference does
            // not pin an Activity.
            appContext = context.getApplicationContext();
        }
    }

    static boolean ready() {
        // Both conditions are needed: invalidate clears the flag, and time alone ends the TTL.
        return ready && System.currentTimeMillis() < expiresAt;
    }

    static String lastError() {
        return lastError;
    }

    static String[] modelIds() {
        // Returns the live array, not a copy, so callers must not modify it.
        return modelIds;
    }

    static String[] modelTitles() {
        return modelTitles;
    }

    static String[] modelNotes() {
        return modelNotes;
    }

    static boolean currentModelFree() {
        String current = ApiClient.model();
        for (int i = 0; i < modelIds.length; i++) {
            // An unknown current model counts as not free.
            if (modelIds[i].equals(current)) return i < modelFrees.length && modelFrees[i];
        }
        return false;
    }

    /** 0=收费模型，1=永久免费，2=限时免费（有截止时间）。 */
    static int modelFreeMode(String id) {
        // Example: free=1 with free_until=0 gives 1, free=1 with free_until=1700000000 gives 2,
        // and free=0 gives 0. Only whether free_until is positive is checked, not whether that
        // time has passed.
        int i = indexOfModel(id);
        if (i < 0) return 0;
        if (i >= modelFrees.length || !modelFrees[i]) return 0;
        if (i < modelFreeUntil.length && modelFreeUntil[i] > 0) return 2;
        return 1;
    }

    private static int indexOfModel(String id) {
        if (id == null) return -1;
        for (int i = 0; i < modelIds.length; i++) {
            if (id.equals(modelIds[i])) return i;
        }
        return -1;
    }

    /** 模型徽章文本；未单独配置时按免费模式退回 free_ui 文案。 */
    static String modelTag(String id) {
        int i = indexOfModel(id);
        if (i >= 0 && i < modelTagTexts.length) {
            String t = modelTagTexts[i];
            // A blank per-model tag falls through to the free-mode text, so a paid model with no
            // tag gets an empty badge.
            if (t != null && t.trim().length() > 0) return t.trim();
        }
        int m = modelFreeMode(id);
        if (m == 1) return freeTagText;
        if (m == 2) return limitTagText;
        return "";
    }

    static int modelTagTextColor(String id) {
        int i = indexOfModel(id);
        if (i >= 0 && i < modelTagColors.length) {
            String c = modelTagColors[i];
            // A configured colour that fails to parse uses the free-mode fallback instead of
            // failing.
            if (c != null && c.trim().length() > 0) return parseHex(c, fallbackTagTextColor(id));
        }
        return fallbackTagTextColor(id);
    }

    static int modelTagBgColor(String id) {
        int i = indexOfModel(id);
        if (i >= 0 && i < modelTagBgs.length) {
            String c = modelTagBgs[i];
            if (c != null && c.trim().length() > 0) return parseHex(c, fallbackTagBgColor(id));
        }
        return fallbackTagBgColor(id);
    }

    private static int fallbackTagTextColor(String id) {
        int m = modelFreeMode(id);
        // The free_ui colour strings come from the server, so each has a hard-coded ARGB value to
        // use if it does not parse.
        if (m == 2) return parseHex(limitTagColor, 0xFF8A5A00);
        if (m == 1) return parseHex(freeTagColor, 0xFF0B7A3D);
        return 0xFF4B5563;
    }

    private static int fallbackTagBgColor(String id) {
        int m = modelFreeMode(id);
        if (m == 2) return parseHex(limitTagBg, 0xFFFFF0CE);
        if (m == 1) return parseHex(freeTagBg, 0xFFE6F7EE);
        return 0xFFF3F4F6;
    }

    private static int parseHex(String hex, int fallback) {
        try {
            // Example: "#0F8" becomes "0F8", is doubled to "00FF88", and returns 0xFF00FF88.
            String s = hex == null ? "" : hex.trim();
            if (s.startsWith("#")) s = s.substring(1);
            if (s.length() == 3) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 3; i++) {
                    char ch = s.charAt(i);
                    sb.append(ch).append(ch);
                }
                s = sb.toString();
            }
            // Only six hex digits are accepted, and the result is forced opaque. Eight-digit or
            // other lengths return the fallback. The value is built as a long because 0xFF000000
            // ORed with the parsed value is beyond int's positive range, and the cast keeps the
            // low 32 bits.
            if (s.length() == 6) return (int) (0xFF000000L | Long.parseLong(s, 16));
        } catch (Throwable ignore) {
        }
        return fallback;
    }

    private static void applyFreeUi(JSONObject config) {
        if (config == null) return;
        JSONObject ui = config.optJSONObject("free_ui");
        if (ui == null) return;
        // Only non-blank values overwrite, so keys the server leaves out keep their earlier or
        // default text and colours.
        String v = ui.optString("free_text", "").trim();
        if (v.length() > 0) freeTagText = v;
        v = ui.optString("limit_text", "").trim();
        if (v.length() > 0) limitTagText = v;
        v = ui.optString("free_color", "").trim();
        if (v.length() > 0) freeTagColor = v;
        v = ui.optString("free_bg", "").trim();
        if (v.length() > 0) freeTagBg = v;
        v = ui.optString("limit_color", "").trim();
        if (v.length() > 0) limitTagColor = v;
        v = ui.optString("limit_bg", "").trim();
        if (v.length() > 0) limitTagBg = v;
    }

    /** Forces the next use to re-fetch the config. */
    static void invalidate() {
        // Only the freshness state is reset. The model arrays and ApiClient credentials stay in
        // place until the next successful load replaces them.
        ready = false;
        expiresAt = 0L;
    }

    /** True when no 64-character user token is stored. */
    static boolean isGuestSession() {
        // Any stored value that is not exactly 64 characters after trimming, including an empty
        // one, counts as a guest session.
        return userToken().length() != 64;
    }

    static void onRelogin() {
        // A guest has nothing to log out of, so only the guest token is dropped, which makes the
        // next fetch request a new one. A signed-in user is fully cleared and notified.
        if (isGuestSession()) {
            if (appContext != null) {
                appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().remove(KEY_GUEST_TOKEN).apply();
            }
            invalidate();
            return;
        }
        clearSession();
        fennono.onSessionInvalid("登录状态已失效，请重新登录");
    }

    static void clearSession() {
        if (appContext != null) {
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_USER_TOKEN)
                    .remove(KEY_USER_NAME)
                    .remove(KEY_GUEST_TOKEN)
                    .apply();
        }
        // The common key and base and the model arrays are not cleared. Switching relay off stops
        // applyCurrent from sending requests through the relay until a new config turns it on
        // again.
        boundUserToken = "";
        relayOn = false;
        relayBase = "";
        invalidate();
    }

    static int guestQuota() {
        // -1 means unknown: no context yet, or no guest config has reported quota_total.
        return appContext == null ? -1
                : appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_GUEST_QUOTA, -1);
    }

    /** Ensures the config is loaded and current, fetching only when stale or the user changed. */
    static boolean ensure() {
        // Even on the fast path the current model's credentials are reapplied, because the
        // selected model may have changed since the last load.
        if (ready() && userToken().equals(boundUserToken)) {
            applyCurrent();
            return true;
        }
        return fetch();
    }

    /** Points the current model (prefs choice, or the first) at its key + base, or at the relay. */
    static void applyCurrent() {
        // Without a loaded list there is nothing to match, and the current credentials are left as
        // they are.
        if (modelIds.length == 0) return;
        String current = ApiClient.model();
        int index = -1;
        for (int i = 0; i < modelIds.length; i++) {
            if (modelIds[i].equals(current)) { index = i; break; }
        }
        boolean changed = false;
        // A saved model that the server no longer lists falls back to the first entry. That choice
        // is passed to ApiClient.setModel, and listeners are told because the selection changed.
        if (index < 0) {
            index = 0;
            ApiClient.setModel(modelIds[0]);
            changed = true;
        }
        // A model's own key takes priority over the relay, and the relay over the common key and
        // base. If there is none of them, the credentials already set are left unchanged.
        if (index < modelKeys.length && modelKeys[index] != null && modelKeys[index].length() > 0) {
            // 模型自带密钥时使用其自身的接口基址。
            String base = index < modelBases.length ? modelBases[index] : "";
            ApiClient.setRelay(false);
            ApiClient.setCredentials(base, modelKeys[index]);
        } else if (relayOn && relayBase.length() > 0) {
            String tok = currentToken();
            // The relay uses the session token as its credential, so without a 64-character user
            // or guest token the relay branch leaves the credentials unchanged.
            if (tok.length() == 64) {
                ApiClient.setRelay(true);
                ApiClient.setCredentials(relayBase, tok);
            }
        } else if (commonKey.length() > 0) {
            ApiClient.setRelay(false);
            ApiClient.setCredentials(commonBase, commonKey);
        }
        if (changed) fennono.onModelsUpdated();
    }

    private static String currentToken() {
        String u = userToken();
        // A valid user token is preferred over any stored guest token.
        if (u.length() == 64) return u;
        if (appContext == null) return "";
        String g = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_GUEST_TOKEN, "");
        g = g == null ? "" : g.trim();
        return g.length() == 64 ? g : "";
    }

    private static String userToken() {
        if (appContext == null) return "";
        String saved = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_USER_TOKEN, "");
        return saved == null ? "" : saved.trim();
    }

    /** Loads the server model config with the user token, falling back to a guest token. */
    static boolean fetch() {
        synchronized (LOCK) {
            // Repeats ensure's check inside the lock so that a caller which waited while another
            // thread loaded the config does not load it again.
            if (ready() && userToken().equals(boundUserToken)) return true;
            if (appContext == null) {
                lastError = "应用未初始化";
                return false;
            }
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String userToken = userToken();
            // A signed-in user never falls back to a guest token. A rejected user token clears the
            // whole session and reports it.
            if (userToken.length() == 64) {
                int result = applyToken(prefs, userToken);
                if (result == R_OK) return true;
                if (result == R_RELOGIN) {
                    lastError = "登录状态已失效，请重新登录";
                    clearSession();
                    fennono.onSessionInvalid(lastError);
                }
                return false;
            }

            // 游客会话使用服务端下发的 64 位游客令牌；失效时重新申请一次。
            String guestToken = guestToken(prefs);
            // guestToken has already set lastError for the failures it detects, so the generic
            // text is only a fallback.
            if (guestToken == null || guestToken.length() != 64) {
                if (lastError.length() == 0) lastError = "服务连接失败，请稍后重试";
                return false;
            }
            int result = applyToken(prefs, guestToken);
            if (result == R_OK) return true;
            // A guest token the server rejects is discarded and a new one is requested. Only this
            // one retry happens, so two rejections in a row end in failure.
            if (result == R_RELOGIN) {
                prefs.edit().remove(KEY_GUEST_TOKEN).apply();
                guestToken = guestToken(prefs);
                if (guestToken != null && guestToken.length() == 64
                        && applyToken(prefs, guestToken) == R_OK) {
                    return true;
                }
            }
            if (lastError.length() == 0) lastError = "服务暂时不可用，请稍后重试";
            return false;
        }
    }

    private static int applyToken(SharedPreferences prefs, String token) {
        // Posts the token and, on success, replaces the credentials, badge text, model arrays,
        // quota and expiry. On failure it sets lastError and returns R_FAIL or R_RELOGIN.
        JSONObject body = new JSONObject();
        put(body, "token", token);
        String raw = AccountApi.postRaw("/model_config.php", body);
        if (raw == null) {
            lastError = "网络异常，请稍后重试";
            return R_FAIL;
        }
        try {
            JSONObject response = new JSONObject(raw);
            if (!response.optBoolean("ok", false)) {
                JSONObject data = response.optJSONObject("data");
                String serverMessage = response.optString("message", "");
                // Refusal flags are checked in a fixed order: guest_off, relogin, banned,
                // quota_exhausted. Only relogin returns R_RELOGIN. guest_off also clears the whole
                // session.
                if (data != null && data.optInt("guest_off", 0) == 1) {
                    lastError = serverMessage.length() == 0
                            ? "游客试用已关闭，请登录后继续使用" : serverMessage;
                    clearSession();
                    fennono.onSessionInvalid(lastError);
                    return R_FAIL;
                }
                if (data != null && data.optInt("relogin", 0) == 1) {
                    lastError = "登录状态已失效，请重新登录";
                    return R_RELOGIN;
                }
                if (data != null && data.optInt("banned", 0) == 1) {
                    String banText = data.optString("ban_text", "");
                    String reason = banText.length() != 0
                            ? banText : serverMessage;
                    if (reason.length() == 0) reason = "账号已被限制使用";
                    lastError = reason;
                    fennono.onBanned(reason);
                    return R_FAIL;
                }
                if (data != null && data.optInt("quota_exhausted", 0) == 1) {
                    lastError = serverMessage.length() == 0
                            ? "额度不足，无法继续聊天" : serverMessage;
                    fennono.onQuotaBlocked(lastError);
                    return R_FAIL;
                }
                lastError = serverMessage.length() == 0 ? "服务暂时不可用，请稍后重试" : serverMessage;
                return R_FAIL;
            }
            JSONObject data = response.optJSONObject("data");
            if (data == null) {
                lastError = "服务返回数据异常，请稍后重试";
                return R_FAIL;
            }
            String kdf = data.optString("kdf", "");
            JSONObject encrypted = data.optJSONObject("enc");
            if (kdf.length() == 0 || encrypted == null) {
                lastError = "服务返回数据异常，请稍后重试";
                return R_FAIL;
            }
            // The same token that was posted is passed to FennonoCrypt.decrypt together with kdf
            // and the iv, data and mac fields, and the result is parsed as the config JSON.
            String plain = FennonoCrypt.decrypt(
                    kdf, token,
                    encrypted.optString("iv", ""),
                    encrypted.optString("data", ""),
                    encrypted.optString("mac", ""));
            JSONObject config = new JSONObject(plain);
            fennono.setGuestThinkMax(config.optInt("guest_think_max", 2));
            String base = config.optString("api_base", "").trim();
            String key = config.optString("api_key", "").trim();
            commonBase = base;
            commonKey = key;
            String relayBaseValue = config.optString("relay_base", "").trim();
            relayBase = relayBaseValue;
            relayOn = config.optInt("relay", 0) == 1 && relayBaseValue.length() > 0;
            // With relay on, the session token itself becomes the credential. Otherwise the common
            // key is applied only when present, so an empty key leaves the earlier credentials in
            // place.
            if (relayOn) {
                ApiClient.setRelay(true);
                ApiClient.setCredentials(relayBaseValue, token);
            } else {
                ApiClient.setRelay(false);
                if (key.length() > 0) ApiClient.setCredentials(base, key);
            }
            applyFreeUi(config);
            applyModels(config.optJSONArray("models"));
            String defaultModel = config.optString("default_model", "").trim();
            // The server default applies only when the user has no saved model choice, so a user's
            // own selection is never overridden.
            if (defaultModel.length() > 0 && !hasSavedModel(prefs)) {
                ApiClient.setModel(defaultModel);
            }
            // Runs after the common credentials are set, so a model with its own api_key replaces
            // what was just applied.
            applyCurrent();
            // The arrays and credentials have already been replaced at this point, but with no
            // relay and no key anywhere the load still fails, and ready stays false.
            if (!relayOn && !anyKey(key)) {
                lastError = "服务器尚未配置可用的模型密钥，请在后台填写后重试";
                return R_FAIL;
            }
            int quota = config.optInt("quota_total", -1);
            // The quota is stored only for guest configs that give a non-negative value, then the
            // guest-quota callback fires.
            if ("guest".equals(config.optString("kind", "")) && quota >= 0) {
                prefs.edit().putInt(KEY_GUEST_QUOTA, quota).apply();
                fennono.onGuestQuotaUpdated();
            }
            int ttl = config.optInt("ttl", DEFAULT_TTL);
            // Example: ttl=120 is raised to 300, so expiresAt = now + 300 * 1000 = now + 300000
            // ms. The 1000L keeps the product in long arithmetic.
            if (ttl < 300) ttl = 300;
            expiresAt = System.currentTimeMillis() + ttl * 1000L;
            // The token is read from preferences again rather than reused, so a guest load binds
            // the stored user value, normally empty, and a later sign-in causes a reload.
            boundUserToken = userToken();
            ready = true;
            lastError = "";
            return R_OK;
        } catch (Throwable t) {
            // Any parse or decrypt exception drops ready and clears the ApiClient credentials, and
            // the exception message becomes lastError when it has one.
            ready = false;
            ApiClient.clearCredentials();
            String message = t.getMessage();
            lastError = message == null || message.length() == 0 ? "配置加载失败" : message;
            return R_FAIL;
        }
    }

    private static boolean anyKey(String common) {
        // True when there is a common key or at least one per-model key; the relay is checked
        // separately by the caller.
        if (common != null && common.length() > 0) return true;
        for (int i = 0; i < modelKeys.length; i++) {
            if (modelKeys[i] != null && modelKeys[i].length() > 0) return true;
        }
        return false;
    }

    private static boolean hasSavedModel(SharedPreferences prefs) {
        // A missing or whitespace-only saved model counts as having no choice.
        String saved = prefs.getString(KEY_MODEL, null);
        return saved != null && saved.trim().length() > 0;
    }

    private static String guestToken(SharedPreferences prefs) {
        String saved = prefs.getString(KEY_GUEST_TOKEN, "");
        // A stored 64-character token is reused without a network call. Otherwise the device is
        // registered through /guest.php with its id, fingerprint and model name.
        if (saved != null && saved.trim().length() == 64) return saved.trim();
        String deviceId = AccountApi.deviceId(appContext);
        JSONObject body = new JSONObject();
        put(body, "device_id", deviceId);
        put(body, "device_fp", AccountApi.deviceFp(appContext));
        put(body, "device_name", Build.MODEL == null ? "" : Build.MODEL);
        String raw = AccountApi.postRaw("/guest.php", body);
        if (raw == null) {
            lastError = "网络异常，请稍后重试";
            return null;
        }
        try {
            JSONObject response = new JSONObject(raw);
            if (!response.optBoolean("ok", false)) {
                JSONObject data = response.optJSONObject("data");
                String serverMessage = response.optString("message", "服务连接失败");
                if (data != null && data.optInt("guest_off", 0) == 1) {
                    lastError = serverMessage.length() == 0
                            ? "游客试用已关闭，请登录后继续使用" : serverMessage;
                    clearSession();
                    fennono.onSessionInvalid(lastError);
                    return null;
                }
                if (data != null && data.optInt("banned", 0) == 1) {
                    String banText = data.optString("ban_text", "");
                    String reason = banText.length() != 0
                            ? banText : serverMessage;
                    if (reason.length() == 0) reason = "账号已被限制使用";
                    lastError = reason;
                    // A banned guest's token is removed so that it is not sent again.
                    prefs.edit().remove(KEY_GUEST_TOKEN).apply();
                    fennono.onBanned(reason);
                    return null;
                }
                lastError = serverMessage.length() == 0 ? "服务连接失败" : serverMessage;
                return null;
            }
            JSONObject data = response.optJSONObject("data");
            String token = data == null ? "" : data.optString("token", "");
            // A successful reply without a 64-character token is treated as a failure, and the
            // token is not stored.
            if (token.length() != 64) {
                lastError = "登录状态已失效，请重新登录";
                return null;
            }
            // Stored so that later fetches and currentToken can reuse it without registering
            // again.
            prefs.edit().putString(KEY_GUEST_TOKEN, token).apply();
            return token;
        } catch (Throwable t) {
            lastError = "服务暂时不可用";
            return null;
        }
    }

    private static void applyModels(JSONArray modelsArray) {
        // An empty or missing list keeps the earlier models; a config does not clear the list.
        if (modelsArray == null || modelsArray.length() == 0) return;
        int count = modelsArray.length();
        String[] ids = new String[count];
        String[] titles = new String[count];
        String[] notes = new String[count];
        String[] bases = new String[count];
        String[] keys = new String[count];
        boolean[] frees = new boolean[count];
        long[] freeUntils = new long[count];
        String[] ttexts = new String[count];
        String[] tcolors = new String[count];
        String[] tbgs = new String[count];
        int used = 0;
        for (int i = 0; i < count; i++) {
            JSONObject item = modelsArray.optJSONObject(i);
            // Entries that are not objects, or have a blank id, are skipped, and used counts only
            // kept entries. Example: three entries where the second has no id give used=2, and
            // every array is trimmed to 2.
            if (item == null) continue;
            String id = item.optString("id", "").trim();
            if (id.length() == 0) continue;
            ids[used] = id;
            String t = item.optString("title", "").trim();
            // A missing title shows the id instead.
            titles[used] = t.length() != 0 ? t : id;
            notes[used] = item.optString("note", "");
            bases[used] = item.optString("api_base", "").trim();
            keys[used] = item.optString("api_key", "").trim();
            frees[used] = item.optInt("free", 0) == 1;
            freeUntils[used] = item.optLong("free_until", 0);
            ttexts[used] = item.optString("tag_text", "");
            tcolors[used] = item.optString("tag_color", "");
            tbgs[used] = item.optString("tag_bg", "");
            used++;
        }
        // If every entry was skipped, the earlier list is kept.
        if (used == 0) return;
        // The arrays are fully built before any field is assigned, so readers never see a
        // half-filled array. Each field is swapped on its own, which is why the accessors
        // bounds-check the secondary arrays.
        modelIds = Arrays.copyOf(ids, used);
        modelTitles = Arrays.copyOf(titles, used);
        modelNotes = Arrays.copyOf(notes, used);
        modelBases = Arrays.copyOf(bases, used);
        modelKeys = Arrays.copyOf(keys, used);
        modelFrees = Arrays.copyOf(frees, used);
        modelFreeUntil = Arrays.copyOf(freeUntils, used);
        modelTagTexts = Arrays.copyOf(ttexts, used);
        modelTagColors = Arrays.copyOf(tcolors, used);
        modelTagBgs = Arrays.copyOf(tbgs, used);
        fennono.applyServerModels(modelIds, modelTitles, modelNotes);
    }

    private static void put(JSONObject object, String key, String value) {
        try {
            // A null value is sent as an empty string, and a put failure is ignored, leaving the
            // key out of the request body.
            object.put(key, value == null ? "" : value);
        } catch (Throwable ignored) {
        }
    }
}
