/*
 * Works the sessions list of the fennono screen against a FennonoServer. Tests make chats by
 * clicking 新对话 and sending, or save histories straight into ChatStore, then list, open, rename and
 * delete them through the 会话 list and its long-click menu. They check ChatStore's files and
 * titles, the session folders under Workspace.defaultBase() and the last chat request. Titles
 * carry a per-run tag so rows from other runs do not match, and every id a test makes goes into
 * made, which tearDown deletes together with the session that is current at the end.
 */
package com.fennono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sessions list, open, rename, delete and the rolling summary, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    private FennonoServer server;
    private View root;
    /**
     * nanoTime modulo 1,000,000 written in base 36 gives at most four characters; for example
     * 123456 gives "2n9c".
     */
    private final String tag = Long.toString(System.nanoTime() % 1000000, 36);
    private final List<String> made = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Ui.serve();
        root = Robolectric.buildActivity(fennono.class).setup().get().getWindow().getDecorView();
        click("新对话");
    }

    @After
    public void tearDown() {
        ApiClient.cancel();
        server.stop();
        // The session current at the end is removed too, even when no helper recorded it.
        made.add(Workspace.sessionName());
        for (String id : made) {
            ChatStore.delete(id);
            Workspace.removeSessionRoot(RuntimeEnvironment.getApplication(), id);
        }
    }

    private void click(String text) { Ui.find(root, text).performClick(); }

    private void send(String text) {
        Ui.find(root, "输入消息").setText(text);
        click("发送");
        // The send waits for 发送 to come back, so on return the exchange has ended and been saved.
        Ui.waitFor(() -> Ui.find(root, "发送") != null, 30000);
    }

    /** A chat of its own with a file in its folder (an empty folder's name is given again); returns its session id. */
    private String fresh() throws Exception {
        click("新对话");
        // The folder may already be gone, so it is made again; the file keeps it from being empty
        // and being pruned.
        new File(Workspace.workDir()).mkdirs();  // other test JVMs clean up empty session folders
        Files.write(new File(Workspace.workDir(), "note.txt").toPath(), "x".getBytes());
        made.add(Workspace.sessionName());
        return Workspace.sessionName();
    }

    /** A chat of its own with one exchange and a file in its folder; returns its session id. */
    private String chat(String text) throws Exception {
        fresh();
        send(text);
        return Workspace.sessionName();
    }

    /** The row of the sessions list that shows title (the last TextView with that text). */
    private View row(String title) {
        View found = null;
        // The parent of the last matching TextView is taken as the row, so a title that also shows
        // elsewhere above the list still finds the row.
        for (TextView t : Ui.texts(root)) if (title.equals(String.valueOf(t.getText()))) found = (View) t.getParent();
        return found;
    }

    private void rename(String title, String name) {
        click("会话");
        // The long click opens the row's menu, which offers 重命名 and 删除.
        row(title).performLongClick();
        click("重命名");
        Ui.find(root, "会话名称").setText(name);
        click("确定");
    }

    @Test
    public void listShowsNewestFirstAndOpensOlder() throws Exception {
        String a = "甲" + tag, b = "乙" + tag;
        String older = chat(a);
        chat(b);
        click("会话");
        List<String> shown = new ArrayList<>();
        for (TextView t : Ui.texts(root)) shown.add(String.valueOf(t.getText()));
        // Newest first: b was made later, so its row must come before a's.
        assertTrue(shown.lastIndexOf(b) < shown.lastIndexOf(a));
        assertTrue(Ui.shows(root, "· 当前"));
        row(a).performClick();
        assertEquals(older, Workspace.sessionName());
        assertTrue(Ui.shows(root, "你说：" + a));
        // The second message's thinking text appears with its prefix, counting system plus one
        // user message.
        assertTrue(Ui.shows(root, "思考：收到 2 条消息"));
        assertFalse(Ui.shows(root, b));
    }

    @Test
    public void newChatKeepsAnOldSessionWhoseFilesLieDeep() throws Exception {
        // An id shaped like an old session, with the file five folders below work, so no shallow
        // look at the folder finds it.
        String id = "20000101-000000-" + tag;
        made.add(id);
        File deep = new File(Workspace.defaultBase(), id + "/work/a/b/c/d/deep.txt");
        deep.getParentFile().mkdirs();
        Files.write(deep.toPath(), "x".getBytes());
        click("新对话");
        // Starting a new chat must leave that old session's folder in place.
        assertTrue(deep.exists());
    }

    @Test
    public void renameCurrentMovesFileAndFolder() throws Exception {
        String old = chat("改名前" + tag);
        String name = "新名" + tag;
        rename("改名前" + tag, name);
        assertEquals(name, Workspace.sessionName());
        // Renaming the current session moves its chat file and its folder under the new name, and
        // keeps the 2 messages.
        assertFalse(ChatStore.fileFor(old).exists());
        assertEquals(name, ChatStore.titleOf(name));
        assertEquals(2, ChatStore.load(name).size());
        assertFalse(new File(Workspace.defaultBase(), old).exists());
        assertTrue(new File(Workspace.defaultBase(), name + "/work/note.txt").exists());
        assertTrue(Ui.shows(root, name));
    }

    @Test
    public void renameOtherChangesOnlyTitleAndEmptyIsRefused() throws Exception {
        String other = chat("别的" + tag);
        String current = chat("这个" + tag);
        // A blank name is refused and the dialog stays open, so the same field can be filled again
        // below.
        rename("别的" + tag, " ");
        assertTrue(Ui.shows(root, "名称不能为空"));
        Ui.find(root, "会话名称").setText("标题" + tag);
        click("确定");
        assertEquals("标题" + tag, ChatStore.titleOf(other));
        assertEquals(2, ChatStore.load(other).size());
        // Renaming another session changes only its title: its id stays, and so does the current
        // session.
        assertEquals(current, Workspace.sessionName());
        assertTrue(Ui.shows(root, "标题" + tag));
    }

    @Test
    public void deleteRemovesFileSummaryAndFolderAndCurrentStartsNew() throws Exception {
        String other = chat("旧的" + tag);
        ChatStore.setSummary(other, "旧摘要");
        String current = chat("删除" + tag);
        click("会话");
        row("旧的" + tag).performLongClick();
        click("删除");
        assertFalse(ChatStore.fileFor(other).exists());
        // The summary is kept in the file that ctxFileFor names, and deletion must remove it too.
        assertFalse(ChatStore.ctxFileFor(other).exists());
        assertFalse(new File(Workspace.defaultBase(), other).exists());
        assertEquals(current, Workspace.sessionName());
        assertNull(row("旧的" + tag));
        // Deleting the current session clears its messages from the screen and leaves the test on
        // a fresh session.
        row("删除" + tag).performLongClick();
        click("删除");
        assertFalse(ChatStore.fileFor(current).exists());
        assertFalse(Ui.shows(root, "你说：删除" + tag));
        assertNull(row("删除" + tag));
    }

    @Test
    public void renameToNameWithSpaceKeepsTheRowCurrent() throws Exception {
        chat("空格前" + tag);
        // A name with spaces must still match the current session, so the list keeps marking it 当前
        // and opening it shows the same history and folder.
        rename("空格前" + tag, "my chat " + tag);
        assertEquals(2, ChatStore.load(Workspace.sessionName()).size());
        assertTrue(Ui.shows(root, "· 当前"));
        row("my chat " + tag).performClick();
        assertTrue(Ui.shows(root, "你说：空格前" + tag));
        assertTrue(new File(Workspace.workDir(), "note.txt").exists());
    }

    @Test
    public void recreatedScreenShowsTheSessionAndKeepsIt() throws Exception {
        String id = chat("重建前" + tag);
        // A second activity is built from scratch, and it must open the session that was current
        // before.
        root = Robolectric.buildActivity(fennono.class).setup().get().getWindow().getDecorView();
        assertTrue(Ui.shows(root, "你说：重建前" + tag));
        send("重建后");
        // 2 messages before the rebuild plus the new exchange make 4.
        assertEquals(4, ChatStore.load(id).size());
    }

    @Test
    public void newChatWhileStreamingLeavesTheTurnInItsSession() throws Exception {
        String a = fresh();
        StringBuilder lng = new StringBuilder();
        for (int i = 0; i < 600; i++) lng.append("长文本");
        Ui.find(root, "输入消息").setText(lng.toString());
        click("发送");
        Ui.waitFor(() -> Ui.shows(root, "你说"), 15000);
        click("新对话");
        Thread.sleep(300);  // the stopped stream ends
        // After the sleep, the looper runs what the stopped stream posted, so the partial reply is
        // saved into session a.
        Ui.idle();
        List<ChatMessage> saved = ChatStore.load(a);
        assertEquals(2, saved.size());
        assertTrue(saved.get(1).content.startsWith("你说"));
        // The new session holds nothing, so the old turn did not follow the switch.
        assertTrue(ChatStore.load(Workspace.sessionName()).isEmpty());
        assertTrue(Ui.find(root, "发送") != null);
    }

    /** A stored session of 24 messages, 消息0 … 消息23, opened from the list. */
    private String longSession() {
        String id = "长会话" + tag;
        List<ChatMessage> h = new ArrayList<>();
        // Messages alternate, user at even indexes and assistant at odd ones, 12 of each.
        for (int i = 0; i < 24; i++) h.add(new ChatMessage(i % 2 == 0 ? "user" : "assistant", "消息" + i, null, null, null));
        // The id doubles as the title, so row(id) finds the session in the list.
        ChatStore.save(id, id, h);
        made.add(id);
        click("会话");
        row(id).performClick();
        return id;
    }

    @Test
    public void requestKeepsMessagesUntilTheSummaryHoldsThem() {
        String id = longSession();
        send("第十三问");
        // 26 counts the system message, all 24 stored messages and the question, so nothing is
        // dropped while no summary holds them yet.
        assertEquals("收到 26 条消息", ChatStore.load(id).get(25).thinking);  // system, 消息0 … 消息23, 第十三问
    }

    @Test
    public void longSessionGetsSummaryAndNextRequestDropsSummedMessages() throws Exception {
        String id = longSession();
        send("第十三问");
        String summary = ChatStore.summaryOf(id);
        assertTrue(summary.startsWith("摘要："));
        // The summary holds the first twelve messages, 消息0 to 消息11, and stops before 消息12.
        assertTrue(summary.contains("消息0") && summary.contains("消息11") && !summary.contains("消息12"));
        send("第十四问");
        JSONArray msgs = server.lastChatRequest.getJSONArray("messages");
        assertTrue(msgs.getJSONObject(0).getString("content").contains(summary));
        // The system message carries the summary, and the history resumes right after it at 消息12.
        assertEquals("消息12", msgs.getJSONObject(1).getString("content"));
        for (int i = 1; i < msgs.length(); i++) {
            String c = msgs.getJSONObject(i).getString("content");
            // None of the twelve summed messages appears again as a message of its own.
            for (int k = 0; k < 12; k++) assertNotEquals("消息" + k, c);
        }
    }
}
