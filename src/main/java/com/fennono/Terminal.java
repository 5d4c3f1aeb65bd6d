/*
 * Hosts an interactive shell screen: it builds its views in code, starts a plain sh or su process,
 * writes typed lines to the process stdin and streams its merged output back into a capped text
 * buffer. Output from a background reader thread and a 500 ms poll of ShellLog both reach the
 * screen through a main-thread Handler. onCreate first replays ShellLog history, then autoStart
 * checks for su on a worker thread before calling startShell. toggleRoot restarts the shell with
 * the other privilege. startShell tears down the previous process first, and the alive flag plus
 * onDestroy's message purge stop polling and late callbacks.
 */
package com.fennono;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One object acts as the click listener, the Handler callback and the insets listener, so every
 * dispatch below ends up in this class.
 */
public class Terminal extends Activity implements View.OnClickListener, Handler.Callback,
        View.OnApplyWindowInsetsListener {
    /**
     * Maximum characters kept in buffer; append drops the oldest text beyond it, e.g. a
     * 200050-char buffer loses its first 50 characters.
     */
    private static final int OUT_LIMIT = 200000;

    /**
     * Carries one decoded output chunk (a String in msg.obj) from the reader thread to the main
     * thread.
     */
    private static final int MSG_APPEND = 1;
    /**
     * Self-rescheduling tick that drives pullAiLog every 500 ms while the screen is alive.
     */
    private static final int MSG_AI_POLL = 2;

    // 终端配色：固定深色保证命令输出可读。
    private static final int COLOR_BG = 0xFF0B0F14, COLOR_BAR = 0xFF141B24, COLOR_BAR2 = 0xFF101720;
    private static final int COLOR_TEXT = 0xFFD7E3EE, COLOR_DIM = 0xFF7A8A9C;
    private static final int COLOR_ACCENT = 0xFF4EA1FF, COLOR_ROOT = 0xFFFFB74D;
    private static final int COLOR_CHIP = 0x14FFFFFF;
    private static final int COLOR_ROOT_OK = 0xFF3DDC84, COLOR_ROOT_OK_BG = 0x3333D76F;
    private static final int COLOR_ROOT_WAIT_BG = 0x2AFFB74D;

    private TextView screen, status, rootBtn, statusDot;
    private EditText input;
    private ScrollView scroll;
    private LinearLayout rootView;
    private Handler ui;
    /**
     * proc and stdin are replaced together by startShell and nulled together by destroyShell; the
     * reader thread compares proc with its own captured process to tell whether it is still
     * current.
     */
    private Process proc;
    private OutputStream stdin;
    /**
     * Set only from the outcome of a su grant (or reset when su is missing); it drives the ROOT
     * label, chip colours and status dot.
     */
    private boolean rootMode = false;
    /** 已同步到终端的 ShellLog 偏移，防重复刷屏。 */
    private long logPos = 0;
    /**
     * True from onCreate until onDestroy; pullAiLog and the posted results of worker threads check
     * it before touching the UI.
     */
    private boolean alive = false;
    /**
     * The whole screen text; every append rewrites screen from it, so the cap keeps each setText
     * bounded.
     */
    private final StringBuilder buffer = new StringBuilder();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // requestWindowFeature must run before setContentView, so it comes first; a failure only
        // leaves the title bar visible.
        try { requestWindowFeature(Window.FEATURE_NO_TITLE); } catch (Throwable ig) {}
        // Bound to the main looper with this as callback, so handleMessage always runs on the UI
        // thread no matter which thread sends.
        ui = new Handler(Looper.getMainLooper(), this);
        // 沉浸式：隐藏 ActionBar，整页铺满
        try {
            ActionBar ab = getActionBar();
            if (ab != null) ab.hide();
            getWindow().setStatusBarColor(COLOR_BG);
            getWindow().setNavigationBarColor(COLOR_BAR2);
        } catch (Throwable ig) {}
        View root = createView();
        setContentView(root);
        // 状态栏/导航栏避让（Android 11+ 用 WindowInsets API）
        root.setOnApplyWindowInsetsListener(this);
        // Set before attachAiLog because pullAiLog returns at once while alive is false, which
        // would stop the poll chain before it starts.
        alive = true;

        // 先回放 ShellLog 里 AI 的执行记录，再启动 shell。
        attachAiLog();
        autoStart();
    }

    /** 沉浸式：把系统栏/刘海区高度还给根布局的 padding，输入栏不被压到底部手势区。 */
    @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int top, bottom, left, right;
        // From Android 11 the inset sizes come from the typed API that combines system bars and
        // display cutout; older versions fall back to the system-window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            top = bars.top; bottom = bars.bottom; left = bars.left; right = bars.right;
        } else {
            top = insets.getSystemWindowInsetTop();
            bottom = insets.getSystemWindowInsetBottom();
            left = insets.getSystemWindowInsetLeft();
            right = insets.getSystemWindowInsetRight();
        }
        if (rootView != null) rootView.setPadding(left, top, right, bottom);
        // The insets are returned unchanged, so they are not marked as consumed.
        return insets;
    }

    /** 回放 ShellLog 的最近历史，记下当前尾部供轮询。 */
    private void attachAiLog() {
        // The log position is read before the history, and logPos is later set to it, so the first
        // pullAiLog continues from that point.
        long base = ShellLog.pos();
        String history = ShellLog.tail(8000);
        if (history.length() > 0) {
            // Newline guards keep the header and the text after the history on their own lines.
            if (history.charAt(0) != '\n') append("\n");
            append("─── AI 执行记录 ───\n");
            append(history);
            if (history.charAt(history.length() - 1) != '\n') append("\n");
        } else {
            append("─── AI 执行记录 ───\n");
            append("暂无记录；AI 跑命令时会实时同步到这里。\n");
        }
        append("\n");
        logPos = base;
        setStatus("已连接 · " + rootStateLabel() + "与 AI 共享执行日志 · " + Workspace.root());
        // Called directly once here; from then on it keeps itself running via MSG_AI_POLL.
        pullAiLog();
    }

    /** 主线程：追加 logPos..tail 的新内容，并立刻把 logPos 推到当前尾部，
     *  保证同一段内容只刷屏一次；然后把自身再排一次 500ms 后的轮询。 */
    private void pullAiLog() {
        if (!alive) return;
        // Dropping any pending tick first means a direct call and a queued tick never grow into
        // two parallel poll chains.
        ui.removeMessages(MSG_AI_POLL);
        String fresh;
        // Read under ShellLog's lock, so nothing appended between the two calls is skipped.
        synchronized (ShellLog.class) { fresh = ShellLog.since(logPos); logPos = ShellLog.pos(); }
        if (fresh.length() > 0) {
            // Starts AI output on a fresh line when the screen ends mid-line, for example after a
            // partial shell prompt.
            if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n') append("\n");
            append(fresh);
        }
        // The chain ends only when alive turns false or onDestroy purges the Handler's queue.
        ui.sendEmptyMessageDelayed(MSG_AI_POLL, 500);
    }

    /**
     * Converts dp to pixels; at density 2.0, dp(13) = 26 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private GradientDrawable roundBg(int fill, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }
    private GradientDrawable ovalBg(int fill) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(fill);
        return g;
    }

    /**
     * Pill-shaped label used as a button; onClick dispatches on its text, so the label string
     * decides what a tap does.
     */
    private TextView chipButton(String text) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(12);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(COLOR_TEXT);
        b.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        b.setBackground(roundBg(COLOR_CHIP, 13));
        b.setPadding(dp(13), dp(7), dp(13), dp(7));
        b.setClickable(true);
        return b;
    }

    /**
     * Builds a vertical column: top bar (back, titles, ROOT, clear), status row, scrolling output,
     * divider, input row. It also fills the view fields used later, including rootView for inset
     * padding.
     */
    private View createView() {
        LinearLayout root = new LinearLayout(this);
        rootView = root;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(COLOR_BG);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(COLOR_BAR);
        top.setPadding(dp(10), dp(9), dp(10), dp(9));

        TextView back = new TextView(this);
        // This character is the same one onClick compares against to finish the activity.
        back.setText("\u2039");
        back.setTextSize(22);
        back.setTextColor(COLOR_TEXT);
        back.setGravity(Gravity.CENTER);
        back.setBackground(ovalBg(COLOR_CHIP));
        back.setOnClickListener(this);
        top.addView(back, new LinearLayout.LayoutParams(dp(34), dp(34)));

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the title column take all leftover width, pushing the chips
        // to the right edge.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = dp(11);
        TextView title = new TextView(this);
        title.setText("终端");
        title.setTextSize(15);
        title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        title.setTextColor(COLOR_TEXT);
        titles.addView(title);
        TextView sub = new TextView(this);
        String sess = Workspace.sessionName();
        // Falls back to the app name when there is no session name or it is empty.
        sub.setText("与 AI 共享执行日志 · " + (sess == null || sess.length() == 0 ? "Fennono" : sess));
        sub.setTextSize(10);
        sub.setTextColor(COLOR_DIM);
        sub.setSingleLine(true);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(2);
        titles.addView(sub, sp);
        top.addView(titles, tp);

        rootBtn = chipButton("ROOT");
        rootBtn.setOnClickListener(this);
        LinearLayout.LayoutParams br = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        br.rightMargin = dp(8);
        top.addView(rootBtn, br);

        TextView clr = chipButton("清屏");
        clr.setOnClickListener(this);
        top.addView(clr, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 状态点 + 状态文字
        LinearLayout stat = new LinearLayout(this);
        stat.setOrientation(LinearLayout.HORIZONTAL);
        stat.setGravity(Gravity.CENTER_VERTICAL);
        stat.setBackgroundColor(COLOR_BAR);
        stat.setPadding(dp(12), dp(5), dp(12), dp(5));
        statusDot = new TextView(this);
        statusDot.setText("●");
        statusDot.setTextSize(9);
        statusDot.setTextColor(COLOR_DIM);
        stat.addView(statusDot);
        status = new TextView(this);
        status.setText("正在启动 shell …");
        status.setTextSize(11);
        status.setTextColor(COLOR_DIM);
        status.setSingleLine(true);
        // Middle ellipsis keeps both the start of the status text and the end of a long path
        // visible.
        status.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        statusLp.leftMargin = dp(7);
        stat.addView(status, statusLp);
        root.addView(stat, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(this);
        scroll.setBackgroundColor(COLOR_BG);
        screen = new TextView(this);
        screen.setTextSize(12);
        screen.setTypeface(Typeface.MONOSPACE);
        screen.setTextColor(COLOR_TEXT);
        screen.setTextIsSelectable(true);
        screen.setLineSpacing(dp(3), 1f);
        screen.setPadding(dp(12), dp(8), dp(12), dp(8));
        scroll.addView(screen, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the output area fill the space between the fixed bars.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        View div = new View(this);
        div.setBackgroundColor(0x1FFFFFFF);
        // At least one pixel, so the divider never collapses to zero height on low-density
        // screens.
        root.addView(div, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setBackgroundColor(COLOR_BAR2);
        bottom.setPadding(dp(10), dp(8), dp(10), dp(8));

        TextView pmt = new TextView(this);
        pmt.setText("\u276f");
        pmt.setTextSize(15);
        pmt.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        pmt.setTextColor(COLOR_ACCENT);
        pmt.setPadding(dp(2), 0, dp(9), 0);
        bottom.addView(pmt);

        input = new EditText(this);
        input.setSingleLine(true);
        input.setTextSize(14);
        input.setTypeface(Typeface.MONOSPACE);
        input.setTextColor(COLOR_TEXT);
        input.setHintTextColor(COLOR_DIM);
        input.setHint("输入命令，回车执行");
        input.setBackground(roundBg(0x0FFFFFFF, 12));
        input.setPadding(dp(10), dp(9), dp(10), dp(9));
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Any editor action sends the line, and returning true consumes it so the keyboard takes
        // no further action.
        input.setOnEditorActionListener((v, actionId, event) -> { sendLine(); return true; });
        bottom.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView run = chipButton("执行");
        run.setTextColor(0xFF06121F);
        run.setBackground(roundBg(COLOR_ACCENT, 12));
        // Uses its own lambda rather than onClick, so this button's label is never matched as
        // text.
        run.setOnClickListener(v -> sendLine());
        LinearLayout.LayoutParams runLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        runLp.leftMargin = dp(9);
        bottom.addView(run, runLp);
        root.addView(bottom, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * Single-quote shell quoting: each ' becomes '\'' so it's yields 'it'\''s'; null yields an
     * empty quoted string.
     */
    private String quote(String s) { if (s == null) return "''"; return "'" + s.replace("'", "'\\''") + "'"; }

    /** requestRoot=true 时用 su 启动 root shell（找不到 su 则回退）；否则以 App 权限启动 /system/bin/sh。 */
    private void startShell(boolean requestRoot) {
        // Ends the previous process first; its reader then sees end of stream, but its proc check
        // fails, so the status is not overwritten.
        destroyShell();
        File dir = new File(Workspace.workDir());
        try { if (!dir.isDirectory()) dir.mkdirs(); } catch (Throwable ig) {}
        // If the work directory can neither be found nor created, the process starts in the
        // filesystem root instead.
        if (!dir.isDirectory()) dir = new File("/");
        final String pathEnv = binPath();
        String suBin = requestRoot ? Tools.findSu() : null;
        // A root request without a su binary degrades to a normal shell and clears rootMode so the
        // button shows the true state.
        if (requestRoot && suBin == null) {
            append("[ROOT] 未检测到 su，改用普通权限\n");
            rootMode = false;
        }
        boolean asRoot = requestRoot && suBin != null;
        String exe = asRoot ? suBin : "/system/bin/sh";
        try {
            ProcessBuilder pb = new ProcessBuilder(exe);
            pb.directory(dir);
            // stderr is merged into stdout so one reader thread sees both streams in order.
            pb.redirectErrorStream(true);
            try {
                // These values go into the environment of the started binary; the export lines
                // written after start also set them from inside the shell.
                pb.environment().put("PATH", pathEnv);
                pb.environment().put("HOME", homeDir());
                pb.environment().put("TMPDIR", tmpDir());
                pb.environment().put("TERM", "dumb");
            } catch (Throwable ig) {}
            // If start fails, proc and stdin stay null after destroyShell, so writeRaw silently
            // drops later input.
            proc = pb.start();
            stdin = proc.getOutputStream();
        } catch (Throwable t) {
            append("[启动 shell 失败] " + t + "\n");
            setStatus("shell 启动失败");
            return;
        }
        updateRootBtn();
        append(asRoot
                ? "Fennono 终端 · root shell（" + suBin + "）\n"
                : "Fennono 终端 · 免 root shell（App 权限）\n");
        append("工作区：" + Workspace.root() + "\n");
        append("程序私有 bin：" + Workspace.appBinDir() + "\n");
        append("工具安装目录：" + Workspace.toolDir() + "\n");
        append("输入命令后回车执行；清屏点右上角，退出点左上角。\n\n");
        // 进入工作区并补齐常用变量
        try {
            // Written to stdin before any user input, so these setup commands run first; quote
            // protects paths with spaces or quotes.
            writeRaw("cd " + quote(Workspace.root()) + "\n");
            writeRaw("export HOME=" + quote(homeDir()) + "\n");
            writeRaw("export TMPDIR=" + quote(tmpDir()) + "\n");
            writeRaw("export PATH=" + quote(pathEnv) + "\n");
            writeRaw("alias ll='ls -l'\n");
        } catch (Throwable ig) {}
        setStatus("已连接 · " + (asRoot ? "root" : "普通权限") + " · " + dir.getAbsolutePath());

        // The thread keeps its own reference because proc may be replaced by a restart while it is
        // still reading.
        final Process p = proc;
        new Thread(() -> {
            InputStream in = p.getInputStream();
            // Output arrives in chunks of up to 4096 chars, each posted as one MSG_APPEND.
            char[] bf = new char[4096];
            try {
                // A reader decodes across reads, so a character split between two reads stays whole.
                java.io.Reader rd = new java.io.InputStreamReader(in, "UTF-8");
                int n;
                // The loop ends at end of stream (-1) or on a read error. Either way the status
                // then says the shell exited, unless a restart has replaced it.
                while ((n = rd.read(bf)) > 0) {
                    String s = new String(bf, 0, n);
                    // The chunk travels in msg.obj and is appended by handleMessage on the main
                    // thread.
                    ui.obtainMessage(MSG_APPEND, s).sendToTarget();
                }
            } catch (Throwable ig) {
            }
            ui.post(() -> { if (proc == p) setStatus("shell 已退出"); });
        }).start();
    }

    /**
     * With a tool directory T, HOME becomes T/home; otherwise the workspace root.
     */
    private String homeDir() {
        String tool = Workspace.toolDir();
        if (tool != null && tool.length() != 0) return tool + "/home";
        return Workspace.root();
    }
    /**
     * With a tool directory T, TMPDIR becomes T/tmp; otherwise the work directory.
     */
    private String tmpDir() {
        String tool = Workspace.toolDir();
        if (tool != null && tool.length() != 0) return tool + "/tmp";
        return Workspace.workDir();
    }

    /**
     * Search order is tool bin, app bin, bin, shared bin, legacy, then system dirs; the first
     * match wins. With no tool dir, app dir A, bin B, shared S and no legacy:
     * A:B:S:/system/bin:/system/xbin:/vendor/bin.
     */
    private String binPath() {
        StringBuilder sb = new StringBuilder();
        if (Workspace.toolBinDir().length() > 0) { sb.append(Workspace.toolBinDir()).append(':'); }
        if (Workspace.appBinDir().length() > 0) { sb.append(Workspace.appBinDir()).append(':'); }
        sb.append(Workspace.binDir()).append(':').append(Workspace.sharedBinDir());
        String legacy = Workspace.legacyBinDir();
        if (legacy != null && legacy.length() > 0) sb.append(':').append(legacy);
        return sb.append(":/system/bin:/system/xbin:/vendor/bin").toString();
    }

    /**
     * The field is cleared even for blank input, but only non-blank lines are echoed with a $
     * prefix and sent.
     */
    private void sendLine() {
        if (input == null) return;
        String line = input.getText().toString();
        input.setText("");
        if (line.trim().length() == 0) return;
        append("$ " + line + "\n");
        writeRaw(line + "\n");
    }

    /**
     * Each write is UTF-8 encoded and flushed at once so the shell receives the line immediately;
     * with no running shell the text is dropped.
     */
    private void writeRaw(String s) {
        OutputStream os = stdin;
        if (os == null) return;
        try { os.write(s.getBytes("UTF-8")); os.flush(); }
        catch (Throwable t) { append("[写入失败] " + t + "\n"); }
    }

    private void setStatus(String s) { if (status != null) status.setText(s); }

    /**
     * Must run on the main thread because it touches screen and scroll; all callers above call it
     * there or reach it through ui.
     */
    private void append(String s) {
        if (s == null || s.length() == 0) return;
        // shell 输出里的 \r（进度条、覆写行）直接去掉，保持 TextView 简洁
        s = s.replace("\r", "");
        buffer.append(s);
        // Trims from the front so the newest output is kept.
        if (buffer.length() > OUT_LIMIT) buffer.delete(0, buffer.length() - OUT_LIMIT);
        if (screen != null) screen.setText(buffer.toString());
        scrollToEnd();
    }

    private void scrollToEnd() {
        if (scroll == null) return;
        // Posted so the scroll happens after the new text has been laid out and the content height
        // has grown.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Dispatches on the tapped view's label: the back arrow finishes, 清屏 clears, and any label
     * starting with ROOT (including the ✓ and ✕ forms) toggles root.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        String t = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if ("‹".equals(t) || "‹ 返回".equals(t)) { finish(); return; }
        if ("清屏".equals(t)) {
            buffer.setLength(0);
            // The shared ShellLog is cleared too, and logPos moves to its new end so the next poll
            // neither replays old text nor skips new text.
            ShellLog.clear();
            logPos = ShellLog.pos();
            if (screen != null) screen.setText("");
            return;
        }
        if (t != null && t.startsWith("ROOT")) { toggleRoot(); }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_APPEND) {
            Object o = msg.obj;
            if (o instanceof String) append((String) o);
            return true;
        } else if (msg.what == MSG_AI_POLL) {
            pullAiLog();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cleared first so results posted later by the su-probe threads return without restarting
        // a shell.
        alive = false;
        // Removes pending polls and queued output chunks.
        if (ui != null) ui.removeCallbacksAndMessages(null);
        super.onDestroy();
        destroyShell();
    }

    private void destroyShell() {
        try {
            // Asks the shell to exit through stdin before destroying the process; errors from an
            // already closed stream are ignored.
            if (stdin != null) { stdin.write("exit\n".getBytes("UTF-8")); stdin.flush(); }
        } catch (Throwable ig) {}
        try { if (proc != null) proc.destroy(); } catch (Throwable ig) {}
        stdin = null;
        proc = null;
    }

    /**
     * rootMode wins over su presence, giving three states: granted, no su, and su present but not
     * granted.
     */
    private String rootStateLabel() {
        if (rootMode) return "root 已授权 · ";
        if (Tools.findSu() == null) return "无 root · ";
        return "root 可用 · ";
    }

    private String rootLabel() {
        if (rootMode) return "ROOT ✓";
        if (Tools.findSu() == null) return "ROOT ✕";
        return "ROOT";
    }

    /** 同步 ROOT 按钮的文字/配色/背景。 */
    private void updateRootBtn() {
        if (rootBtn == null) return;
        boolean suAvail = Tools.findSu() != null;
        int fg, bg;
        if (rootMode) { fg = COLOR_ROOT_OK; bg = COLOR_ROOT_OK_BG; }
        else if (suAvail) { fg = COLOR_ROOT; bg = COLOR_ROOT_WAIT_BG; }
        else { fg = COLOR_DIM; bg = COLOR_CHIP; }
        rootBtn.setText(rootLabel());
        rootBtn.setTextColor(fg);
        rootBtn.setBackground(roundBg(bg, 13));
        updateStatusDot();
    }

    private void updateStatusDot() {
        if (statusDot == null) return;
        boolean suAvail = Tools.findSu() != null;
        int color = rootMode ? COLOR_ROOT_OK : (suAvail ? COLOR_ROOT : COLOR_DIM);
        statusDot.setTextColor(color);
    }

    /** 切换 root 模式：开启时弹系统授权并（成功后）重启 shell；关闭时回普通权限并重启。 */
    private void toggleRoot() {
        if (rootMode) {
            rootMode = false;
            append("\n--- 重启 shell（普通权限）---\n");
            startShell(false);
            return;
        }
        // 想开 root：先看有没有 su
        if (Tools.findSu() == null) {
            append("[ROOT] 未检测到 su，当前设备没有 root\n");
            setStatus("未检测到 su");
            rootMode = false;
            updateRootBtn();
            return;
        }
        append("[ROOT] 正在请求授权，请在系统弹窗中允许…\n");
        setStatus("正在请求 root 授权…");
        Tools.resetRootProbe();
        new Thread(() -> {
            // Runs on a worker thread, so waiting for the user's answer does not block the UI; the
            // result is applied on the main thread.
            boolean ok = Tools.rootGranted();
            ui.post(() -> {
                // Drops the result if the activity was destroyed while the grant was pending.
                if (!alive) return;
                rootMode = ok;
                if (ok) {
                    append("[ROOT] 已获得授权，切换为 root 运行\n");
                } else {
                    append("[ROOT] 未获得授权，继续使用普通权限\n");
                }
                // The shell is restarted whether or not the grant succeeded, using the privilege
                // actually granted.
                startShell(ok);
            });
        }).start();
    }

    /** 进入终端时：探测 su，探到 su 就异步请求授权，授权成功即以 root 启动，失败回退免 root。 */
    private void autoStart() {
        // Without su the normal shell starts synchronously; with su, startShell runs only after
        // the grant attempt finishes on a worker thread.
        if (Tools.findSu() == null) {
            rootMode = false;
            updateRootBtn();
            setStatus("已连接 · 普通权限");
            startShell(false);
            return;
        }
        append("[ROOT] 检测到 su，正在请求授权…\n");
        setStatus("正在请求 root 授权…");
        new Thread(() -> {
            boolean ok = Tools.rootGranted();
            ui.post(() -> {
                // Skips starting a shell when the activity was destroyed while the grant was
                // pending.
                if (!alive) return;
                rootMode = ok;
                append(ok ? "[ROOT] 已获得授权，终端以 root 运行\n"
                          : "[ROOT] 未获得授权，改用普通权限\n");
                startShell(ok);
            });
        }).start();
    }
}
