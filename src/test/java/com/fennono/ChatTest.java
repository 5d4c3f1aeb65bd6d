/*
 * Drives the fennono chat screen under Robolectric against a FennonoServer started by Ui.serve():
 * views are found by their shown text, typed into and clicked, and each test then checks the
 * screen, what ChatStore saved, or the JSON the server last received. Every test begins in setUp,
 * which builds the activity and clicks 新对话, so saved messages land in a session of that test's
 * own. Sign-in is done by writing the prefs and then pausing and resuming the screen. Replies and
 * config arrive off the main thread, so most checks sit behind Ui.waitFor with a 15-second limit.
 */
package com.fennono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main chat screen against the server stand-in, as a guest unless a test signs in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private FennonoServer server;
    private org.robolectric.android.controller.ActivityController<fennono> ctl;
    private fennono screen;
    private View root;

    @Before
    public void setUp() throws Exception {
        server = Ui.serve();
        // setup() takes the activity through create, start and resume, so the config fetch the
        // screen starts on creation is already under way when a test begins.
        ctl = Robolectric.buildActivity(fennono.class).setup();
        screen = ctl.get();
        root = screen.getWindow().getDecorView();
        Ui.find(root, "新对话").performClick();
    }

    @After
    public void tearDown() { ApiClient.cancel(); server.stop(); }

    private void send(String text) {
        Ui.find(root, "输入消息").setText(text);
        Ui.find(root, "发送").performClick();
    }

    /**
     * A turn counts as ended once a view showing 发送 can be found again; while a reply streams, the
     * tests find 停止 instead.
     */
    private void waitIdle() { Ui.waitFor(() -> Ui.find(root, "发送") != null, 15000); }

    /** Waits for the config that the screen fetches when it is created. */
    private void waitConfig() {
        Ui.waitFor(() -> Ui.shows(root, "游客额度 20 / 20"), 15000);
        // The empty block only waits until whoever holds the lock lets go, so a fetch still inside
        // it has finished before the test goes on.
        synchronized (Ui.configLock()) {}  // the fetch ends under this lock
    }

    private void signInByPrefs() {
        // The guest config must have landed before the prefs change, so that the fetch started at
        // creation cannot finish after the signed-in state is set.
        waitConfig();
        // 100 total with 3 used is what quotaRowFollowsLoginAndLogout reads back as 剩余额度 97 / 100.
        screen.getSharedPreferences("fennono_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("logged_in", true).putString("user_name", "a")
                .putString("user_token", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef")
                .putInt("quota_total", 100).putInt("quota_used", 3).putInt("guest_quota", 20).commit();
        // The resume is what makes the screen take up the new prefs; without it the screen stays a
        // guest screen.
        ctl.pause().resume();
    }

    @Test
    public void guestMessageStreamsIntoBubbleAndIsSaved() {
        send("你好");
        waitIdle();
        assertTrue(Ui.shows(root, "你说：你好"));           // bold markers rendered by Md
        // The count includes the system message, so one user message gives 2.
        assertTrue(Ui.shows(root, "收到 2 条消息"));
        List<ChatMessage> saved = ChatStore.load(Workspace.sessionName());
        assertEquals(2, saved.size());
        assertEquals("你好", saved.get(0).content);
        // The thinking text is stored apart from the content, and the content keeps the raw
        // markdown that the screen renders without the asterisks.
        assertEquals("收到 2 条消息", saved.get(1).thinking);
        assertTrue(saved.get(1).content.contains("**你好**"));
    }

    @Test
    public void htmlReplyGivesCardWithInlinePreviewAndExpand() throws Exception {
        send("做一个 html 页面");
        waitIdle();
        View preview = null;
        // The loop keeps the last TextView that shows 预览, not the first.
        for (android.widget.TextView t : Ui.texts(root)) if ("预览".equals(String.valueOf(t.getText()))) preview = t;
        assertNotNull(preview);
        ((View) preview.getParent()).performClick();
        WebView web = find(root, WebView.class);
        assertNotNull(web);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>做一个 html 页面</h1>"));
        assertEquals(view.BASE_URL, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        ((View) Ui.find(root, "全屏").getParent()).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(view.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("code_mode", true));
        // The screen below is built from next after this call and must still show the first page,
        // so the page has to travel with that intent.
        view.start(screen, "<p>另一页</p>", true);              // a later start changes no open screen
        view full = Robolectric.buildActivity(view.class, next).setup().get();
        String shown = shadowOf(find(full.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown.contains("<h1>做一个 html 页面</h1>"));
    }

    @Test
    public void stopEndsStreamAndKeepsPartialText() {
        StringBuilder lng = new StringBuilder();
        // 600 repeats make 1800 characters, enough that the reply is still streaming when 停止 is
        // clicked.
        for (int i = 0; i < 600; i++) lng.append("长文本");
        send(lng.toString());
        Ui.waitFor(() -> Ui.shows(root, "你说"), 15000);
        Ui.find(root, "停止").performClick();
        waitIdle();
        List<ChatMessage> saved = ChatStore.load(Workspace.sessionName());
        String reply = saved.get(saved.size() - 1).content;
        assertTrue(reply.startsWith("你说"));
        // 个字符 only appears further into the full reply, so its absence shows the stream was cut
        // short and the part received was saved.
        assertFalse(reply.contains("个字符"));
    }

    @Test
    public void stopWhileConfigLoadsSendsNothing() {
        // While the lock is held the fetch that invalidate forces cannot finish, so 停止 is clicked
        // while the send is still waiting for config.
        synchronized (Ui.configLock()) {
            ModelConfig.invalidate();
            send("你好");
            Ui.find(root, "停止").performClick();
        }
        waitIdle();
        assertNull(server.lastChatRequest);
    }

    @Test
    public void configIsFetchedAtStartAndAfterLogout() {
        Ui.waitFor(() -> Ui.shows(root, "Fennono Lite ▾") && Ui.shows(root, "游客额度 20 / 20"), 15000);
        // Every guest quota the server holds becomes 19, so 19 / 19 after logout, against 20 / 20
        // at start, proves that the config was fetched a second time.
        server.guestQuota.replaceAll((k, v) -> 19);
        signInByPrefs();
        Ui.find(root, "菜单").performClick();
        Ui.find(root, "退出登录").performClick();
        Ui.waitFor(() -> Ui.shows(root, "游客额度 19 / 19"), 15000);
    }

    @Test
    public void pickerSwitchesModelForNextRequest() {
        waitConfig();
        Ui.find(root, "Fennono Lite ▾").performClick();
        Ui.waitFor(() -> Ui.find(root, "Fennono Pro") != null, 15000);
        assertTrue(Ui.shows(root, "推荐"));
        ((View) Ui.find(root, "Fennono Pro").getParent().getParent()).performClick();
        assertEquals("fennono-pro", ApiClient.model());
        assertTrue(Ui.shows(root, "Fennono Pro ▾"));
        send("hi");
        waitIdle();
        assertEquals("fennono-pro", server.lastChatRequest.optString("model"));
    }

    @Test
    public void modelWithoutOwnKeyGoesBackToTheCommonKey() throws Exception {
        waitConfig();
        // The common api_base and key sit at the top level; only fennono-pro carries its own pair,
        // while fennono-lite has none.
        server.configExtra.put("relay", 0).put("api_base", server.base() + "/common").put("api_key", "common-key")
                .put("models", new org.json.JSONArray().put(new org.json.JSONObject().put("id", "fennono-lite").put("title", "Fennono Lite"))
                        .put(new org.json.JSONObject().put("id", "fennono-pro").put("title", "Fennono Pro")
                                .put("api_base", server.base() + "/pro").put("api_key", "pro-key")));
        ModelConfig.invalidate();
        // invalidate followed by ensure fetches the config again at once; true means the fetch
        // succeeded.
        assertTrue(ModelConfig.ensure());
        Ui.find(root, "Fennono Lite ▾").performClick();
        ((View) Ui.find(root, "Fennono Pro").getParent().getParent()).performClick();
        Ui.find(root, "Fennono Pro ▾").performClick();
        ((View) Ui.find(root, "Fennono Lite").getParent().getParent()).performClick();
        // The private static fields are read by reflection, which is why get takes null.
        java.lang.reflect.Field key = ApiClient.class.getDeclaredField("key"), base = ApiClient.class.getDeclaredField("base");
        key.setAccessible(true);
        base.setAccessible(true);
        // Switching back from pro to lite must replace pro's own key and base with the common
        // pair.
        assertEquals("common-key", key.get(null));
        assertEquals(server.base() + "/common", base.get(null));
    }

    @Test
    public void emptyInputAndServerDownShowTips() {
        send("  ");
        assertTrue(Ui.shows(root, "请输入内容"));
        synchronized (Ui.configLock()) {
            // Nothing listens on port 1 of the loopback address, so the next fetch fails. The
            // change is made under the lock so that no fetch still in flight uses the old base.
            System.setProperty("fennono.base", "http://127.0.0.1:1");
            ModelConfig.invalidate();
        }
        send("hi");
        waitIdle();
        assertTrue(Ui.shows(root, ModelConfig.lastError()));
        // The message must be non-empty, otherwise the shows check above would prove nothing.
        assertTrue(ModelConfig.lastError().length() > 0);
    }

    @Test
    public void quotaRowFollowsLoginAndLogout() {
        signInByPrefs();
        assertTrue(Ui.shows(root, "剩余额度 97 / 100"));
        Ui.find(root, "菜单").performClick();
        Ui.find(root, "退出登录").performClick();
        assertTrue(Ui.shows(root, "已退出登录"));
        assertTrue(Ui.shows(root, "游客额度 20 / 20"));
    }

    /**
     * Depth-first search in pre-order that returns the first view of type c, the root included, or
     * null if none matches.
     */
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { T r = find(g.getChildAt(i), c); if (r != null) return r; }
        }
        return null;
    }
}
