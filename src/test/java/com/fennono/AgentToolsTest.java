/*
 * Drives the chat screen under Robolectric against the local server from Ui.serve(), sending
 * messages that start with "执行：" and checking that the named command runs, shows as a collapsible
 * record, is fed back in a follow-up request and is saved to the session through ChatStore. setUp
 * opens a new chat for each test. tearDown cancels any ApiClient call, stops the server and resets
 * the guest think max to 2, so a test that lowers it leaves no trace. The tests also cover the rv
 * helper, stopping a turn mid-tools and the separate Terminal screen.
 */
package com.fennono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Commands from replies, their records, the follow-up turn, and the terminal, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AgentToolsTest {
    private FennonoServer server;
    private fennono screen;
    private View root;

    @Before
    public void setUp() throws Exception {
        // Commands run through a real shell, so the suite fails here at once on a host without
        // /system/bin/sh rather than with confusing tool errors later.
        assertTrue(new java.io.File("/system/bin/sh").exists());
        server = Ui.serve();
        screen = Robolectric.buildActivity(fennono.class).setup().get();
        root = screen.getWindow().getDecorView();
        // Each test begins on a new conversation so saved() sees only this test's messages.
        Ui.find(root, "新对话").performClick();
    }

    @After
    public void tearDown() { ApiClient.cancel(); server.stop(); fennono.setGuestThinkMax(2); }

    private void send(String text) {
        Ui.find(root, "输入消息").setText(text);
        Ui.find(root, "发送").performClick();
        // The tests treat the send button coming back as the end of the whole turn, tool runs and
        // follow-up included; 30 seconds leaves room for the shell and server round trips.
        Ui.waitFor(() -> Ui.find(root, "发送") != null, 30000);
    }

    /**
     * Reads what was persisted under the current session name, not what the screen shows.
     */
    private List<ChatMessage> saved() { return ChatStore.load(Workspace.sessionName()); }

    @Test
    public void echoRunsShowsRecordFollowsUpAndIsSaved() throws Exception {
        send("执行：echo hi");
        TextView head = Ui.find(root, "$ echo hi");
        View row = (View) head.getParent();
        assertTrue(Ui.find(root, "✓").isShown());
        assertTrue(Ui.shows(root, "命令"));
        // The record body is the second child of the header row's parent; it starts hidden and a
        // click on the row expands it.
        TextView body = (TextView) ((ViewGroup) row.getParent()).getChildAt(1);
        assertFalse(body.isShown());
        row.performClick();
        assertTrue(body.isShown());
        assertEquals(Typeface.MONOSPACE, body.getTypeface());
        assertEquals("hi", body.getText().toString().trim());
        assertTrue(Ui.shows(root, "命令已执行"));
        // The fourth message of the follow-up request carries the tool result: a "[工具结果]" line,
        // then the header, then the output.
        String tool = server.lastChatRequest.getJSONArray("messages").getJSONObject(3).getString("content");
        assertTrue(tool.startsWith("[工具结果]\n$ echo hi\nhi"));
        List<ChatMessage> s = saved();
        // The reply at index 1 carries the tool record and index 2 holds the follow-up answer.
        assertEquals(3, s.size());
        ToolRecord rec = s.get(1).tools.get(0);
        assertEquals("$ echo hi", rec.head);
        assertTrue(rec.ok);
        assertEquals("hi", rec.body.trim());
        assertTrue(s.get(2).content.startsWith("命令已执行") && s.get(2).content.contains("hi"));
    }

    @Test
    public void multibyteOutputAcrossReadsComesWhole() {
        // 5000 three-byte UTF-8 characters make 15000 bytes, output long enough to arrive over
        // more than one read, yet it must decode with no broken characters.
        ToolResult r = Tools.run("awk 'BEGIN{for(i=0;i<5000;i++) printf \"中\"}'");
        assertEquals("中".repeat(5000), r.body);
    }

    @Test
    public void failingCommandGivesCrossRecordWithExitCode() {
        send("执行：exit 3");
        assertTrue(Ui.find(root, "✗").isShown());
        ToolRecord rec = saved().get(1).tools.get(0);
        assertFalse(rec.ok);
        assertEquals("$ exit 3", rec.head);
        // A failed command's body carries its exit code in the form "退出码：3".
        assertTrue(rec.body.contains("退出码：3"));
    }

    @Test
    public void rvHelpAnswersThroughRv() {
        send("执行：rv help");
        assertTrue(Ui.find(root, "rv help").isShown());
        assertTrue(Ui.shows(root, "逆向"));
        ToolRecord rec = saved().get(1).tools.get(0);
        // rv commands are recorded with kind "逆向" instead of being shown as plain shell commands.
        assertEquals("逆向", rec.kind);
        assertTrue(rec.body.contains("内置逆向工具链"));
    }

    @Test
    public void guestThinkMaxZeroRunsButSendsNoFollowUp() {
        assertTrue(ModelConfig.ensure());   // the config sets the max; set ours after it
        // With a max of 0 the command still runs and is recorded, but no follow-up request is
        // made, so only two messages are saved.
        fennono.setGuestThinkMax(0);
        send("执行：echo once");
        assertTrue(Ui.find(root, "$ echo once").isShown());
        List<ChatMessage> s = saved();
        assertEquals(2, s.size());
        assertEquals(1, s.get(1).tools.size());
        assertFalse(Ui.shows(root, "命令已执行"));
    }

    @Test
    public void stopDuringToolsEndsTurnWithoutRestOrFollowUp() {
        // Two commands in one message; sleep 3 keeps the first tool busy long enough to press stop
        // before the second one starts.
        Ui.find(root, "输入消息").setText("执行：sleep 3\n执行：echo after");
        Ui.find(root, "发送").performClick();
        long t0 = System.currentTimeMillis();
        // Waits until the reply text "好的" shows and over 1.5 s have passed, so stop lands while
        // sleep 3 is still running.
        Ui.waitFor(() -> Ui.shows(root, "好的") && System.currentTimeMillis() - t0 > 1500, 15000);
        Ui.find(root, "停止").performClick();
        Ui.waitFor(() -> Ui.find(root, "发送") != null, 15000);
        List<ChatMessage> s = saved();
        // Only the first command's record survives, and no follow-up message is saved.
        assertEquals(2, s.size());
        assertEquals(1, s.get(1).tools.size());
        assertEquals("$ sleep 3", s.get(1).tools.get(0).head);
        assertFalse(Ui.shows(root, "命令已执行"));
    }

    @Test
    public void terminalShowsAiRecordRunsEchoAndClears() {
        send("执行：echo from-ai");
        Ui.find(root, "菜单").performClick();
        Ui.find(root, "终端").performClick();
        // Robolectric records the started intent instead of launching it, so the Terminal is built
        // by hand from that intent.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Terminal.class.getName(), next.getComponent().getClassName());
        ActivityController<Terminal> tc = Robolectric.buildActivity(Terminal.class, next).setup();
        View troot = tc.get().getWindow().getDecorView();
        // The terminal is expected to replay commands the AI ran, as "$ command" followed by their
        // output.
        Ui.waitFor(() -> Ui.shows(troot, "$ echo from-ai\nfrom-ai"), 15000);
        // $((6*7)) is shell arithmetic, so seeing typed-42 shows that a shell ran the line rather
        // than echoing it back.
        Ui.find(troot, "输入命令，回车执行").setText("echo typed-$((6*7))");
        Ui.find(troot, "执行").performClick();
        Ui.waitFor(() -> Ui.shows(troot, "typed-42"), 15000);
        Ui.find(troot, "清屏").performClick();
        assertFalse(Ui.shows(troot, "from-ai"));
        assertFalse(Ui.shows(troot, "typed-42"));
        // Takes the terminal through its lifecycle to the end so it does not outlive the test.
        tc.pause().stop().destroy();
    }
}
