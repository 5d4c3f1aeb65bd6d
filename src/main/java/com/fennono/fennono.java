/*
 * Runs the main chat screen: history holds the session's messages, each drawn as a Bubble, and a
 * turn sends them through ApiClient with a ChatStreamHandler while the uiOn methods apply deltas
 * and endings on the UI thread. When a finished reply contains closed sh, bash or shell blocks,
 * runTools executes their lines with Tools and starts a follow-up turn carrying the results, up to
 * a per-account round cap; afterwards, messages that have left the request window are summarized
 * into ChatStore. The same activity hosts bottom sheets for sessions, models, the menu, top-up and
 * orders, plus an update status row driven by Updater and a quota bar. Static entry points called
 * by other classes reach the live instance's UI thread through onLive. streaming, cur, stopped,
 * rounds and turnStart together hold the state of a turn, which finishTurn, toolsDone or leaveTurn
 * ends.
 */
package com.fennono;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.graphics.Typeface;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 主界面：聊天、模型、额度与菜单。静态入口在有活动界面时转到它的 UI 线程。 */
public class fennono extends Activity {
  /**
   * The same prefs file that AccountApi and ApiClient use; this screen reads logged_in,
   * user_token, quota_total, quota_used and pending_tip from it.
   */
  private static final String PREFS_NAME = "fennono_prefs";
  /**
   * Main-looper handler for the static entry points, which can be called from any thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /** The screen that is alive now, or null. */
  private static fennono live;
  /**
   * Follow-up round cap for guests, changed through setGuestThinkMax; signed-in users get 8.
   */
  private static volatile int guestThinkMax = 2;
  /**
   * Filled by applyServerModels; refreshModel reads both arrays once and stops at the shorter one.
   */
  private static volatile String[] serverIds = new String[0];
  private static volatile String[] serverTitles = new String[0];

  private static final int COLOR_PRIMARY = 0xFF4C6FFF;
  private static final int COLOR_TEXT_MAIN = 0xFF222222;
  private static final int COLOR_TEXT_SUB = 0xFF999999;
  private static final int COLOR_LINE = 0xFFEEEEEE;
  private static final int COLOR_INPUT_BG = 0xFFF5F7FA;
  private static final int COLOR_USER_BG = 0xFF4C6FFF;
  private static final int COLOR_BOT_BG = 0xFFF3F5F9;
  private static final int COLOR_THINK = 0xFF8A8F98;
  private static final int COLOR_CODE_BG = 0xFFF7F8FA;

  // 会话消息（界面与存储共用）
  private final List<ChatMessage> history = new ArrayList<>();
  /**
   * Keyed by object identity, so each ChatMessage instance maps to the views drawn for it.
   */
  private final Map<ChatMessage, Bubble> bubbles = new IdentityHashMap<>();
  /** The assistant message the running stream writes into. */
  private ChatMessage cur;
  /**
   * True from startTurn until a turn fully ends; meanwhile the send button reads 停止 (stop) and
   * message text can't be selected.
   */
  private boolean streaming = false;
  /** Set by 停止, so the ended turn runs no follow-up. */
  private volatile boolean stopped = false;

  private FrameLayout rootFrame;
  private LinearLayout listBox;
  private ScrollView listScroll;
  private EditText input;
  private TextView sendBtn;
  private TextView modelTitle;
  private QuotaBar quotaBar;
  private TextView quotaText;
  private FrameLayout sheet;
  private TextView tipLine;
  private final Handler tipHandler = new Handler(Looper.getMainLooper());
  private final Runnable tipHide = () -> { if (tipLine != null) tipLine.setVisibility(View.GONE); };

  /** Views of one message. */
  private static class Bubble {
    LinearLayout box;
    /**
     * Reasoning line, null for user bubbles; user bubbles have no tools box either.
     */
    TextView think;
    LinearLayout tools;
    LinearLayout body;
    /**
     * Parallel to cardCode: cardCode holds the lang, text and closed flag each card was built
     * from, so renderBody can reuse a card whose block is unchanged.
     */
    final List<CodeCard> cards = new ArrayList<>();
    final List<String> cardCode = new ArrayList<>();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These three inits run before anything reads the model, credentials or session, including the
    // ChatStore.load below, which needs Workspace.sessionName.
    ModelConfig.init(this);
    ApiClient.init(this);
    Workspace.init(this);
    live = this;
    // Must come before setContentView, because Window.requestFeature fails once content is set.
    enableEdgeToEdge();
    setContentView(createRoot());
    // Redraws the saved messages of the current session; addMessage both stores and draws each
    // one.
    for (ChatMessage m : ChatStore.load(Workspace.sessionName())) addMessage(m);
    refreshModel();
    refreshQuota();
    // ensure blocks on the network, so the model config loads on a background thread.
    new Thread(ModelConfig::ensure).start();
    quietUpdateCheck();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Takes live back in case another instance of this screen had replaced it.
    live = this;
    refreshQuota();
    SharedPreferences p = prefs();
    // The pending tip is removed before it is shown, so it appears only once.
    String pending = p.getString("pending_tip", "");
    if (pending != null && pending.length() > 0) {
      p.edit().remove("pending_tip").apply();
      tip(pending);
    }
    resumeUpdate();
    checkPendingOrder();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clears live only if no newer instance has taken it over.
    if (live == this) live = null;
    tipHandler.removeCallbacks(tipHide);
  }

  private SharedPreferences prefs() { return getSharedPreferences(PREFS_NAME, MODE_PRIVATE); }

  private boolean signedIn() {
    // logged_in alone is not enough; a ModelConfig guest session also counts as signed out.
    return prefs().getBoolean("logged_in", false) && !ModelConfig.isGuestSession();
  }

  // ====================== 静态入口 ======================
  /** Runs r on the UI thread of the live screen, if there is one. */
  private static void onLive(java.util.function.Consumer<fennono> r) {
    // live is read when the post runs, not when it is queued, so a screen recreated in between
    // still gets the call; a null or finishing screen drops it.
    MAIN.post(() -> { fennono a = live; if (a != null && !a.isFinishing()) r.accept(a); });
  }

  /** 登录失效：打开登录页并带上踢下线提示，关闭主界面。 */
  static void onSessionInvalid(String msg) {
    // Opens the login screen with the kick-out notice, then closes this screen.
    onLive(a -> {
      Intent i = new Intent(a, MainActivity.class);
      i.putExtra(MainActivity.EXTRA_FOCUS_LOGIN, true);
      i.putExtra(MainActivity.EXTRA_KICK, true);
      i.putExtra(MainActivity.EXTRA_NOTICE, msg);
      a.startActivity(i);
      a.finish();
    });
  }

  static void onModelsUpdated() { onLive(fennono::refreshModel); }

  static void onBanned(String reason) { onLive(a -> a.tip(reason)); }

  static void onQuotaBlocked(String msg) { onLive(a -> a.tip(msg)); }

  static void setGuestThinkMax(int n) { guestThinkMax = n; }

  static void onGuestQuotaUpdated() { onLive(fennono::refreshQuota); }

  static void applyServerModels(String[] ids, String[] titles, String[] notes) {
    // Stores the ids and titles for refreshModel, then redraws the model title.
    serverIds = ids; serverTitles = titles;
    onLive(fennono::refreshModel);
  }

  static String appVersion() {
    fennono a = live;
    try {
      if (a != null) {
        PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        return pi.versionName;
      }
    } catch (Throwable ignore) {}
    // Falls back to "1.0" when no screen is live or the package lookup throws.
    return "1.0";
  }

  // ====================== 发送 ======================
  private void onSendClick() {
    // While a turn runs, the same button stops it.
    if (streaming) { stop(); return; }
    String text = input.getText() == null ? "" : input.getText().toString().trim();
    if (text.length() == 0) { tip("请输入内容"); return; }
    input.setText("");
    // A user send resets the follow-up count and fixes where this turn's requests start: with 30
    // messages before the send, summaryStart(30) is 12, so messages 0 to 11 are left to the
    // summary.
    rounds = 0;
    turnStart = summaryStart(history.size());
    // takeImage also clears the pending image and hides its chip.
    ChatMessage user = new ChatMessage("user", text, takeImage(), null, null);
    addMessage(user);
    startTurn();
  }

  /** Adds an assistant placeholder and sends the history. */
  private void startTurn() {
    // The empty assistant placeholder is drawn at once and filled by the stream; buildMessages
    // leaves it out while it is empty.
    cur = new ChatMessage("assistant", "", null, "", null);
    addMessage(cur);
    // Reset for each turn so that a stop from an earlier turn doesn't end this one.
    stopped = false;
    setStreaming(true);
    new Thread(() -> {
      // ensure blocks, so it runs on this worker; on failure the turn ends through uiOnError with
      // ModelConfig's last error.
      if (!ModelConfig.ensure()) { uiOnError(ModelConfig.lastError()); return; }
      // A stop pressed while ensure ran ends the turn without sending a request.
      if (stopped) { uiOnDone(); return; }
      ApiClient.chat(buildMessages(), new ChatStreamHandler(this));
    }).start();
  }

  private void stop() {
    // stopped blocks any tool follow-up; cancel ends the stream, which then reports onCancelled.
    stopped = true;
    ApiClient.cancel();
  }

  /** The system message, then the history as {role, content} (the open placeholder left out). */
  private JSONArray buildMessages() {
    JSONArray arr = new JSONArray();
    try {
      arr.put(new JSONObject().put("role", "system").put("content", systemPrompt()));
      // Copied because this runs on a worker thread while the UI thread can change history.
      List<ChatMessage> h = new ArrayList<>(history);
      // Starts at turnStart; earlier messages reach the model only through the summary inside
      // systemPrompt.
      for (int i = turnStart; i < h.size(); i++) {
        ChatMessage m = h.get(i);
        // Only the current placeholder is skipped, and only while empty; earlier assistant replies
        // in a follow-up chain have content and are sent.
        if (m == cur && (m.content == null || m.content.length() == 0)) continue;
        JSONObject o = new JSONObject().put("role", m.role);
        // With an image, content takes the multi-part form: a text part followed by an image_url
        // part holding the data URL.
        if (m.image != null && m.image.length() > 0) {
          o.put("content", new JSONArray()
              .put(new JSONObject().put("type", "text").put("text", m.content))
              .put(new JSONObject().put("type", "image_url")
                  .put("image_url", new JSONObject().put("url", m.image))));
        } else {
          o.put("content", m.content == null ? "" : m.content);
        }
        arr.put(o);
        // A message that ran tools is followed by a user message carrying their output, so the
        // model sees the results right after its own reply.
        appendToolResults(arr, m);
      }
    } catch (Throwable ignore) {}
    return arr;
  }

  private String systemPrompt() {
    StringBuilder sb = new StringBuilder();
    // Tells the model to answer with sh, bash or shell blocks, one command per line, which is the
    // form runTools executes, and that rv lines run the built-in toolchain.
    sb.append("你是 Fennono，运行在用户手机上的助手。需要执行命令时，回复一个 ```sh（或 bash、shell）代码块，")
        .append("每行一条命令，应用会在工作区 ").append(Workspace.workDir()).append(" 中逐行执行并把结果发回给你。")
        .append("以 rv 开头的命令运行内置逆向工具链（rv help 查看用法）。");
    // The stored summary carries the messages before turnStart into every request.
    String summary = ChatStore.summaryOf(Workspace.sessionName());
    if (summary.length() > 0) sb.append("\n\n此前对话的摘要：\n").append(summary);
    return sb.toString();
  }

  private void setStreaming(boolean on) {
    streaming = on;
    if (sendBtn != null) {
      // 停止 (stop) on red while streaming, 发送 (send) on the primary color otherwise.
      sendBtn.setText(on ? "停止" : "发送");
      sendBtn.setBackground(rounded(on ? 0xFFE5484D : COLOR_PRIMARY, 12));
    }
  }

  private String title() {
    for (ChatMessage m : history) {
      if ("user".equals(m.role) && m.content != null && m.content.length() > 0) {
        // The session title is the first 20 characters of the first non-empty user message, or ""
        // when there is none.
        return m.content.length() > 20 ? m.content.substring(0, 20) : m.content;
      }
    }
    return "";
  }

  private void save() { ChatStore.save(Workspace.sessionName(), title(), history); }

  // ====================== 流式回调（来自流线程） ======================
  void uiOnChunk(String delta) {
    runOnUiThread(() -> {
      if (cur == null) return;
      cur.content = (cur.content == null ? "" : cur.content) + delta;
      renderBody(cur);
    });
  }

  void uiOnReasoningChunk(String delta) {
    runOnUiThread(() -> {
      if (cur == null) return;
      cur.thinking = (cur.thinking == null ? "" : cur.thinking) + delta;
      renderThink(cur);
    });
  }

  void uiOnDone() { runOnUiThread(() -> finishTurn(true)); }

  void uiOnError(String message) {
    runOnUiThread(() -> {
      tip(message);
      if (cur != null && (cur.content == null || cur.content.length() == 0)) removeMessage(cur);
      finishTurn(false);
    });
  }

  /** A turn ended: save, then tools may continue it; else the summary, then the input is free. */
  private void finishTurn(boolean ok) {
    // Returns when the turn has already ended, for example after leaveTurn reset streaming.
    if (!streaming) return;
    ChatMessage done = cur;
    // Saved before any tools run, so the reply persists even if the tools or the follow-up fail.
    save();
    // An ok reply with runnable blocks hands the turn to runTools, which keeps streaming true and
    // cur set; toolsDone takes over from there.
    if (ok && !stopped && done != null && runTools(done)) return;
    cur = null;
    // The button stays 停止 until the summary step ends; pressing it cancels the summary request,
    // and next still runs.
    summarizeThen(() -> setStreaming(false));
  }

  // ====================== 会话（侧栏） ======================
  /** P(n) when the running turn was sent: its requests start here, and the summary is brought up to date when it grows. */
  private int turnStart;

  private void showSessions() {
    LinearLayout box = sheetBox("会话");
    // Each row is {id, title, time in epoch milliseconds as text}.
    List<String[]> rows = ChatStore.loadAll();
    String current = Workspace.sessionName();
    java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
    if (rows.isEmpty()) {
      TextView e = new TextView(this);
      e.setText("暂无会话");
      e.setTextSize(13);
      e.setTextColor(COLOR_TEXT_SUB);
      e.setPadding(dp(14), dp(10), dp(14), dp(10));
      box.addView(e);
    }
    for (String[] r : rows) {
      String id = r[0], title = r[1];
      // The current session is tinted and marked 当前 (current).
      boolean on = id.equals(current);
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setPadding(dp(14), dp(10), dp(14), dp(10));
      row.setBackground(rounded(on ? 0xFFEEF2FF : Color.WHITE, 12));
      TextView t = new TextView(this);
      t.setText(title);
      t.setTextSize(15);
      t.setTextColor(on ? COLOR_PRIMARY : COLOR_TEXT_MAIN);
      t.setSingleLine(true);
      row.addView(t);
      TextView time = new TextView(this);
      time.setText(fmt.format(new java.util.Date(Long.parseLong(r[2]))) + (on ? " · 当前" : ""));
      time.setTextSize(12);
      time.setTextColor(COLOR_TEXT_SUB);
      row.addView(time);
      // A tap opens the session; a long press offers rename and delete.
      row.setOnClickListener(v -> openSession(id));
      row.setOnLongClickListener(v -> { sessionActions(id, title); return true; });
      box.addView(row);
    }
  }

  /** Makes id the current session and draws its messages again. */
  private void openSession(String id) {
    hideSheet();
    // Stops and saves a running turn in the old session before switching.
    leaveTurn();
    // history, the bubble map and the views are all cleared together, so nothing of the old
    // session stays drawn.
    Workspace.useSession(this, id);
    history.clear();
    bubbles.clear();
    listBox.removeAllViews();
    cur = null;
    for (ChatMessage m : ChatStore.load(id)) addMessage(m);
  }

  private void sessionActions(String id, String title) {
    LinearLayout box = sheetBox(title);
    menuItem(box, "重命名", () -> renameSession(id, title));
    menuItem(box, "删除", () -> deleteSession(id));
  }

  private void renameSession(String id, String title) {
    LinearLayout box = sheetBox("重命名");
    EditText name = new EditText(this);
    name.setHint("会话名称");
    name.setText(title);
    name.setSingleLine(true);
    name.setTextSize(15);
    name.setTextColor(COLOR_TEXT_MAIN);
    name.setBackground(rounded(COLOR_INPUT_BG, 12));
    name.setPadding(dp(12), dp(8), dp(12), dp(8));
    box.addView(name);
    TextView ok = barButton("确定");
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(10);
    ok.setOnClickListener(v -> {
      String s = name.getText() == null ? "" : name.getText().toString().trim();
      if (s.length() == 0) { tip("名称不能为空"); return; }
      // Renaming the current session moves its workspace and chat store to a new id made from the
      // name by ChatStore.safe; other sessions keep their id and only get a new title.
      if (id.equals(Workspace.sessionName())) {
        String nid = Workspace.renameSession(this, ChatStore.safe(s));
        ChatStore.renameSession(id, nid);
        ChatStore.setTitle(nid, s);
      } else {
        ChatStore.setTitle(id, s);
      }
      // Reopens the session list, which also closes this sheet.
      showSessions();
    });
    box.addView(ok, lp);
  }

  private void deleteSession(String id) {
    // A running turn in the session being deleted is stopped and saved first.
    if (id.equals(Workspace.sessionName())) leaveTurn();
    ChatStore.delete(id);
    Workspace.removeSessionRoot(this, id);
    // When the deleted session is current, a new empty session replaces it.
    if (id.equals(Workspace.sessionName())) newChat();
    showSessions();
  }

  /** Stops a running turn before the session changes; what was sent stays in its session. */
  private void leaveTurn() {
    if (!streaming) return;
    stop();
    save();
    cur = null;
    setStreaming(false);
  }

  private void newChat() {
    // leaveTurn saves the old session before Workspace switches to the new one.
    leaveTurn();
    Workspace.startNewSession(this);
    history.clear();
    bubbles.clear();
    listBox.removeAllViews();
    cur = null;
  }

  /** Index of the first message that a request carries; the ones before it are summed up. */
  private int summaryStart(int n) { return n <= 24 ? 0 : (n - 12) / 12 * 12; }

  /** Sums up what left the request window, then runs next. */
  private void summarizeThen(Runnable next) {
    // Nothing to summarize while the window start hasn't passed turnStart: turnStart 12 with 30
    // messages gives to 12, so next runs at once.
    int from = turnStart, to = summaryStart(history.size());
    if (to <= from) { next.run(); return; }
    // turnStart moves first, so the next request uses the new window even if this summary request
    // fails.
    turnStart = to;
    String id = Workspace.sessionName();
    // The old summary goes into the system prompt so the new summary builds on it instead of
    // replacing it.
    String old = ChatStore.summaryOf(id);
    JSONArray arr = new JSONArray();
    try {
      arr.put(new JSONObject().put("role", "system").put("content", "你负责把对话记录压缩成简短的摘要。"
          + (old.length() > 0 ? "\n\n此前的摘要：\n" + old : "")));
      // Only the messages leaving the window, from index from to to minus 1, are sent, as plain
      // text without images or tool output.
      for (int i = from; i < to; i++) {
        ChatMessage m = history.get(i);
        arr.put(new JSONObject().put("role", m.role).put("content", m.content == null ? "" : m.content));
      }
      arr.put(new JSONObject().put("role", "user")
          .put("content", "请把此前的摘要和以上消息总结成一段摘要，保留关键事实、结论和未完成的事项，只输出摘要。"));
    } catch (Throwable ignore) {}
    StringBuilder sb = new StringBuilder();
    // This chat call replaces any stream in ApiClient; it starts only after the turn's own stream
    // has ended.
    ApiClient.chat(arr, new StreamCallback() {
      public void onChunk(String delta) { sb.append(delta); }
      public void onReasoningChunk(String delta) {}
      // The summary is stored only on success; an error or cancel keeps the old summary but still
      // runs next, so the input is freed.
      public void onDone() { runOnUiThread(() -> { ChatStore.setSummary(id, sb.toString()); next.run(); }); }
      public void onError(String message) { runOnUiThread(next); }
      public void onCancelled() { runOnUiThread(next); }
    });
  }

  // ====================== 工具 ======================
  /** Follow-up requests sent since the user's last send. */
  private int rounds = 0;

  /** Runs the reply's closed sh blocks; true when the turn goes on with their results. */
  private boolean runTools(ChatMessage m) {
    // Only closed fences count, so a block that was never closed runs nothing; language names
    // compare case-insensitively, and each non-blank line is one trimmed command.
    List<String> lines = new ArrayList<>();
    for (Segment s : segments(m.content)) {
      String lang = s.lang == null ? "" : s.lang.trim().toLowerCase(java.util.Locale.ROOT);
      if (!s.isCode || !s.closed || !(lang.equals("sh") || lang.equals("bash") || lang.equals("shell"))) continue;
      for (String ln : s.text.split("\n")) if (ln.trim().length() > 0) lines.add(ln.trim());
    }
    // No commands, so finishTurn ends the turn normally.
    if (lines.isEmpty()) return false;
    // Created before the thread starts, so the UI-side adds always find a list.
    if (m.tools == null) m.tools = new ArrayList<>();
    new Thread(() -> {
      // Made before the first command, since Tools.run changes into this directory before each
      // command.
      new java.io.File(Workspace.workDir()).mkdirs();
      for (String ln : lines) {
        // A stop skips the remaining lines; a command already running continues until Tools.run
        // returns.
        if (stopped) break;
        ToolResult r = Tools.run(ln);
        ToolRecord rec = new ToolRecord(r.head, r.kind, r.ok, r.body);
        // Records are added on the UI thread, where drawTools reads the list.
        runOnUiThread(() -> { m.tools.add(rec); drawTools(m); });
      }
      // Posted after every record's post, and the handler runs posts in order, so toolsDone sees
      // all the records.
      runOnUiThread(this::toolsDone);
    }).start();
    return true;
  }

  /** The tools of a reply finished: save, then a follow-up unless stopped or at the cap. */
  private void toolsDone() {
    save();
    // Follow-up rounds are capped at 8 when signed in and at guestThinkMax (2 unless changed)
    // otherwise; the user's send reset rounds to 0.
    int max = signedIn() ? 8 : guestThinkMax;
    // startTurn adds a new placeholder, and buildMessages sends the tool output as a user message
    // after the previous reply.
    if (!stopped && rounds < max) {
      rounds++;
      startTurn();
      return;
    }
    cur = null;
    summarizeThen(() -> setStreaming(false));
  }

  private void appendToolResults(JSONArray arr, ChatMessage m) {
    if (m.tools == null || m.tools.isEmpty()) return;
    // Each record contributes its head line and body, under a fixed marker line.
    StringBuilder sb = new StringBuilder("[工具结果]\n");
    for (ToolRecord t : m.tools) sb.append(t.head).append('\n').append(t.body).append('\n');
    try {
      arr.put(new JSONObject().put("role", "user").put("content", sb.toString()));
    } catch (Throwable ignore) {}
  }

  private void openTerminal() { startActivity(new Intent(this, Terminal.class)); }

  // ====================== 附件与工作区 ======================
  private static final int REQ_ATTACH = 41;
  /** The image the next message carries, as a data URL, or null. */
  private String pendingImage;
  private TextView imageChip;

  /** Lists the apps that open files; a choice starts that app for a result. */
  private void attach() {
    android.content.pm.PackageManager pm = getPackageManager();
    List<PickerOption> opts = new ArrayList<>();
    // Lists the activities that handle ACTION_GET_CONTENT for openable files of any type.
    for (android.content.pm.ResolveInfo ri : pm.queryIntentActivities(contentIntent(Intent.ACTION_GET_CONTENT), 0)) {
      opts.add(new PickerOption(ri.activityInfo.packageName, ri.activityInfo.name,
          Intent.ACTION_GET_CONTENT, String.valueOf(ri.loadLabel(pm))));
    }
    if (opts.isEmpty()) { tip("没有可用的文件选择应用"); return; }
    LinearLayout box = sheetBox("选择文件");
    for (PickerOption o : opts) {
      // Each choice starts that app's activity by explicit class, so the system chooser is
      // skipped.
      menuItem(box, o.label, () -> startActivityForResult(contentIntent(o.action).setClassName(o.pkg, o.cls), REQ_ATTACH));
    }
  }

  private Intent contentIntent(String action) {
    return new Intent(action).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Anything other than a successful attach result carrying a URI is ignored.
    if (requestCode != REQ_ATTACH || resultCode != RESULT_OK || data == null || data.getData() == null) return;
    android.net.Uri uri = data.getData();
    String mime = getContentResolver().getType(uri);
    // Images become a pending data URL for the next message; other files are copied into the
    // workspace.
    if (mime != null && mime.startsWith("image/")) {
      readImage(uri, mime, url -> { pendingImage = url; imageChip.setVisibility(View.VISIBLE); });
    } else {
      importFile(uri);
    }
  }

  /** Reads the image and hands it on as data:<mime>;base64,... */
  private void readImage(android.net.Uri uri, String mime, OnPick cb) {
    // The whole image is read into memory and base64 encoded; NO_WRAP keeps the data URL on one
    // line.
    try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      cb.onPick("data:" + mime + ";base64,"
          + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP));
    } catch (Throwable t) {
      tip("读取图片失败");
    }
  }

  /** Copies the file into the session's in folder and names it in the input. */
  private void importFile(android.net.Uri uri) {
    String path = null;
    try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
      path = Workspace.importStream(in, displayName(uri));
    } catch (Throwable ignore) {}
    // A failure to open or copy leaves path null and shows an error tip.
    if (path == null) { tip("导入文件失败"); return; }
    String text = input.getText() == null ? "" : input.getText().toString();
    // The path is appended on its own line after any text already typed, so it goes out with the
    // next send.
    input.setText(text + (text.length() > 0 ? "\n" : "") + "[文件] " + path);
    input.setSelection(input.getText().length());
  }

  private String displayName(android.net.Uri uri) {
    try (android.database.Cursor c = getContentResolver().query(uri,
        new String[] {android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // The provider's display name is used when present, else the URI's last path segment.
      if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
    } catch (Throwable ignore) {}
    return uri.getLastPathSegment();
  }

  /** The chip above the input that shows a pending image; a tap drops it. */
  private TextView imageChip() {
    imageChip = new TextView(this);
    imageChip.setText("图片 ✕");
    imageChip.setTextSize(12);
    imageChip.setTextColor(COLOR_PRIMARY);
    imageChip.setBackground(rounded(0xFFEEF2FF, 10));
    imageChip.setPadding(dp(10), dp(5), dp(10), dp(5));
    imageChip.setVisibility(View.GONE);
    // A tap calls takeImage, which drops the pending image and hides the chip.
    imageChip.setOnClickListener(v -> takeImage());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.leftMargin = dp(12);
    lp.topMargin = dp(4);
    imageChip.setLayoutParams(lp);
    return imageChip;
  }

  /** The image data URL that the next message carries, or null. */
  private String takeImage() {
    String url = pendingImage;
    pendingImage = null;
    if (imageChip != null) imageChip.setVisibility(View.GONE);
    return url;
  }

  private void pickFolder() {
    // The picker opens at the bound folder when one is set, else at the default base.
    String bound = Workspace.customRoot();
    new FolderPicker(this, rootFrame, bound.length() > 0 ? bound : Workspace.defaultBase(), path -> {
      // Workspace decides whether the path binds a custom root or restores the default; the tip
      // says which, with the resulting root.
      Workspace.setCustomRoot(this, path);
      tip((Workspace.customBound() ? "工作区已绑定：" : "已恢复默认工作区：") + Workspace.root());
    }).show();
  }

  // ====================== 更新 ======================
  private LinearLayout updateRow;
  private TextView updateText;
  private TextView updateProgress;
  private TextView updateCancel;

  private void quietUpdateCheck() { Updater.check(this, false); }

  private void resumeUpdate() { Updater.resumePending(this); }

  /**
   * true makes the check interactive: errors and 已是最新版本 (up to date) are shown; the startup check
   * passes false and stays quiet.
   */
  private void checkUpdate() { Updater.check(this, true); }

  // Updater calls these on the UI thread: directly from download()/check() started here, else via runOnUiThread.
  void onUpdateNotice(String msg) { tip(msg); }

  void onUpdateState(int state, String msg) {
    // Failed, installed and latest end the process: the row hides and msg becomes a tip.
    if (state == Updater.ST_FAILED || state == Updater.ST_INSTALLED || state == Updater.ST_LATEST) {
      updateRow.setVisibility(View.GONE);
      tip(msg);
      return;
    }
    boolean downloading = state == Updater.ST_DOWNLOADING;
    // Progress text is cleared unless a visible row keeps downloading, so byte counts from an
    // earlier state don't remain.
    if (!downloading || updateRow.getVisibility() != View.VISIBLE) updateProgress.setText("");
    updateText.setText(msg);
    // 取消 (cancel) appears only while downloading.
    updateCancel.setVisibility(downloading ? View.VISIBLE : View.GONE);
    updateRow.setVisibility(View.VISIBLE);
  }

  void onUpdateChecked(UpdateInfo info, String err, boolean interactive) {
    // The row stays while a download is running.
    if (!Updater.busy()) updateRow.setVisibility(View.GONE);
    if (info == null) {
      if (interactive && err != null && err.length() > 0) tip(err);
      return;
    }
    // The server's integer code is compared with this app's version code, which is 0 when the
    // lookup fails, so any positive code then offers the update.
    if (info.code > appVersionCode()) showUpdate(info);
    else if (interactive) tip("已是最新版本");
  }

  void onUpdateProgress(long received, long total) {
    // received 0 with an unknown total shows "0 B"; the total is appended only when positive.
    updateProgress.setText((received > 0 ? Updater.prettyBytes(received) : "0 B")
        + (total > 0 ? " / " + Updater.prettyBytes(total) : ""));
  }

  private long appVersionCode() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
    } catch (Throwable t) {
      return 0;
    }
  }

  /** The new version's sheet: note, size, 立即更新 and (unless forced) 稍后. */
  private void showUpdate(UpdateInfo info) {
    LinearLayout box = sheetBox("发现新版本 " + info.version);
    TextView t = new TextView(this);
    String size = Updater.prettyBytes(info.size);
    // The size line appears only when prettyBytes returns text.
    t.setText((info.note == null ? "" : info.note) + (size.length() > 0 ? "\n安装包大小：" + size : ""));
    t.setTextSize(14);
    t.setTextColor(COLOR_TEXT_MAIN);
    t.setPadding(dp(14), dp(4), dp(14), dp(12));
    box.addView(t);
    LinearLayout btns = new LinearLayout(this);
    btns.setOrientation(LinearLayout.HORIZONTAL);
    // A forced update has no 稍后 (later) button, though a tap on the backdrop still hides the
    // sheet.
    if (!info.force) btns.addView(updateButton("稍后", false, this::hideSheet));
    btns.addView(updateButton("立即更新", true, () -> { hideSheet(); Updater.download(this, info); }));
    box.addView(btns);
  }

  private TextView updateButton(String text, boolean primary, Runnable r) {
    TextView b = new TextView(this);
    b.setText(text);
    b.setTextSize(15);
    b.setGravity(Gravity.CENTER);
    b.setTextColor(primary ? Color.WHITE : COLOR_PRIMARY);
    b.setBackground(rounded(primary ? COLOR_PRIMARY : 0xFFEEF2FF, 12));
    b.setPadding(0, dp(10), 0, dp(10));
    // Zero width with weight 1 splits the row equally between the buttons.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    lp.leftMargin = dp(6);
    lp.rightMargin = dp(6);
    b.setLayoutParams(lp);
    b.setOnClickListener(v -> r.run());
    return b;
  }

  /** The update status line: message, progress and 取消 while downloading; hidden when idle. */
  private View updateStatusRow() {
    updateRow = new LinearLayout(this);
    updateRow.setOrientation(LinearLayout.HORIZONTAL);
    updateRow.setGravity(Gravity.CENTER_VERTICAL);
    updateRow.setPadding(dp(16), 0, dp(16), dp(4));
    updateRow.setVisibility(View.GONE);
    updateText = new TextView(this);
    updateText.setTextSize(12);
    updateText.setTextColor(COLOR_TEXT_MAIN);
    updateText.setSingleLine(true);
    updateRow.addView(updateText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    updateProgress = new TextView(this);
    updateProgress.setTextSize(12);
    updateProgress.setTextColor(COLOR_TEXT_SUB);
    updateProgress.setPadding(dp(8), 0, dp(8), 0);
    updateRow.addView(updateProgress);
    updateCancel = new TextView(this);
    updateCancel.setText("取消");
    updateCancel.setTextSize(12);
    updateCancel.setTextColor(COLOR_PRIMARY);
    updateCancel.setPadding(dp(10), dp(4), dp(10), dp(4));
    updateCancel.setBackground(rounded(0xFFEEF2FF, 10));
    updateCancel.setOnClickListener(v -> Updater.cancel());
    updateRow.addView(updateCancel);
    return updateRow;
  }

  // ====================== 充值与订单 ======================
  private static final String PENDING_TIP = "有未支付的订单，可在 我的订单 中查看";
  private final Handler payHandler = new Handler(Looper.getMainLooper());
  /**
   * A single Runnable instance, so removeCallbacks can drop a pending poll.
   */
  private final Runnable payPoll = this::pollOrder;
  /** The 充值 sheet that polls, its state line, the way to pay and the order being waited for. */
  private FrameLayout paySheet;
  private TextView payState;
  private String payType = "alipay";
  /**
   * null means no order is being polled.
   */
  private String payOrder;

  private String userToken() { return prefs().getString("user_token", ""); }

  private void recharge() {
    // Top-up needs a signed-in account; guests go to the login screen.
    if (!signedIn()) { openLogin(); return; }
    LinearLayout box = sheetBox("充值");
    // Remembers the sheet just opened; async results compare it with sheet and are dropped if it
    // was closed or replaced.
    FrameLayout sh = sheet;
    paySheet = sh;
    payOrder = null;
    payType = "alipay";
    // Stops a poll left over from an earlier top-up sheet.
    payHandler.removeCallbacks(payPoll);
    LinearLayout ways = new LinearLayout(this);
    ways.setPadding(dp(14), 0, dp(14), dp(8));
    TextView ali = payWay(ways, "支付宝"), wx = payWay(ways, "微信");
    // Repaints both buttons so that only the chosen way is filled.
    Runnable paint = () -> {
      boolean a = "alipay".equals(payType);
      ali.setBackground(rounded(a ? COLOR_PRIMARY : 0xFFEEF2FF, 12));
      ali.setTextColor(a ? Color.WHITE : COLOR_PRIMARY);
      wx.setBackground(rounded(a ? 0xFFEEF2FF : COLOR_PRIMARY, 12));
      wx.setTextColor(a ? COLOR_PRIMARY : Color.WHITE);
    };
    ali.setOnClickListener(v -> { payType = "alipay"; paint.run(); });
    wx.setOnClickListener(v -> { payType = "wxpay"; paint.run(); });
    paint.run();
    box.addView(ways);
    payState = new TextView(this);
    payState.setTextSize(12);
    payState.setTextColor(COLOR_TEXT_SUB);
    payState.setPadding(dp(14), 0, dp(14), dp(6));
    payState.setText("正在加载…");
    box.addView(payState);
    new Thread(() -> {
      JSONObject r = PayApi.packs();
      // Packs are drawn only if this sheet is still open.
      runOnUiThread(() -> { if (sheet == sh) showPacks(box, r); });
    }).start();
  }

  private TextView payWay(LinearLayout ways, String text) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(13);
    t.setGravity(Gravity.CENTER);
    t.setPadding(dp(16), dp(7), dp(16), dp(7));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.rightMargin = dp(8);
    ways.addView(t, lp);
    return t;
  }

  private void showPacks(LinearLayout box, JSONObject r) {
    // A failed load puts the server message in the state line and shows it as a tip.
    if (!r.optBoolean("ok")) { payState.setText(r.optString("message")); tip(r.optString("message")); return; }
    JSONObject d = r.optJSONObject("data");
    if (d == null) d = new JSONObject();
    // The server timestamp goes to PayApi.syncClock before any order is created.
    PayApi.syncClock(d.optLong("ts"));
    JSONArray packs = d.optJSONArray("packs");
    payState.setText("选择套餐");
    for (int i = 0; packs != null && i < packs.length(); i++) {
      JSONObject p = packs.optJSONObject(i);
      if (p == null) continue;
      // Prices are integer fen; yuan formats them.
      int price = p.optInt("price");
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(14), dp(10), dp(14), dp(10));
      LinearLayout left = new LinearLayout(this);
      left.setOrientation(LinearLayout.VERTICAL);
      TextView t = new TextView(this);
      t.setText(p.optString("title"));
      t.setTextSize(15);
      t.setTextColor(COLOR_TEXT_MAIN);
      left.addView(t);
      TextView q = new TextView(this);
      q.setText("额度 " + p.optInt("quota"));
      q.setTextSize(12);
      q.setTextColor(COLOR_TEXT_SUB);
      left.addView(q);
      row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      TextView pr = new TextView(this);
      pr.setText(yuan(price));
      pr.setTextSize(15);
      pr.setTypeface(null, Typeface.BOLD);
      pr.setTextColor(COLOR_PRIMARY);
      row.addView(pr);
      // The tap sends this pack's price; the pay way is whatever is selected at that moment.
      row.setOnClickListener(v -> createOrder(price));
      box.addView(row);
    }
  }

  /**
   * Fen to a yuan label: 1990 gives ¥19.90 and 5 gives ¥0.05.
   */
  private static String yuan(int fen) {
    return String.format(java.util.Locale.US, "¥%d.%02d", fen / 100, fen % 100);
  }

  private void createOrder(int price) {
    FrameLayout sh = paySheet;
    // Read on the UI thread before the worker starts, so later changes of payType don't affect
    // this order.
    String type = payType, token = userToken(), device = AccountApi.deviceId(this);
    // Cancels polling of any earlier order, which this new order replaces.
    payHandler.removeCallbacks(payPoll);
    payOrder = null;
    payState.setText("正在创建订单…");
    new Thread(() -> {
      JSONObject r = PayApi.create(token, price, device, type, PayApi.KEY_ID);
      runOnUiThread(() -> {
        // The result is dropped if the sheet changed meanwhile.
        if (sheet != sh) return;
        if (!r.optBoolean("ok")) { payState.setText(r.optString("message")); tip(r.optString("message")); return; }
        JSONObject d = r.optJSONObject("data");
        if (d == null) d = new JSONObject();
        payOrder = d.optString("order_no");
        payState.setText("请在打开的页面中完成支付");
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(d.optString("pay_url"))));
        } catch (android.content.ActivityNotFoundException e) {
          tip("无法打开支付页面");
        }
        // Polling starts after 3 s even when no app could open the pay page.
        payHandler.postDelayed(payPoll, 3000);
      });
    }).start();
  }

  /** One query of the awaited order while its sheet is open; unpaid asks again in 3 s. */
  private void pollOrder() {
    FrameLayout sh = paySheet;
    String no = payOrder, token = userToken();
    // Polling stops when no order is awaited, the sheet is gone or the activity is destroyed.
    if (no == null || sheet != sh || isDestroyed()) return;
    new Thread(() -> {
      JSONObject r = PayApi.query(token, no, PayApi.KEY_ID);
      runOnUiThread(() -> {
        // A reply for an order that was replaced or already finished is ignored.
        if (sheet != sh || !no.equals(payOrder)) return;
        JSONObject d = r.optJSONObject("data");
        if (d == null) d = new JSONObject();
        String status = d.optString("status");
        // A failed query shows the message and still polls again.
        if (!r.optBoolean("ok")) {
          tip(r.optString("message"));
        } else if ("paid".equals(status)) {
          // A paid reply may carry new quota numbers; only keys present are written, then
          // refreshQuota redraws from prefs.
          SharedPreferences.Editor e = prefs().edit();
          if (d.has("quota_total")) e.putInt("quota_total", d.optInt("quota_total"));
          if (d.has("quota_used")) e.putInt("quota_used", d.optInt("quota_used"));
          e.apply();
          payOrder = null;
          payState.setText(statusText(status));
          refreshQuota();
          tip("充值成功");
          return;
        } else if ("closed".equals(status) || "cancelled".equals(status)) {
          // A closed or cancelled order ends polling without a retry.
          payOrder = null;
          payState.setText("订单" + statusText(status));
          tip("订单" + statusText(status));
          return;
        } else {
          // Any other status, unpaid included, polls again in 3 s.
          payState.setText("未支付，等待支付…");
        }
        payHandler.postDelayed(payPoll, 3000);
      });
    }).start();
  }

  private static String statusText(String s) {
    switch (s) {
      case "unpaid": return "待支付";
      case "paid": return "已支付";
      case "closed": return "已关闭";
      case "cancelled": return "已取消";
      // Unknown statuses are shown as received.
      default: return s;
    }
  }

  private void showOrders() {
    if (!signedIn()) { openLogin(); return; }
    LinearLayout box = sheetBox("我的订单");
    // sheet is the one sheetBox just created; loadOrders uses it to tell whether its result is
    // still wanted.
    loadOrders(box, sheet);
  }

  private void loadOrders(LinearLayout box, FrameLayout sh) {
    String token = userToken();
    // Clears the box and shows a loading note, so a reload after a cancel redraws from scratch.
    box.removeAllViews();
    box.addView(orderNote("正在加载…"));
    new Thread(() -> {
      // Fetches up to 20 orders.
      JSONObject r = PayApi.orders(token, 20, PayApi.KEY_ID);
      runOnUiThread(() -> {
        if (sheet != sh) return;
        box.removeAllViews();
        if (!r.optBoolean("ok")) { box.addView(orderNote(r.optString("message"))); tip(r.optString("message")); return; }
        JSONObject d = r.optJSONObject("data");
        JSONArray list = d == null ? null : d.optJSONArray("orders");
        if (list == null || list.length() == 0) { box.addView(orderNote("暂无订单")); return; }
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
        for (int i = 0; i < list.length(); i++) {
          JSONObject o = list.optJSONObject(i);
          if (o == null) continue;
          LinearLayout row = new LinearLayout(this);
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.setPadding(dp(14), dp(10), dp(14), dp(10));
          LinearLayout left = new LinearLayout(this);
          left.setOrientation(LinearLayout.VERTICAL);
          TextView t = new TextView(this);
          t.setText(o.optString("title") + "  " + yuan(o.optInt("price")));
          t.setTextSize(15);
          t.setTextColor(COLOR_TEXT_MAIN);
          left.addView(t);
          // created_at is in seconds, so it is multiplied by 1000 for Date.
          TextView s = new TextView(this);
          s.setText(statusText(o.optString("status")) + " · "
              + fmt.format(new java.util.Date(o.optLong("created_at") * 1000L)));
          s.setTextSize(12);
          s.setTextColor(COLOR_TEXT_SUB);
          left.addView(s);
          row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          // Only unpaid orders get a 取消 (cancel) button.
          if ("unpaid".equals(o.optString("status"))) {
            TextView c = barButton("取消");
            String no = o.optString("order_no"), kind = o.optString("kind");
            c.setOnClickListener(v -> {
              // Disabled at once, so a second tap can't send a second cancel.
              c.setEnabled(false);
              new Thread(() -> {
                JSONObject cr = PayApi.cancel(token, no, kind, PayApi.KEY_ID);
                runOnUiThread(() -> {
                  tip(cr.optString("message"));
                  // After a cancel the list reloads if this sheet is still open.
                  if (sheet == sh) loadOrders(box, sh);
                });
              }).start();
            });
            row.addView(c);
          }
          box.addView(row);
        }
      });
    }).start();
  }

  private TextView orderNote(String text) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(13);
    t.setTextColor(COLOR_TEXT_SUB);
    t.setPadding(dp(14), dp(10), dp(14), dp(10));
    return t;
  }

  private void checkPendingOrder() {
    // Guests have no orders to check.
    if (!signedIn()) return;
    String token = userToken();
    new Thread(() -> {
      JSONObject r = PayApi.pending(token, PayApi.KEY_ID);
      JSONObject d = r.optJSONObject("data");
      // No data or no order object means nothing is pending, and nothing is shown.
      if (d == null || d.optJSONObject("order") == null) return;
      runOnUiThread(() -> {
        // Skipped when the top-up sheet is already polling an order.
        if (isDestroyed() || (payOrder != null && sheet == paySheet)) return;
        tip(PENDING_TIP);
        // The click opens 我的订单 (my orders) only while the line still shows this tip; later tips
        // reuse the same line and handler.
        tipLine.setOnClickListener(v -> {
          if (PENDING_TIP.contentEquals(tipLine.getText())) { tip(""); showOrders(); }
        });
      });
    }).start();
  }

  // ====================== 消息绘制 ======================
  private void addMessage(ChatMessage m) {
    history.add(m);
    drawMessage(m);
  }

  private void removeMessage(ChatMessage m) {
    // ChatMessage has no equals of its own, so remove matches this exact object, like the bubble
    // map.
    history.remove(m);
    Bubble b = bubbles.remove(m);
    if (b != null) listBox.removeView(b.box);
  }

  /** Draws a message at the end of the list. */
  private void drawMessage(ChatMessage m) {
    Bubble b = new Bubble();
    boolean user = "user".equals(m.role);
    b.box = new LinearLayout(this);
    b.box.setOrientation(LinearLayout.VERTICAL);
    b.box.setPadding(dp(12), dp(10), dp(12), dp(10));
    b.box.setBackground(rounded(user ? COLOR_USER_BG : COLOR_BOT_BG, 16));
    if (!user) {
      b.think = new TextView(this);
      b.think.setTextSize(12);
      b.think.setTextColor(COLOR_THINK);
      b.think.setVisibility(View.GONE);
      // A tap toggles the reasoning line between 2 lines and no limit.
      b.think.setOnClickListener(v -> {
        boolean folded = b.think.getMaxLines() == 2;
        b.think.setMaxLines(folded ? Integer.MAX_VALUE : 2);
      });
      b.box.addView(b.think);
      b.tools = new LinearLayout(this);
      b.tools.setOrientation(LinearLayout.VERTICAL);
      b.box.addView(b.tools);
    }
    b.body = new LinearLayout(this);
    b.body.setOrientation(LinearLayout.VERTICAL);
    b.box.addView(b.body);
    // A user image becomes a fixed 图片 marker as the body's first child, which renderBody keeps.
    if (user && m.image != null && m.image.length() > 0) {
      TextView img = new TextView(this);
      img.setText("[图片]");
      img.setTextColor(Color.WHITE);
      b.body.addView(img);
    }
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        user ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // User bubbles wrap, sit at the end and keep a 48 dp start gap; assistant bubbles fill the
    // width.
    lp.gravity = user ? Gravity.END : Gravity.START;
    lp.topMargin = dp(10);
    if (user) lp.leftMargin = dp(48);
    listBox.addView(b.box, lp);
    // Registered before the render calls, which look the bubble up by message.
    bubbles.put(m, b);
    renderThink(m);
    renderBody(m);
    drawTools(m);
  }

  private void renderThink(ChatMessage m) {
    Bubble b = bubbles.get(m);
    // User bubbles have no think view.
    if (b == null || b.think == null) return;
    boolean has = m.thinking != null && m.thinking.length() > 0;
    b.think.setVisibility(has ? View.VISIBLE : View.GONE);
    if (has) b.think.setText("思考：" + m.thinking);
  }

  /** Draws the tool records under an assistant message. */
  private void drawTools(ChatMessage m) {
    Bubble b = bubbles.get(m);
    if (b == null || b.tools == null) return;
    // Rebuilt from scratch on each call, so the views always match m.tools.
    b.tools.removeAllViews();
    if (m.tools == null) return;
    for (ToolRecord t : m.tools) {
      LinearLayout item = new LinearLayout(this);
      item.setOrientation(LinearLayout.VERTICAL);
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(8), dp(5), dp(8), dp(5));
      row.setBackground(rounded(Color.WHITE, 8));
      TextView mark = new TextView(this);
      mark.setText(t.ok ? "✓" : "✗");
      mark.setTextSize(13);
      mark.setTextColor(t.ok ? 0xFF2E9E5B : 0xFFE5484D);
      mark.setPadding(0, 0, dp(6), 0);
      row.addView(mark);
      TextView head = new TextView(this);
      head.setText(t.head);
      head.setTextSize(13);
      head.setTypeface(Typeface.MONOSPACE);
      head.setTextColor(COLOR_TEXT_MAIN);
      head.setSingleLine(true);
      head.setEllipsize(android.text.TextUtils.TruncateAt.END);
      row.addView(head, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      TextView kind = new TextView(this);
      kind.setText(t.kind);
      kind.setTextSize(11);
      kind.setTextColor(COLOR_TEXT_SUB);
      kind.setPadding(dp(6), 0, 0, 0);
      row.addView(kind);
      item.addView(row);
      TextView body = new TextView(this);
      body.setText(t.body);
      body.setTextSize(12);
      body.setTypeface(Typeface.MONOSPACE);
      body.setTextColor(0xFF333333);
      body.setTextIsSelectable(true);
      body.setBackground(rounded(COLOR_CODE_BG, 8));
      body.setPadding(dp(10), dp(6), dp(10), dp(6));
      body.setVisibility(View.GONE);
      item.addView(body);
      // Output starts hidden; tapping the row toggles it.
      row.setOnClickListener(v -> body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.topMargin = dp(4);
      b.tools.addView(item, lp);
    }
  }

  /** Redraws a message's text: markdown through Md, each fenced block as a code card. */
  private void renderBody(ChatMessage m) {
    Bubble b = bubbles.get(m);
    if (b == null) return;
    boolean user = "user".equals(m.role);
    // Every child after the image marker is removed and rebuilt on each delta.
    int keep = user && m.image != null && m.image.length() > 0 ? 1 : 0;
    while (b.body.getChildCount() > keep) b.body.removeViewAt(keep);
    List<Segment> segs = segments(m.content);
    int card = 0;
    for (Segment s : segs) {
      if (!s.isCode) {
        if (s.text.trim().length() == 0) continue;
        TextView t = new TextView(this);
        t.setTextSize(15);
        t.setTextColor(user ? Color.WHITE : COLOR_TEXT_MAIN);
        // User text is shown raw; assistant text goes through Md.render.
        t.setText(user ? s.text : Md.render(s.text));
        // Selection is off while a stream runs and on once it ends.
        t.setTextIsSelectable(!streaming);
        b.body.addView(t);
        continue;
      }
      CodeCard c;
      // A card is reused when the block at the same position has the same lang, text and closed
      // flag; while streaming only the growing last block is rebuilt, so earlier cards keep their
      // preview state.
      String key = s.lang + "\n" + s.text + "\n" + s.closed;
      if (card < b.cards.size() && key.equals(b.cardCode.get(card))) {
        c = b.cards.get(card);
      } else {
        c = codeCard(s);
        if (card < b.cards.size()) { b.cards.set(card, c); b.cardCode.set(card, key); }
        else { b.cards.add(c); b.cardCode.add(key); }
      }
      card++;
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.topMargin = dp(6);
      lp.bottomMargin = dp(6);
      b.body.addView(c.card, lp);
    }
    // Posted so the scroll happens after layout, when the new height is known.
    listScroll.post(() -> listScroll.fullScroll(View.FOCUS_DOWN));
  }

  /** Splits markdown into text and fenced code; a fence still open is a Segment with closed false. */
  static List<Segment> segments(String raw) {
    List<Segment> out = new ArrayList<>();
    if (raw == null) return out;
    Segment s = null;
    StringBuilder sb = new StringBuilder();
    // fresh separates no line yet from one empty line: "a\n\n```" yields the text "a\n", keeping
    // the empty line.
    boolean fresh = true;   // no line in sb yet
    // The -1 limit keeps trailing empty strings, so a final newline shows up as an empty last
    // line.
    for (String ln : raw.split("\n", -1)) {
      String t = ln.trim();
      // A fence opens only outside a block; it may be indented and may carry a language after the
      // backticks.
      if (s == null && t.startsWith("```")) {
        if (!fresh) out.add(text(sb));
        s = new Segment();
        s.isCode = true;
        s.lang = t.substring(3).trim();
        sb.setLength(0);
        fresh = true;
      } else if (s != null && t.equals("```")) {
        // Inside a block only a bare ``` line closes it; a line such as "```sh" stays part of the
        // code.
        s.text = sb.toString();
        s.closed = true;
        out.add(s);
        s = null;
        sb.setLength(0);
        fresh = true;
      } else {
        if (!fresh) sb.append('\n');
        sb.append(ln);
        fresh = false;
      }
    }
    // A block still open at the end becomes a code segment with closed false: "x\n```sh\nls" gives
    // text "x", then open code "ls" with lang sh.
    if (s != null) { s.text = sb.toString(); out.add(s); }
    else if (!fresh) out.add(text(sb));
    return out;
  }

  private static Segment text(StringBuilder sb) {
    Segment t = new Segment();
    t.text = sb.toString();
    sb.setLength(0);
    return t;
  }

  // ====================== 代码卡片 ======================
  private CodeCard codeCard(Segment s) {
    CodeCard c = new CodeCard();
    String lang = s.lang == null ? "" : s.lang.toLowerCase(java.util.Locale.ROOT);
    String code = s.text;
    // html, htm and svg can be previewed, but only once the block is closed.
    c.previewable = lang.equals("html") || lang.equals("htm") || lang.equals("svg");
    c.canPreview = c.previewable && s.closed;
    c.card = new LinearLayout(this);
    c.card.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable bg = rounded(COLOR_CODE_BG, 12);
    bg.setStroke(dp(1), COLOR_LINE);
    c.card.setBackground(bg);

    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(10), dp(6), dp(6), dp(6));
    TextView langTv = new TextView(this);
    langTv.setText(lang.length() == 0 ? "code" : lang);
    langTv.setTextSize(12);
    langTv.setTextColor(COLOR_TEXT_SUB);
    header.addView(langTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    c.codeIcon = headerIcon(header, R.drawable.c2, "代码");
    c.previewIcon = headerIcon(header, R.drawable.c3, "预览");
    c.expandIcon = headerIcon(header, R.drawable.c1, "全屏");
    c.card.addView(header);

    c.codeVScroll = new ScrollView(this);
    HorizontalScrollView h = new HorizontalScrollView(this);
    c.codeTv = new TextView(this);
    c.codeTv.setText(code);
    c.codeTv.setTextSize(13);
    c.codeTv.setTypeface(Typeface.MONOSPACE);
    c.codeTv.setTextColor(0xFF333333);
    c.codeTv.setPadding(dp(12), dp(4), dp(12), dp(10));
    h.addView(c.codeTv);
    c.codeVScroll.addView(h);
    c.card.addView(c.codeVScroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // The icon's wrapper row is hidden along with it, since its label would otherwise remain.
    c.previewIcon.setVisibility(c.canPreview ? View.VISIBLE : View.GONE);
    ((View) c.previewIcon.getParent()).setVisibility(c.canPreview ? View.VISIBLE : View.GONE);
    c.codeIcon.setOnClickListener(v -> showCode(c, true));
    c.previewIcon.setOnClickListener(v -> { if (c.canPreview) showCode(c, false); });
    // Full screen opens in code mode unless the inline preview is showing.
    c.expandIcon.setOnClickListener(v ->
        view.start(this, code, c.webView == null || c.webView.getVisibility() != View.VISIBLE, c.previewable));
    return c;
  }

  /** Shows the code, or the inline preview (made on first use). */
  private void showCode(CodeCard c, boolean code) {
    // The WebView is built on the first preview and kept; later taps only switch visibility.
    if (!code && c.webView == null) {
      c.webView = new WebView(this);
      c.webView.getSettings().setJavaScriptEnabled(true);
      c.webView.setWebViewClient(new PreviewWebViewClient() {
        @Override
        public void onPageFinished(WebView v, String url) {
          super.onPageFinished(v, url);
          c.ready = true;
        }
      });
      c.webView.setWebChromeClient(new PreviewChromeClient());
      c.card.addView(c.webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(320)));
      // Loads the card's code with view's base URL after view.injectViewport processes it.
      c.webView.loadDataWithBaseURL(view.BASE_URL, view.injectViewport(c.codeTv.getText().toString()),
          "text/html", "UTF-8", null);
    }
    c.codeVScroll.setVisibility(code ? View.VISIBLE : View.GONE);
    if (c.webView != null) c.webView.setVisibility(code ? View.GONE : View.VISIBLE);
  }

  /** An icon with its word beside it, added to the card header. */
  private ImageView headerIcon(LinearLayout header, int res, String word) {
    LinearLayout item = new LinearLayout(this);
    item.setOrientation(LinearLayout.HORIZONTAL);
    item.setGravity(Gravity.CENTER_VERTICAL);
    item.setPadding(dp(6), dp(2), dp(6), dp(2));
    ImageView iv = new ImageView(this);
    iv.setImageResource(res);
    iv.setContentDescription(word);
    item.addView(iv, new LinearLayout.LayoutParams(dp(16), dp(16)));
    TextView t = new TextView(this);
    t.setText(word);
    t.setTextSize(12);
    t.setTextColor(COLOR_TEXT_SUB);
    t.setPadding(dp(3), 0, 0, 0);
    item.addView(t);
    // A tap on the label or padding acts like a tap on the icon.
    item.setOnClickListener(v -> iv.performClick());
    header.addView(item);
    return iv;
  }

  // ====================== 模型 ======================
  private void refreshModel() {
    if (modelTitle == null) return;
    String id = ApiClient.model();
    String shown = id.length() == 0 ? "选择模型" : id;
    String[] ids = serverIds, titles = serverTitles;
    // A server title replaces the id when their positions match; the loop stops at the shorter
    // array.
    for (int i = 0; i < ids.length && i < titles.length; i++) if (ids[i].equals(id)) shown = titles[i];
    modelTitle.setText(shown + " ▾");
  }

  private void onModelClick() {
    // With models already known the list opens at once; otherwise they load on a worker first.
    if (ModelConfig.modelIds().length > 0) { showModels(); return; }
    tip("正在加载模型…");
    new Thread(() -> {
      boolean ok = ModelConfig.ensure();
      runOnUiThread(() -> {
        // tip("") hides the loading tip.
        if (ok && ModelConfig.modelIds().length > 0) { tip(""); refreshModel(); showModels(); }
        else tip(ModelConfig.lastError());
      });
    }).start();
  }

  private void showModels() {
    LinearLayout box = sheetBox("选择模型");
    String[] ids = ModelConfig.modelIds(), titles = ModelConfig.modelTitles(), notes = ModelConfig.modelNotes();
    String current = ApiClient.model();
    for (int i = 0; i < ids.length; i++) {
      String id = ids[i];
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setPadding(dp(14), dp(10), dp(14), dp(10));
      row.setBackground(rounded(id.equals(current) ? 0xFFEEF2FF : Color.WHITE, 12));
      LinearLayout line = new LinearLayout(this);
      line.setGravity(Gravity.CENTER_VERTICAL);
      TextView t = new TextView(this);
      // A missing title falls back to the id.
      t.setText(i < titles.length ? titles[i] : id);
      t.setTextSize(15);
      t.setTextColor(COLOR_TEXT_MAIN);
      line.addView(t);
      String tag = ModelConfig.modelTag(id);
      if (tag.length() > 0) {
        TextView tg = new TextView(this);
        tg.setText(tag);
        tg.setTextSize(11);
        tg.setTextColor(ModelConfig.modelTagTextColor(id));
        tg.setBackground(rounded(ModelConfig.modelTagBgColor(id), 8));
        tg.setPadding(dp(6), dp(1), dp(6), dp(1));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tl.leftMargin = dp(8);
        line.addView(tg, tl);
      }
      row.addView(line);
      if (i < notes.length && notes[i] != null && notes[i].length() > 0) {
        TextView n = new TextView(this);
        n.setText(notes[i]);
        n.setTextSize(12);
        n.setTextColor(COLOR_TEXT_SUB);
        row.addView(n);
      }
      row.setOnClickListener(v -> {
        // The choice is saved through ApiClient, then ModelConfig applies the current model.
        ApiClient.setModel(id);
        ModelConfig.applyCurrent();
        refreshModel();
        hideSheet();
      });
      box.addView(row);
    }
  }

  // ====================== 额度 ======================
  private void refreshQuota() {
    if (quotaBar == null) return;
    int left, total;
    if (signedIn()) {
      // Signed in: left is total minus used from prefs, so 100 and 30 show 70 / 100.
      total = prefs().getInt("quota_total", 0);
      left = total - prefs().getInt("quota_used", 0);
    } else {
      // Guests show the guest quota as both values; a negative value shows the loading text.
      left = total = ModelConfig.guestQuota();
    }
    quotaBar.setValues(left, total);
    // left is floored at 0 only in the text; the bar gets the raw value.
    quotaText.setText(total < 0 ? "游客额度加载中"
        : (signedIn() ? "剩余额度 " : "游客额度 ") + Math.max(left, 0) + " / " + total);
  }

  // ====================== 菜单 ======================
  private void showMenu() {
    LinearLayout box = sheetBox("菜单");
    if (signedIn()) menuItem(box, "退出登录", this::logout);
    else menuItem(box, "登录", this::openLogin);
    menuItem(box, "终端", this::openTerminal);
    menuItem(box, "工作区文件夹", this::pickFolder);
    menuItem(box, "检查更新", this::checkUpdate);
    menuItem(box, "充值", this::recharge);
    menuItem(box, "我的订单", this::showOrders);
  }

  private void menuItem(LinearLayout box, String text, Runnable r) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(15);
    t.setTextColor(COLOR_TEXT_MAIN);
    t.setPadding(dp(14), dp(12), dp(14), dp(12));
    // Every item hides the sheet first, so actions that open a new sheet replace it.
    t.setOnClickListener(v -> { hideSheet(); r.run(); });
    box.addView(t);
  }

  private void openLogin() {
    startActivity(new Intent(this, MainActivity.class).putExtra(MainActivity.EXTRA_FOCUS_LOGIN, true));
  }

  private void logout() {
    // Logout clears the ModelConfig session and the flag, redraws the quota as a guest, and
    // reloads the config in the background.
    ModelConfig.clearSession();
    prefs().edit().putBoolean("logged_in", false).apply();
    refreshQuota();
    new Thread(ModelConfig::ensure).start();
    tip("已退出登录");
  }

  // ====================== 弹层 ======================
  /** Opens a bottom sheet with a title and returns the box its rows go into. */
  private LinearLayout sheetBox(String title) {
    // Only one sheet exists at a time; opening one closes the last, which makes the old sheet's
    // sheet == sh checks fail.
    hideSheet();
    sheet = new FrameLayout(this);
    sheet.setBackgroundColor(0x80000000);
    // The dim backdrop closes the sheet on tap; the panel is clickable so taps inside it don't
    // reach the backdrop.
    sheet.setClickable(true);
    sheet.setOnClickListener(v -> hideSheet());
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setBackground(rounded(Color.WHITE, 20));
    panel.setPadding(dp(12), dp(14), dp(12), dp(20));
    panel.setClickable(true);
    TextView t = new TextView(this);
    t.setText(title);
    t.setTextSize(16);
    t.setTypeface(null, Typeface.BOLD);
    t.setTextColor(COLOR_TEXT_MAIN);
    t.setPadding(dp(14), 0, 0, dp(8));
    panel.addView(t);
    ScrollView sv = new ScrollView(this);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    sv.addView(box);
    panel.addView(sv);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.BOTTOM;
    sheet.addView(panel, lp);
    rootFrame.addView(sheet, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return box;
  }

  private void hideSheet() {
    if (sheet != null) rootFrame.removeView(sheet);
    sheet = null;
  }

  @Override
  public void onBackPressed() {
    // Back closes an open sheet before leaving the screen.
    if (sheet != null) { hideSheet(); return; }
    super.onBackPressed();
  }

  // ====================== 页面 ======================
  private View createRoot() {
    rootFrame = new FrameLayout(this);
    rootFrame.setBackgroundColor(Color.WHITE);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    rootFrame.addView(root, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // 顶栏：会话 · 模型 · 新对话 · 菜单
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(8), dp(6), dp(8), dp(6));
    TextView sessions = barButton("会话");
    sessions.setOnClickListener(v -> showSessions());
    bar.addView(sessions);
    modelTitle = new TextView(this);
    modelTitle.setTextSize(16);
    modelTitle.setTypeface(null, Typeface.BOLD);
    modelTitle.setTextColor(COLOR_TEXT_MAIN);
    modelTitle.setGravity(Gravity.CENTER);
    modelTitle.setSingleLine(true);
    modelTitle.setOnClickListener(v -> onModelClick());
    bar.addView(modelTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView newBtn = barButton("新对话");
    newBtn.setOnClickListener(v -> newChat());
    bar.addView(newBtn);
    TextView menu = barButton("菜单");
    menu.setOnClickListener(v -> showMenu());
    bar.addView(menu);
    root.addView(bar);

    // 额度行
    LinearLayout quota = new LinearLayout(this);
    quota.setOrientation(LinearLayout.HORIZONTAL);
    quota.setGravity(Gravity.CENTER_VERTICAL);
    quota.setPadding(dp(16), dp(2), dp(16), dp(6));
    quotaBar = new QuotaBar(this);
    // Zero width with weight 1 lets the bar take the width the text leaves.
    quota.addView(quotaBar, new LinearLayout.LayoutParams(0, dp(8), 1));
    quotaText = new TextView(this);
    quotaText.setTextSize(12);
    quotaText.setTextColor(COLOR_TEXT_SUB);
    quotaText.setPadding(dp(10), 0, 0, 0);
    quota.addView(quotaText);
    root.addView(quota);
    root.addView(updateStatusRow());

    tipLine = new TextView(this);
    tipLine.setTextSize(12);
    tipLine.setGravity(Gravity.CENTER);
    tipLine.setTextColor(Color.WHITE);
    tipLine.setBackground(rounded(0xFF32363D, 12));
    tipLine.setPadding(dp(14), dp(9), dp(14), dp(9));
    tipLine.setVisibility(View.GONE);
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tlp.leftMargin = dp(20);
    tlp.rightMargin = dp(20);
    tlp.topMargin = dp(4);
    root.addView(tipLine, tlp);

    // 消息列表
    listScroll = new ScrollView(this);
    listBox = new LinearLayout(this);
    listBox.setOrientation(LinearLayout.VERTICAL);
    listBox.setPadding(dp(12), 0, dp(12), dp(12));
    listScroll.addView(listBox);
    root.addView(listScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    // 输入行：附件 · 输入 · 发送/停止
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(10), dp(6), dp(10), dp(8));
    TextView attachBtn = barButton("附件");
    attachBtn.setOnClickListener(v -> attach());
    row.addView(attachBtn);
    input = new EditText(this);
    input.setHint("输入消息");
    input.setTextSize(15);
    input.setTextColor(COLOR_TEXT_MAIN);
    input.setHintTextColor(0xFFBBBBBB);
    input.setBackground(rounded(COLOR_INPUT_BG, 12));
    input.setPadding(dp(12), dp(8), dp(12), dp(8));
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    input.setMaxLines(5);
    LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    ilp.leftMargin = dp(6);
    ilp.rightMargin = dp(6);
    row.addView(input, ilp);
    sendBtn = new TextView(this);
    sendBtn.setTextSize(14);
    sendBtn.setTextColor(Color.WHITE);
    sendBtn.setGravity(Gravity.CENTER);
    sendBtn.setPadding(dp(16), dp(9), dp(16), dp(9));
    sendBtn.setOnClickListener(v -> onSendClick());
    row.addView(sendBtn);
    // Sets the send button's first label and color.
    setStreaming(false);
    root.addView(imageChip());
    root.addView(row);

    root.setOnApplyWindowInsetsListener((v, insets) -> {
      int top; int bottom; int left; int right;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The window draws edge to edge, so the root pads itself by the system bars and cutout; on
        // Android 11 and later the bottom also covers the keyboard, keeping the input row above
        // it.
        Insets sb = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        top = sb.top; bottom = Math.max(sb.bottom, ime.bottom); left = sb.left; right = sb.right;
      } else {
        top = insets.getSystemWindowInsetTop(); bottom = insets.getSystemWindowInsetBottom();
        left = insets.getSystemWindowInsetLeft(); right = insets.getSystemWindowInsetRight();
      }
      v.setPadding(left, top, right, bottom);
      return insets;
    });
    // Requests an insets pass so the padding applies right away.
    root.requestApplyInsets();
    return rootFrame;
  }

  private TextView barButton(String s) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(13);
    t.setTextColor(COLOR_PRIMARY);
    t.setGravity(Gravity.CENTER);
    t.setPadding(dp(10), dp(8), dp(10), dp(8));
    t.setBackground(rounded(0xFFEEF2FF, 12));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    t.setLayoutParams(lp);
    return t;
  }

  /** 页面提示：短文本，4s 后自动隐藏 */
  void tip(String msg) {
    if (msg == null) msg = "";
    if (tipLine != null) {
      tipLine.setText(msg);
      tipLine.setVisibility(msg.length() == 0 ? View.GONE : View.VISIBLE);
    }
    // An empty message hides the line and cancels the auto-hide; any other message hides after 4
    // s, and each new tip restarts that timer.
    tipHandler.removeCallbacks(tipHide);
    if (msg.length() > 0) tipHandler.postDelayed(tipHide, 4000);
  }

  // ====================== 沉浸式 / 边到边 ======================
  private void enableEdgeToEdge() {
    Window w = getWindow();
    w.requestFeature(Window.FEATURE_NO_TITLE);
    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    w.setStatusBarColor(Color.TRANSPARENT);
    w.setNavigationBarColor(Color.TRANSPARENT);
    View decor = w.getDecorView();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // On Android 11 and later the window stops fitting the system bars, and the light appearance
      // gives dark bar icons.
      w.setDecorFitsSystemWindows(false);
      WindowInsetsController c = w.getInsetsController();
      int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
      if (c != null) c.setSystemBarsAppearance(light, light);
    } else {
      // Older versions get the same layout from system UI flags; only the status bar gets dark
      // icons there.
      decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
  }

  private GradientDrawable rounded(int c, float r) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(c);
    g.setCornerRadius(dp(r));
    return g;
  }

  private int dp(float v) {
    // dp to pixels, rounded: 12 dp at density 2.75 is 33 px.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }
}
