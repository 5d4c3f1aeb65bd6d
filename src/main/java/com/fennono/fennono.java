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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 主界面：聊天、模型、额度与菜单。静态入口在有活动界面时转到它的 UI 线程。 */
public class fennono extends Activity {
  private static final String PREFS_NAME = "fennono_prefs";
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /** The screen that is alive now, or null. */
  private static fennono live;
  private static volatile int guestThinkMax = 2;
  private static volatile String[] serverIds = new String[0];
  private static volatile String[] serverTitles = new String[0];
  private static volatile String[] serverNotes = new String[0];

  private static final int COLOR_PRIMARY = 0xFF4C6FFF;
  private static final int COLOR_TEXT_MAIN = 0xFF222222;
  private static final int COLOR_TEXT_SUB = 0xFF999999;

  private TextView tipLine;
  private final Handler tipHandler = new Handler(Looper.getMainLooper());
  private final Runnable tipHide = () -> { if (tipLine != null) tipLine.setVisibility(View.GONE); };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ModelConfig.init(this);
    ApiClient.init(this);
    Workspace.init(this);
    live = this;
    enableEdgeToEdge();
    setContentView(createRoot());
  }

  @Override
  protected void onResume() {
    super.onResume();
    live = this;
    SharedPreferences p = prefs();
    String pending = p.getString("pending_tip", "");
    if (pending != null && pending.length() > 0) {
      p.edit().remove("pending_tip").apply();
      tip(pending);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (live == this) live = null;
    tipHandler.removeCallbacks(tipHide);
  }

  private SharedPreferences prefs() { return getSharedPreferences(PREFS_NAME, MODE_PRIVATE); }

  // ====================== 静态入口 ======================
  /** Runs r on the UI thread of the live screen, if there is one. */
  private static void onLive(java.util.function.Consumer<fennono> r) {
    MAIN.post(() -> { fennono a = live; if (a != null && !a.isFinishing()) r.accept(a); });
  }

  /** 登录失效：打开登录页并带上踢下线提示，关闭主界面。 */
  static void onSessionInvalid(String msg) {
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
    serverIds = ids; serverTitles = titles; serverNotes = notes;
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
    return "1.0";
  }

  // ====================== 流式回调（来自流线程） ======================
  void uiOnChunk(String delta) { runOnUiThread(() -> {}); }

  void uiOnReasoningChunk(String delta) { runOnUiThread(() -> {}); }

  void uiOnDone() { runOnUiThread(() -> {}); }

  void uiOnError(String message) { runOnUiThread(() -> tip(message)); }

  // ====================== 更新回调 ======================
  void onUpdateNotice(String msg) { tip(msg); }

  void onUpdateState(int state, String msg) { tip(msg); }

  void onUpdateChecked(UpdateInfo info, String err, boolean interactive) {
    if (interactive && err != null && err.length() > 0) tip(err);
  }

  void onUpdateProgress(long received, long total) {}

  private void refreshModel() {}

  private void refreshQuota() {}

  // ====================== 页面 ======================
  private View createRoot() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);

    TextView title = new TextView(this);
    title.setText("Fennono");
    title.setTextSize(18);
    title.setTextColor(COLOR_TEXT_MAIN);
    title.setGravity(Gravity.CENTER);
    title.setPadding(dp(16), dp(12), dp(16), dp(12));
    root.addView(title, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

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
    tlp.topMargin = dp(8);
    root.addView(tipLine, tlp);

    root.setOnApplyWindowInsetsListener((v, insets) -> {
      int top; int bottom; int left; int right;
      if (Build.VERSION.SDK_INT >= 30) {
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
    root.requestApplyInsets();
    return root;
  }

  /** 页面提示：短文本，4s 后自动隐藏 */
  void tip(String msg) {
    if (msg == null) msg = "";
    if (tipLine != null) {
      tipLine.setText(msg);
      tipLine.setVisibility(msg.length() == 0 ? View.GONE : View.VISIBLE);
    }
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
    if (Build.VERSION.SDK_INT >= 30) {
      w.setDecorFitsSystemWindows(false);
      WindowInsetsController c = w.getInsetsController();
      int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
      if (c != null) c.setSystemBarsAppearance(light, light);
    } else {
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
    return Math.round(v * getResources().getDisplayMetrics().density);
  }
}
