package com.fennono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sign-in and model config jobs against the in-process server stand-in (stubs/FennonoServer). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String PASS = "abc12345";
    private static FennonoServer server;
    private static String oldBase;
    /** The main screen under the login page: paused while the login page is in front. */
    private ActivityController<fennono> home;

    @BeforeClass
    public static void startServer() throws Exception {
        server = FennonoServer.start(0);
        oldBase = System.setProperty("fennono.base", server.base());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        if (oldBase == null) System.clearProperty("fennono.base"); else System.setProperty("fennono.base", oldBase);
    }

    @Before
    public void reset() {
        ModelConfig.init(RuntimeEnvironment.getApplication());
        ModelConfig.clearSession();   // also invalidates the cached config
        server.timeShiftMs = 0;
    }

    // ════════ jobs through the app ════════

    @Test
    public void registerLandsInMainScreenWithGift() {
        String mail = "reg1@qq.com";
        MainActivity a = loginPage();
        tap(root(a), "注册");
        View reg = (View) Ui.find(root(a), "注册账号").getParent();
        Ui.find(reg, "邮箱").setText(mail);
        tap(reg, "获取验证码");
        Ui.waitFor(() -> Ui.shows(root(a), "验证码已发送至 " + mail), 5000);
        Ui.find(reg, "验证码").setText(server.lastCode(mail));
        Ui.find(reg, "设置密码（≥8 位，含字母和数字）").setText(PASS);
        tap(reg, "注 册");
        assertLandsHome(a, "注册成功，赠送 100 额度已到账");
        assertEquals(100, server.accounts.get(mail).quotaTotal);
    }

    @Test
    public void loginWelcomesBack() {
        account("login1@qq.com", AccountApi.deviceId(app()));
        MainActivity a = login("login1@qq.com", PASS);
        assertLandsHome(a, "欢迎回来，login1");
        assertEquals(server.accounts.get("login1@qq.com").token, prefs().getString("user_token", ""));
    }

    @Test
    public void unregisteredLoginSwitchesToRegisterTab() {
        MainActivity a = login("nobody@qq.com", PASS);
        Ui.waitFor(() -> Ui.shows(root(a), "尚未注册"), 5000);
        View reg = (View) Ui.find(root(a), "注册账号").getParent();
        TextView regMail = Ui.find(reg, "邮箱");
        assertEquals("nobody@qq.com", regMail.getText().toString());
        assertTrue(regMail.isShown());
        assertFalse(a.isFinishing());
    }

    @Test
    public void secondDeviceLoginKicksTheFirst() {
        String mail = "dev1@qq.com";
        String firstToken = account(mail, "first-device");
        MainActivity a = login(mail, PASS);
        Ui.waitFor(() -> Ui.shows(root(a), "新设备登录验证"), 5000);
        Ui.find(root(a), "6 位验证码").setText(server.lastCode(mail));
        tap(root(a), "验证并登录");
        assertLandsHome(a, "新设备登录成功，其它设备已自动退出");

        // The first device, its main screen live, fetches the model config with its now dead token.
        prefs().edit().putString("user_token", firstToken).apply();
        assertFalse(ModelConfig.ensure());
        Ui.idle();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_KICK, false));
        assertTrue(home.get().isFinishing());
        assertEquals("", prefs().getString("user_token", ""));
        MainActivity kicked = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(Ui.shows(root(kicked), "登录状态已失效，请重新登录"));
    }

    @Test
    public void resetPasswordThenLoginWithIt() {
        String mail = "reset1@qq.com";
        account(mail, AccountApi.deviceId(app()));
        MainActivity a = loginPage();
        Ui.find(root(a), "邮箱").setText(mail);
        tap(root(a), "忘记密码？");
        View dlg = (View) Ui.find(root(a), "重置密码").getParent();
        assertTrue(dlg.isShown());
        assertEquals(mail, Ui.find(dlg, "验证邮箱").getText().toString());
        tap(dlg, "获取验证码");
        Ui.waitFor(() -> Ui.shows(dlg, "验证码已发送至"), 5000);
        Ui.find(dlg, "验证码").setText(server.lastCode(mail));
        Ui.find(dlg, "新密码（≥8 位，含字母和数字）").setText("newpass99");
        tap(dlg, "重置密码");
        assertLandsHome(a, "密码已重置，已在这台设备登录");

        assertLandsHome(login(mail, "newpass99"), "欢迎回来，reset1");
    }

    @Test
    public void guestEnsureLoadsModelsQuotaAndRelay() throws Exception {
        fennono f = Robolectric.buildActivity(fennono.class).setup().get();
        assertTrue(ModelConfig.lastError(), ModelConfig.ensure());
        String guest = prefs().getString(ModelConfig.KEY_GUEST_TOKEN, "");
        assertEquals(64, guest.length());
        assertEquals(server.guestTokens.get(AccountApi.deviceId(f)), guest);
        assertArrayEquals(new String[] {"fennono-lite", "fennono-pro"}, ModelConfig.modelIds());
        assertEquals("Fennono Pro", ModelConfig.modelTitles()[1]);
        assertEquals("推荐", ModelConfig.modelTag("fennono-pro"));
        assertEquals(20, ModelConfig.guestQuota());
        assertEquals("fennono-lite", ApiClient.model());

        // The relay credentials (relay_base, guest token) carry a chat to the stand-in.
        StringBuilder out = new StringBuilder();
        CountDownLatch done = new CountDownLatch(1);
        ApiClient.chat(new JSONArray().put(new JSONObject().put("role", "user").put("content", "你好")),
                new StreamCallback() {
                    public void onChunk(String d) { synchronized (out) { out.append(d); } }
                    public void onReasoningChunk(String d) {}
                    public void onDone() { done.countDown(); }
                    public void onError(String m) { synchronized (out) { out.append("ERROR ").append(m); } done.countDown(); }
                    public void onCancelled() { done.countDown(); }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(out.toString(), out.toString().startsWith("你说：**你好**"));
        assertEquals("fennono-lite", server.lastChatRequest.getString("model"));
        assertEquals(19, (int) server.guestQuota.get(guest));
    }

    // ════════ rules beneath them ════════

    @Test
    public void rulesWhereTheyBranch() {
        String mail = "rules@qq.com", dev = "rules-device";
        AccountResult r = AccountApi.sendCode(mail, "register");
        assertTrue(r.ok && r.gap == 60);
        r = AccountApi.sendCode(mail, "register");             // asked again too soon
        assertTrue(!r.ok && r.waitSec > 0 && r.waitSec <= 60);
        assertTrue(r.message, r.message.contains(r.waitSec + " 秒后再试"));
        String code = server.lastCode(mail);
        assertEquals("验证码错误", AccountApi.register(mail, wrong(code), PASS, dev, "fp").message);
        server.timeShiftMs = 301_000;                          // past the 300 s validity
        assertEquals("验证码已过期", AccountApi.register(mail, code, PASS, dev, "fp").message);
        account(mail, dev);                                    // the 60 s gap has passed too

        r = AccountApi.login(mail, "wrong999", dev, "fp");        // wrong password
        assertFalse(r.ok || r.needCode);
        assertEquals("密码错误", r.message);
        r = AccountApi.login(mail, PASS, "other-device", "fp"); // new device: a code is mailed
        assertTrue(!r.ok && r.needCode && r.codeSent && r.codeTtl == 300);
        r = AccountApi.login(mail, PASS, "other-device", "fp"); // asked again too soon
        assertTrue(r.needCode && !r.codeSent && r.waitSec > 0);
        r = AccountApi.login(mail, PASS, wrong(server.lastCode(mail)), "other-device", "fp");
        assertTrue(!r.ok && r.needCode && !r.codeSent);

        // A dead guest token: model_config answers relogin, ModelConfig asks for a new guest token.
        String dead = new String(new char[64]).replace('\0', 'a');
        prefs().edit().putString(ModelConfig.KEY_GUEST_TOKEN, dead).apply();
        assertTrue(ModelConfig.lastError(), ModelConfig.ensure());
        String fresh = prefs().getString(ModelConfig.KEY_GUEST_TOKEN, "");
        assertTrue(fresh, !fresh.equals(dead) && server.guestQuota.containsKey(fresh));
    }

    // ════════ helpers ════════

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("fennono_prefs", Context.MODE_PRIVATE);
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Registers mail with PASS, bound to deviceId, straight at the stand-in; returns its token. */
    private static String account(String mail, String deviceId) {
        AccountResult s = AccountApi.sendCode(mail, "register");
        assertTrue(s.message, s.ok);
        AccountResult r = AccountApi.register(mail, server.lastCode(mail), PASS, deviceId, "fp");
        assertTrue(r.message, r.ok);
        return r.token;
    }

    private static String wrong(String code) {
        return code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10);
    }

    /** The main screen, then the login page opened over it (the main screen paused). */
    private MainActivity loginPage() {
        home = Robolectric.buildActivity(fennono.class).setup().pause();
        Intent i = new Intent(app(), MainActivity.class).putExtra(MainActivity.EXTRA_FOCUS_LOGIN, true);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    private MainActivity login(String mail, String pass) {
        MainActivity a = loginPage();
        Ui.find(root(a), "邮箱").setText(mail);
        Ui.find(root(a), "密码").setText(pass);
        tap(root(a), "登 录");
        return a;
    }

    /** The login page closes and the main screen, resumed, shows the pending tip. */
    private void assertLandsHome(MainActivity a, String tip) {
        Ui.waitFor(a::isFinishing, 5000);
        assertEquals(tip, prefs().getString("pending_tip", ""));
        home.resume();
        assertTrue(Ui.shows(root(home.get()), tip));
    }

    /** Clicks the first clickable TextView reading text. */
    private static void tap(View root, String text) {
        for (TextView t : Ui.texts(root)) {
            if (t.isClickable() && text.contentEquals(t.getText())) { t.performClick(); return; }
        }
        fail("no button " + text);
    }
}
