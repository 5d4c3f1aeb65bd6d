/*
 * Presents a sign-in screen built entirely in code, with login and registration tabs plus two
 * overlays for password reset and new-device verification; when the launching intent does not ask
 * for it, it forwards straight to the main screen activity instead. Each submit validates input
 * locally, sets authBusy, calls AccountApi on a background thread, and posts the result back to
 * the main thread through codeHandler. Every successful path ends in onAuthSuccess, which writes
 * login state and profile data to shared preferences and stores a pending message before leaving.
 * Resend buttons are driven by per-flow second counters whose tick methods re-post themselves once
 * a second until the counter reaches zero or onDestroy removes them.
 */
package com.fennono;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public class MainActivity extends Activity {
  /**
   * Preferences file shared by every read and write in this class; saveLoginState, onAuthSuccess
   * and notifyChat all write into it with apply().
   */
  private static final String PREFS_NAME = "fennono_prefs";
  private static final String KEY_LOGGED_IN = "logged_in";
  private static final String KEY_USER_NAME = "user_name";
  private static final String KEY_TOKEN = "user_token";
  private static final String KEY_QUOTA_TOTAL = "quota_total";
  private static final String KEY_QUOTA_USED = "quota_used";
  private static final String KEY_AVATAR = "user_avatar";
  /**
   * Holds the success message written by notifyChat just before this activity finishes, so the
   * next screen can show it.
   */
  private static final String KEY_PENDING_TIP = "pending_tip";
  /**
   * Last-resort display name, used when both the server name and the local part of the mail
   * address come out empty.
   */
  private static final String DEFAULT_USER_NAME = "Ascir用户";

  // Intent 附加参数键
  public static final String EXTRA_FOCUS_LOGIN = "focus_login";
  /**
   * When true, a successful sign-in starts the main screen again instead of simply finishing back
   * to it.
   */
  public static final String EXTRA_KICK = "kick";
  /**
   * Banner text passed in by the caller; showNotice trims it and shows it with tip once the views
   * exist.
   */
  public static final String EXTRA_NOTICE = "notice";

  // 登录 / 注册进行中（防重复点击）
  private boolean authBusy = false;
  // 当前认证类型（用于 onAuthSuccess 选择提示文案）
  private int authNotice = 0; // 0=登录 1=注册 2=重置密码并登录
  /**
   * Kept so setAuthButtonsEnabled can grey out both primary buttons while any request started from
   * the tabs or the reset overlay is running.
   */
  private TextView loginBtnRef;
  private TextView registerBtnRef;

  // 注册验证码
  private TextView getCodeBtn;
  /**
   * Seconds left on the registration code countdown; tickCodeBtn shows it and then decrements it
   * once per tick.
   */
  private int codeLeft = 0;
  /**
   * Address the last registration code went to; the countdown only blocks a resend when the same
   * address is submitted again.
   */
  private String codeMail = "";
  /**
   * Main-looper handler shared by all three countdowns and by every network result, so the view
   * fields and counters are only touched on the main thread.
   */
  private final Handler codeHandler = new Handler(Looper.getMainLooper());
  /**
   * Bound once so removeCallbacks can match the exact instance that postDelayed queued.
   */
  private final Runnable codeTick = this::tickCodeBtn;

  // 本次进入是否为“登录专用入口”
  private boolean focusLogin = false;
  // 是否由强制下线（被其他设备踢出）带入
  private boolean kicked = false;

  // 顶部提示（代替 Toast）——缓存 ScrollView 以便滚动定位
  private TextView tipLine;
  /**
   * Set at the end of createContentView; tip uses it to scroll the message into view.
   */
  private ScrollView scrollRoot;
  /**
   * Separate handler for the auto-hide so clearing a tip never cancels a countdown tick on
   * codeHandler.
   */
  private final Handler tipHandler = new Handler(Looper.getMainLooper());
  /**
   * Checks for null because the hide can fire after the view reference is gone.
   */
  private final Runnable tipHide = () -> { if (tipLine != null) tipLine.setVisibility(View.GONE); };

  // 重置密码（邮箱验证码）
  private TextView resetGetBtn;
  /**
   * Seconds left on the reset code countdown, decremented by tickResetBtn.
   */
  private int resetLeft = 0;
  private EditText resetMail;
  private EditText resetCode;
  private EditText resetPass;
  private TextView resetHint;
  /**
   * Address the last reset code was sent to; cleared each time the reset overlay opens.
   */
  private String resetMailSent = "";
  /**
   * Bound once so that removeCallbacks in showResetDialog, hideResetDialog and onDestroy targets
   * the queued instance.
   */
  private final Runnable resetTick = this::tickResetBtn;

  // 设备登录验证（邮箱验证码）
  private TextView devGetBtn;
  private TextView devSubmitBtn;
  private TextView devCancelBtn;
  private TextView devMailText;
  private TextView devHint;
  private EditText devCode;
  private FrameLayout devScrim;
  private View devCard;
  /**
   * Seconds left before the device overlay allows a resend; 0 means the button is enabled.
   */
  private int devLeft = 0;
  /**
   * Mail and password from the login form, kept so that resend and submit can call login again
   * without reading the form.
   */
  private String devMail = "";
  private String devPass = "";
  /**
   * Set just before onAuthSuccess on the device path; onAuthSuccess reads it to pick its message
   * and clears it.
   */
  private boolean devVerified = false;
  private final Runnable devTick = this::tickDevBtn;

  // 重置密码弹层
  private FrameLayout reScrim;
  private View reCard;

  // 配色（浅色风格）
  private static final int COLOR_PRIMARY = 0xFF4C6FFF; // 品牌主色
  private static final int COLOR_TEXT_MAIN = 0xFF222222;
  private static final int COLOR_TEXT_SUB = 0xFF999999;
  private static final int COLOR_LINE = 0xFFEEEEEE;
  private static final int COLOR_INPUT_BG = 0xFFF5F7FA;
  private static final int COLOR_HINT = 0xFFBBBBBB;

  /**
   * White because the active tab's text sits on top of the primary-coloured indicator.
   */
  private static final int COLOR_TAB_ACTIVE = 0xFFFFFFFF;
  private static final int COLOR_TAB_IDLE = 0xFF888888;

  private View loginView;
  private View registerView;

  private TextView loginTab;
  private TextView registerTab;
  private EditText loginEmail;
  private EditText loginPass;
  private EditText regEmail;
  private EditText regCode;
  private EditText regPass;

  /**
   * Holds the sliding indicator underneath a row of two equal-weight tabs.
   */
  private FrameLayout tabContainer;
  private View indicator;
  private int currentIndex = 0;
  /**
   * Pixel width of one tab, filled in after the first layout pass; while it is 0, selectTab
   * ignores every tap.
   */
  private int tabWidth = 0;

  /**
   * Kept so a new tab switch can cancel a slide that is still running.
   */
  private ValueAnimator indicatorAnimator;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The bundle is only passed to super; no state is restored, so every field starts from its
    // default value.
    super.onCreate(savedInstanceState);
    // 初始化模型配置
    com.fennono.ModelConfig.init(this);
    // Only an explicit extra set to true keeps this screen; a missing intent or missing extra
    // counts as false.
    focusLogin = getIntent() != null
        && getIntent().getBooleanExtra(EXTRA_FOCUS_LOGIN, false);
    kicked = getIntent() != null && getIntent().getBooleanExtra(EXTRA_KICK, false);
    // 仅当“显式要求展示登录页”时才显示本活动，避免误留在登录界面
    if (!focusLogin) {
      // Without the login flag the user goes to the main screen and this activity closes before
      // any view is built.
      startActivity(new Intent(this, com.fennono.fennono.class));
      finish();
      return;
    }
    // Must run before setContentView, because Window.requestFeature is rejected once content has
    // been set.
    enableEdgeToEdge();
    setContentView(createRoot());
    // Called after createRoot because tip needs tipLine to exist.
    showNotice();
  }

  /** 若入口携带了横幅文案，以顶部提示展示出来 */
  private void showNotice() {
    // Blank or whitespace-only notices are dropped, so no empty grey bar appears.
    Intent it = getIntent();
    if (it == null) return;
    String notice = it.getStringExtra(EXTRA_NOTICE);
    if (notice == null || notice.trim().isEmpty()) return;
    tip(notice.trim());
  }

  /** 是否已登录（本地判定：logged_in == true 且账号存在） */
  private boolean isLoggedIn() {
    // Needs both the flag and a non-blank stored name; a true flag with an empty name still counts
    // as logged out.
    SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (!p.getBoolean(KEY_LOGGED_IN, false)) return false;
    String n = p.getString(KEY_USER_NAME, "");
    return n != null && n.trim().length() > 0;
  }

  /** 写入登录状态 */
  private void saveLoginState(boolean logged) {
    // apply() writes asynchronously, so a read that happens right after still sees the new value
    // through the same preferences object.
    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        .edit().putBoolean(KEY_LOGGED_IN, logged).apply();
  }

  /** 退出登录 */
  private void logout() {
    saveLoginState(false);
  }

  // ====================== 沉浸式 / 边到边 ======================
  private void enableEdgeToEdge() {
    // Makes both system bars transparent and lets content draw behind them; the inset listeners in
    // createRoot's views then add the padding themselves.
    Window w = getWindow();
    w.requestFeature(Window.FEATURE_NO_TITLE);
    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    w.setStatusBarColor(Color.TRANSPARENT);
    w.setNavigationBarColor(Color.TRANSPARENT);
    // The contrast scrims exist from Q on; turning them off keeps the bars fully transparent over
    // the white page.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      w.setNavigationBarContrastEnforced(false);
      w.setStatusBarContrastEnforced(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // From R on this replaces the legacy layout flags in the else branch, so insets arrive
      // unconsumed at the listeners.
      w.setDecorFitsSystemWindows(false);
    } else {
      w.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    // Dark icons are requested because the whole page background is white.
    setLightSystemBars(true);
  }

  /**
   * On R and later the mask limits the change to the two light-bar bits; on older releases the
   * flags are read, changed and written back so that the layout flags set earlier are kept.
   */
  private void setLightSystemBars(boolean light) {
    Window w = getWindow();
    View decor = w.getDecorView();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController c = w.getInsetsController();
      if (c == null) return;
      c.setSystemBarsAppearance(light
              ? (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
              | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
              : 0,
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
              | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    } else {
      // Reading the current flags first keeps LAYOUT_STABLE and the fullscreen flags that
      // enableEdgeToEdge set.
      int flags = decor.getSystemUiVisibility();
      int lightFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      decor.setSystemUiVisibility(light ? (flags | lightFlags) : (flags & ~lightFlags));
    }
  }

  // ====================== 页面构建 ======================
  private View createRoot() {
    // Children are added in drawing order: the form first, then the device overlay, then the reset
    // overlay on top, and both overlays start hidden.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.WHITE);
    root.addView(createContentView(), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    devScrim = buildOverlay();
    devCard = buildDeviceDialog();
    addOverlayCard(devScrim, devCard);
    root.addView(devScrim, overlayLp());
    reScrim = buildOverlay();
    reCard = buildResetDialog();
    addOverlayCard(reScrim, reCard);
    root.addView(reScrim, overlayLp());
    return root;
  }

  /** 构建一个全屏“弹层背板”（点空白处不触发逻辑，套用 insets 不被键盘遮挡） */
  private FrameLayout buildOverlay() {
    // Builds a dimmed full-screen backdrop that swallows touches and pads itself by the system-bar
    // and keyboard insets, so the centred card stays visible above the keyboard.
    FrameLayout sc = new FrameLayout(this);
    sc.setBackgroundColor(0xB3000000);
    sc.setVisibility(View.GONE);
    // Being clickable and focusable makes the backdrop consume taps, so the form underneath cannot
    // be used while an overlay is open; tapping it does nothing.
    sc.setClickable(true);
    sc.setFocusable(true);
    sc.setOnApplyWindowInsetsListener((v, insets) -> {
      int top; int bottom; int left; int right;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets sb = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        top = sb.top;
        // Takes the larger of the nav-bar and keyboard heights; for example, a bar of 48 px and a
        // keyboard of 800 px give 800 px plus 12 dp of padding.
        bottom = Math.max(sb.bottom, ime.bottom);
        left = sb.left;
        right = sb.right;
      } else {
        top = insets.getSystemWindowInsetTop();
        bottom = insets.getSystemWindowInsetBottom();
        left = insets.getSystemWindowInsetLeft();
        right = insets.getSystemWindowInsetRight();
      }
      // Adds a fixed margin around the card on top of the insets, so the card never touches the
      // screen edges.
      v.setPadding(left + dp(20), top + dp(12), right + dp(20), bottom + dp(12));
      return insets;
    });
    return sc;
  }

  /**
   * Centres the card vertically at full width; with a null backdrop or card nothing is added.
   */
  private void addOverlayCard(FrameLayout sc, View card) {
    if (sc == null || card == null) return;
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    sc.addView(card, lp);
  }

  private FrameLayout.LayoutParams overlayLp() {
    return new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  /**
   * Fades the backdrop in over 160 ms while the card slides up 16 dp over 200 ms.
   */
  private void showOverlay(FrameLayout sc, View card) {
    if (sc == null || card == null) return;
    sc.setVisibility(View.VISIBLE);
    sc.setAlpha(0f);
    sc.animate().alpha(1f).setDuration(160).start();
    card.setTranslationY(dp(16));
    card.animate().translationY(0f).setDuration(200)
        .setInterpolator(new DecelerateInterpolator()).start();
  }

  /**
   * Cancels any fade still running so it cannot override the reset alpha, then hides the backdrop
   * at once without animation.
   */
  private void hideOverlay(FrameLayout sc) {
    if (sc == null) return;
    sc.animate().cancel();
    sc.setAlpha(1f);
    sc.setVisibility(View.GONE);
  }

  /** 拉起软键盘 */
  private void showKeyboard(EditText et) {
    // The IME request is posted so it runs after the focus change has been handled; any failure is
    // swallowed and the keyboard just stays closed.
    if (et == null) return;
    try {
      et.requestFocus();
      et.post(() -> {
        try {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable ignored) {}
      });
    } catch (Throwable ignored) {}
  }

  /** 收起键盘 */
  private void hideKeyboard(EditText et) {
    // Uses the field's window token; if the field is not attached, the call has no window to act
    // on.
    if (et == null) return;
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    } catch (Throwable ignored) {}
  }

  /** 系统返回键：弹层显示时优先关闭弹层，而不是直接返回。 */
  @Override
  public void onBackPressed() {
    // The device overlay is checked first, so when both are visible one back press closes only
    // that one.
    if (devScrim != null && devScrim.getVisibility() == View.VISIBLE) {
      hideDeviceDialog();
      tip("已取消，可重新输入邮箱和密码");
      return;
    }
    if (reScrim != null && reScrim.getVisibility() == View.VISIBLE) {
      hideResetDialog();
      tip("已取消重置密码");
      return;
    }
    super.onBackPressed();
  }

  private View createContentView() {
    // Vertical column that centres the title, the card and the tip line, and receives the
    // window-inset padding.
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setBackgroundColor(Color.WHITE);

    // 品牌标题
    TextView app = new TextView(this);
    app.setText("Fennono");
    app.setTextSize(30);
    app.setTypeface(null, Typeface.BOLD);
    app.setTextColor(COLOR_TEXT_MAIN);
    app.setGravity(Gravity.CENTER);
    app.setLetterSpacing(0.08f);
    LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    al.gravity = Gravity.CENTER_HORIZONTAL;
    al.bottomMargin = dp(24);
    root.addView(app, al);

    // 主卡片
    FrameLayout card = new FrameLayout(this);
    GradientDrawable cb = new GradientDrawable();
    cb.setColor(Color.WHITE);
    cb.setCornerRadius(dp(24));
    cb.setStroke(dp(1), COLOR_LINE);
    card.setBackground(cb);
    card.setElevation(dp(10));

    LinearLayout inner = new LinearLayout(this);
    inner.setOrientation(LinearLayout.VERTICAL);
    inner.setPadding(dp(20), dp(20), dp(20), dp(24));
    card.addView(inner, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // The 4 dp padding insets the indicator and tabs inside the tab strip; tabWidth subtracts it
    // later.
    tabContainer = new FrameLayout(this);
    int tcPad = dp(4);
    tabContainer.setPadding(tcPad, tcPad, tcPad, tcPad);

    indicator = new View(this);
    GradientDrawable ib = new GradientDrawable();
    ib.setColor(COLOR_PRIMARY);
    ib.setCornerRadius(dp(20));
    indicator.setBackground(ib);
    // The 80 dp width is only a placeholder until the post below sets the measured tab width.
    tabContainer.addView(indicator, new FrameLayout.LayoutParams(dp(80), ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout tabRow = new LinearLayout(this);
    tabRow.setOrientation(LinearLayout.HORIZONTAL);
    loginTab = createTab("登录");
    registerTab = createTab("注册");

    // A zero width with weight 1 on both tabs splits the row into two equal halves, which the
    // indicator math relies on.
    tabRow.addView(loginTab, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    tabRow.addView(registerTab, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

    tabContainer.addView(tabRow, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    inner.addView(tabContainer, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

    FrameLayout content = new FrameLayout(this);
    loginView = createLoginView();
    registerView = createRegisterView();
    content.addView(loginView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    content.addView(registerView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // INVISIBLE rather than GONE keeps both pages measured, so the card's height stays the same
    // when switching tabs.
    registerView.setVisibility(View.INVISIBLE);

    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cp.topMargin = dp(20);
    inner.addView(content, cp);

    LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cardLp.leftMargin = dp(20);
    cardLp.rightMargin = dp(20);
    root.addView(card, cardLp);

    // 卡片下方的提示行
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
    tlp.topMargin = dp(14);
    root.addView(tipLine, tlp);

    loginTab.setOnClickListener(v -> selectTab(0));
    registerTab.setOnClickListener(v -> selectTab(1));

    root.setOnApplyWindowInsetsListener((v, insets) -> {
      int top; int bottom; int left; int right;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // 最下为键盘 inset，最上为状态栏/刘海 inset
        Insets sb = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        top = sb.top;
        // Same keyboard-aware rule as the overlays: the bottom padding lifts the form above the
        // larger of the nav bar and the IME.
        bottom = Math.max(sb.bottom, ime.bottom);
        left = sb.left;
        right = sb.right;
      } else {
        top = insets.getSystemWindowInsetTop();
        bottom = insets.getSystemWindowInsetBottom();
        left = insets.getSystemWindowInsetLeft();
        right = insets.getSystemWindowInsetRight();
      }
      v.setPadding(left, top, right, bottom);
      return insets;
    });
    // Requests insets now because the listener was attached after the view was created.
    root.requestApplyInsets();

    // 布局完成后按实际宽度设置指示条
    tabContainer.post(() -> {
      // Half of the inner width; for example, 320 px wide with 8 px padding on each side gives
      // (320 - 16) / 2 = 152.
      tabWidth = (tabContainer.getWidth() - tabContainer.getPaddingLeft() - tabContainer.getPaddingRight()) / 2;
      ViewGroup.LayoutParams ilp = indicator.getLayoutParams();
      ilp.width = tabWidth;
      indicator.setLayoutParams(ilp);
      // Positions the indicator at the current tab without animation and then sets the matching
      // text colours.
      indicator.setTranslationX(currentIndex * tabWidth);
      applyTabColors(currentIndex);
    });

    // 外层可滚动容器
    ScrollView sv = new ScrollView(this);
    // fillViewport stretches the column to the full height so its centred gravity applies on short
    // content.
    sv.setFillViewport(true);
    sv.setBackgroundColor(Color.WHITE);
    sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
    sv.addView(root, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    scrollRoot = sv;
    return sv;
  }

  // ====================== Tab 切换 ======================
  private void selectTab(int i) {
    // Re-selecting the current tab, or tapping before tabWidth is measured, does nothing.
    if (i == currentIndex || tabWidth == 0) return;

    int oldIndex = currentIndex;  // 保存旧的索引
    currentIndex = i;
    if (indicatorAnimator != null) indicatorAnimator.cancel();

    // Starting from the live translation lets an interrupted slide continue from where it stopped
    // instead of jumping.
    float from = indicator.getTranslationX();
    float to = i * tabWidth;

    ArgbEvaluator evaluator = new ArgbEvaluator();
    indicatorAnimator = ValueAnimator.ofFloat(from, to);
    indicatorAnimator.setDuration(280);
    indicatorAnimator.setInterpolator(new DecelerateInterpolator());

    indicatorAnimator.addUpdateListener(a -> {
      float p = (float) a.getAnimatedValue();
      indicator.setTranslationX(p);
      // With two tabs, p runs from 0 to tabWidth, so fraction 0 means login is active and 1 means
      // register is active; for example, p = 76 with tabWidth 152 gives 0.5, a midway colour for
      // both tabs.
      float fraction = Math.max(0f, Math.min(1f, p / tabWidth));  // 计算过渡比例

      // 颜色过渡
      int colorLogin = (int) evaluator.evaluate(fraction, COLOR_TAB_ACTIVE, COLOR_TAB_IDLE);
      int colorRegister = (int) evaluator.evaluate(fraction, COLOR_TAB_IDLE, COLOR_TAB_ACTIVE);
      loginTab.setTextColor(colorLogin);  // 登录按钮颜色过渡
      registerTab.setTextColor(colorRegister);  // 注册按钮颜色过渡
    });

    indicatorAnimator.start();
    // Moving to the higher index slides the new page in from the right and the old one out to the
    // left.
    showContent(i, i > oldIndex);
  }

  /**
   * Sets the final colours directly, with no animation, for the given index.
   */
  private void applyTabColors(int i) {
    loginTab.setTextColor(i == 0 ? COLOR_TAB_ACTIVE : COLOR_TAB_IDLE);
    registerTab.setTextColor(i == 0 ? COLOR_TAB_IDLE : COLOR_TAB_ACTIVE);
  }

  // ====================== 切换动画 ======================
  private void showContent(int i, boolean fromRight) {
    // Shows page i and hides the other one, each moving 24 dp sideways in opposite directions.
    View in = i == 0 ? loginView : registerView;
    View out = i == 0 ? registerView : loginView;
    int d = dp(24);

    // Cancelling both first stops a half-finished switch from leaving its end action to fight the
    // new animation.
    in.animate().cancel();
    out.animate().cancel();

    in.setVisibility(View.VISIBLE);
    in.setAlpha(0f);
    in.setTranslationX(fromRight ? d : -d);
    in.animate().alpha(1f).translationX(0f)
        .setDuration(240).setInterpolator(new DecelerateInterpolator()).start();

    out.animate().alpha(0f).translationX(fromRight ? -d : d)
        .setDuration(180).withEndAction(() -> {
          out.setVisibility(View.INVISIBLE);
          out.setAlpha(1f);
          out.setTranslationX(0f);
        }).start();
  }

  // ====================== 登录页面 ======================
  private View createLoginView() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    root.addView(createTitle("欢迎回来"));
    root.addView(createSubTitle("登录你的账号继续", 6));

    loginEmail = createInput("邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    root.addView(loginEmail, fieldLp(24));

    loginPass = createInput("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    root.addView(loginPass, fieldLp(14));

    TextView btn = createPrimaryButton("登 录");
    loginBtnRef = btn;
    // The login button submits through doLogin, which guards against double taps with authBusy.
    btn.setOnClickListener(v -> doLogin());
    root.addView(btn, fieldLp(28));

    // 忘记密码（放在登录按钮下方，主色小号文字）
    TextView forgot = new TextView(this);
    forgot.setText("忘记密码？");
    forgot.setTextSize(13);
    forgot.setTextColor(COLOR_PRIMARY);
    forgot.setGravity(Gravity.CENTER);
    forgot.setClickable(true);
    forgot.setPadding(0, dp(14), 0, 0);
    forgot.setOnClickListener(v -> showResetDialog());
    root.addView(forgot);

    // 跳过登录：未登录状态下直接进入主界面
    TextView skip = new TextView(this);
    skip.setText("先不登录，直接使用");
    skip.setTextSize(13);
    skip.setTextColor(COLOR_TEXT_SUB);
    skip.setGravity(Gravity.CENTER);
    skip.setClickable(true);
    skip.setPadding(0, dp(16), 0, 0);
    // Goes to the main screen without writing any login state.
    skip.setOnClickListener(v -> {
      startActivity(new Intent(this, com.fennono.fennono.class));
      finish();
    });
    LinearLayout.LayoutParams skipLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    root.addView(skip, skipLp);

    return root;
  }

  /** 登录：调远端接口 → 成功后进入主界面；需要设备验证时弹出验证层；失败显示提示。 */
  private void doLogin() {
    // Any tap while a request is running is ignored; login only needs 6 or more characters of
    // password, unlike the stricter rule for registration and reset.
    if (authBusy) return;
    String mail = loginEmail == null ? "" : loginEmail.getText().toString().trim();
    String pass = loginPass == null ? "" : loginPass.getText().toString().trim();
    if (!isEmail(mail)) { toast("请输入正确的邮箱地址"); return; }
    if (pass.length() < 6) { toast("密码至少 6 位"); return; }
    authBusy = true;
    setAuthButtonsEnabled(false);
    authNotice = 0;
    new Thread(() -> {
      // Runs on a worker thread; the result is handed back to the main thread by the post below.
      AccountResult r = AccountApi.login(mail, pass, AccountApi.deviceId(this), AccountApi.deviceFp(this));
      codeHandler.post(() -> {
        authBusy = false;
        setAuthButtonsEnabled(true);
        // A device-verification demand is handled before the ok flag, so such a response never
        // reaches onAuthSuccess directly.
        if (r.needCode) { showDeviceDialog(mail, pass, r); return; }
        if (!r.ok) {
          toast(r.message);
          // 邮箱未注册：提供跳转注册的引导（仍在此页，只切换 Tab）
          if (r.message != null && r.message.indexOf("尚未注册") >= 0) {
            goRegisterWith(mail);
          }
          return;
        }
        onAuthSuccess(mail, r);
      });
    }).start();
  }

  /** 登录：账号未注册时切到"注册账号"Tab，并尽量预填邮箱。 */
  private void goRegisterWith(String preMail) {
    // Switches tabs only when needed, then fills the address only if the register field is empty,
    // so typed input is never overwritten.
    if (registerTab != null && currentIndex != 1) selectTab(1);
    if (regEmail != null && preMail != null && !preMail.isEmpty()) {
      String cur = regEmail.getText() == null ? "" : regEmail.getText().toString().trim();
      if (cur.isEmpty()) {
        regEmail.setText(preMail);
        regEmail.setSelection(regEmail.getText().length());
      }
    }
  }

  // ====================== 注册（邮箱 + 验证码 + 密码） ======================
  private void doRegister() {
    // Checks run in order (format, allowed domain, code length, password strength) and the first
    // failure is shown as a tip.
    if (authBusy) return;
    String mail = regEmail == null ? "" : regEmail.getText().toString().trim();
    String code = regCode == null ? "" : regCode.getText().toString().trim();
    String pass = regPass == null ? "" : regPass.getText().toString().trim();
    if (!isEmail(mail)) { toast("请输入正确的邮箱地址"); return; }
    if (!mailAllowed(mail)) { toast("仅支持常见邮箱（QQ、163、126、Gmail、Outlook 等），临时邮箱无法注册"); return; }
    // Only the length is checked here; the numeric input type limits what the keyboard offers.
    if (code.length() != 6) { toast("请输入 6 位数字验证码"); return; }
    if (!isStrongPass(pass)) { toast("密码至少 8 位，且需包含字母和数字"); return; }
    authBusy = true;
    setAuthButtonsEnabled(false);
    // The message choice in onAuthSuccess comes from the fromRegister argument, not from this
    // value.
    authNotice = 1;
    new Thread(() -> {
      AccountResult r = AccountApi.register(mail, code, pass, AccountApi.deviceId(this), AccountApi.deviceFp(this));
      codeHandler.post(() -> {
        authBusy = false;
        setAuthButtonsEnabled(true);
        if (!r.ok) { toast(r.message); return; }
        onAuthSuccess(mail, r, true);
      });
    }).start();
  }

  /** 简单邮箱格式校验 */
  private boolean isEmail(String s) {
    if (s == null || s.length() < 3 || s.indexOf(' ') >= 0) return false;
    int at = s.indexOf('@');
    if (at <= 0 || at != s.lastIndexOf('@')) return false;
    String dom = s.substring(at + 1);
    int dot = dom.indexOf('.');
    return dot > 0 && dot < dom.length() - 1;
  }

  /**
   * Needs 8 or more characters with at least one ASCII letter and one ASCII digit; other
   * characters are allowed but count toward neither, so "abcdefg1" passes and "12345678" fails.
   */
  private boolean isStrongPass(String p) {
    if (p == null || p.length() < 8) return false;
    boolean l = false, d = false;
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      if (c >= '0' && c <= '9') d = true;
      else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) l = true;
    }
    return l && d;
  }

  // ====================== 临时邮箱黑名单 / 常见邮箱白名单（客户端本地，不调服务端） ======================
  // 白名单：常见正规免费邮箱（含国内外主流，后缀匹配）
  private static final String[] MAIL_ALLOW = {
      "qq.com", "foxmail.com",
      "163.com", "126.com", "yeah.net", "188.com", "sina.com", "sina.cn", "sohu.com", "139.com", "189.cn", "aliyun.com",
      "icloud.com", "me.com", "mac.com",
      "gmail.com", "googlemail.com",
      "outlook.com", "hotmail.com", "live.com", "msn.com",
      "yahoo.com", "yahoo.co.jp",
      "proton.me", "protonmail.com", "zoho.com", "yandex.com",
      "21cn.com", "tom.com", "88.com"
  };
  // 黑名单：临时/一次性邮箱（后缀匹配）
  private static final String[] MAIL_DENY = {
      "mailinator.com", "guerrillamail.com", "sharklasers.com", "10minutemail.com", "temp-mail.org",
      "tempmail.com", "tempmail.net", "tempinbox.com", "throwawaymail.com", "yopmail.com",
      "maildrop.cc", "getnada.com", "dispostable.com", "fakeinbox.com", "mintemail.com",
      "mailnesia.com", "mohmal.com", "linshiyouxiang.net", "24mail.chacuo.net", "snapmail.cc",
      "discard.email", "burnermail.io", "luxusmail.org", "emailondeck.com", "mytemp.email",
      "tempr.email", "mail.tm", "mail.gw", "trashmail.com", "spam4.me", "guerrillamail.net"
  };

  /** 域名后缀匹配（完全相等 或 以 .domain 结尾） */
  private static boolean mailDomainMatch(String host, String dom) {
    // The dot prefix means "x.example.com" matches "example.com" while "badexample.com" does not.
    if (host == null || dom == null || host.length() == 0 || dom.length() == 0) return false;
    if (host.equals(dom)) return true;
    return host.endsWith("." + dom);
  }

  /**
   * 本地注册邮箱校验：仅允许白名单后缀，临时邮箱黑名单优先拦截。
   * 仅客户端本地判断，不做远端验证。
   */
  private static boolean mailAllowed(String mail) {
    // The domain is taken after the last '@' and lowercased; the deny list is checked first, so a
    // domain matching both lists is refused, and a domain on neither list is refused too.
    if (mail == null) return false;
    int at = mail.lastIndexOf('@');
    if (at <= 0 || at >= mail.length() - 1) return false;
    String dom = mail.substring(at + 1).trim().toLowerCase(Locale.ROOT);
    if (dom.length() == 0) return false;
    for (String b : MAIL_DENY) if (mailDomainMatch(dom, b)) return false;
    for (String a : MAIL_ALLOW) if (mailDomainMatch(dom, a)) return true;
    return false;
  }

  /** 登录成功：保存用户名 + 登录态 → 进入主界面（调用方已关闭弹窗）。 */
  private void onAuthSuccess(String mail, AccountResult r) {
    // Used by login, reset and device verification; it passes fromRegister = false.
    onAuthSuccess(mail, r, false);
  }

  private void onAuthSuccess(String mail, AccountResult r, boolean fromRegister) {
    // Sets the login flag first, then writes the profile fields in a separate edit.
    saveLoginState(true);
    String name = r == null || r.name == null ? "" : r.name.trim();
    if (name.isEmpty()) {
      String m = mail == null ? "" : mail;
      int at = m.indexOf('@');
      name = (at > 0 ? m.substring(0, at) : m).trim();
    }
    if (name.isEmpty()) name = DEFAULT_USER_NAME;
    SharedPreferences.Editor ed = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
    ed.putString(KEY_USER_NAME, name);
    // An empty or missing token leaves any previously stored token in place.
    if (r != null && r.token != null && r.token.length() > 0) ed.putString(KEY_TOKEN, r.token);
    // Quota is only stored when the total is positive; a negative used count is clamped to 0.
    if (r != null && r.quotaTotal > 0) {
      ed.putInt(KEY_QUOTA_TOTAL, r.quotaTotal);
      ed.putInt(KEY_QUOTA_USED, r.quotaUsed > 0 ? r.quotaUsed : 0);
    }
    // The avatar is written only when the response flags it, and a null avatar is stored as an
    // empty string.
    if (r != null && r.hasAvatar) ed.putString(KEY_AVATAR, r.avatar == null ? "" : r.avatar);
    ed.apply();
    int awarded = r == null || r.quotaTotal <= 0 ? 0 : r.quotaTotal;
    String msg;
    // Registration wins, then reset (authNotice 2), then the welcome line; a completed device
    // verification overrides all three and clears its flag.
    if (fromRegister) msg = awarded > 0
        ? "注册成功，赠送 " + awarded + " 额度已到账"
        : "注册成功";
    else if (authNotice == 2) msg = "密码已重置，已在这台设备登录";
    else msg = "欢迎回来，" + name;
    // 新设备验证登录成功：改用顶号提示文案
    if (devVerified) { devVerified = false; msg = "新设备登录成功，其它设备已自动退出"; }
    // The message is stored for the next screen rather than shown here, because this activity is
    // about to finish.
    notifyChat(msg);
    // 登录成功：若是主动进入登录页，直接返回上一界面；若是强制下线带入，重新打开主界面
    if (focusLogin && !kicked) {
      finish();   // 返回上一个界面（fennono）
      return;
    }
    startActivity(new Intent(this, com.fennono.fennono.class));
    finish();
  }

  private void toast(String s) {
    // A null message becomes empty, which tip treats as an instruction to hide the tip line.
    tip(s == null ? "" : s.trim());
  }

  /** 登录/注册/重置 成功：保存提示文案，进入主界面后展示。 */
  private void notifyChat(String msg) {
    // Null or blank messages are dropped, leaving any earlier pending message untouched.
    if (msg == null) return;
    msg = msg.trim();
    if (msg.length() == 0) return;
    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_PENDING_TIP, msg).apply();
  }

  /** 页面提示：短文本，不用弹窗；4s 后自动隐藏 */
  private void tip(String msg) {
    // Each call restarts the 4-second auto-hide; an empty message hides the line at once and
    // cancels the pending hide.
    if (msg == null) msg = "";
    if (tipLine != null) {
      tipLine.setText(msg);
      tipLine.setVisibility(msg.length() == 0 ? View.GONE : View.VISIBLE);
    }
    if (tipHandler != null) {
      tipHandler.removeCallbacks(tipHide);
      if (msg.length() > 0) tipHandler.postDelayed(tipHide, 4000);
    }
    // 提示出现时平滑滚动到提示行，避免被键盘或内容盖住
    if (msg.length() > 0 && scrollRoot != null && tipLine != null) {
      // Posted so tipLine's position is read after layout; the target is 40 dp above the line,
      // clamped at 0.
      tipLine.post(() -> {
        int y = tipLine.getTop() - dp(40);
        if (y < 0) y = 0;
        scrollRoot.smoothScrollTo(0, y);
      });
    }
  }

  /** 输入框旁的小按钮（获取验证码 / 重新发送） */
  private TextView createRowButton(String text, int bg) {
    // Compact rounded button used beside the code fields in both overlays; its label and colours
    // are later overwritten by the tick methods.
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(13);
    t.setTextColor(Color.WHITE);
    t.setGravity(Gravity.CENTER);
    t.setTypeface(null, Typeface.BOLD);
    t.setBackground(rounded(bg, 12));
    t.setPadding(dp(16), dp(8), dp(16), dp(8));
    t.setClickable(true);
    return t;
  }

  // ====================== 注册页面（邮箱 + 验证码 + 密码） ======================
  private View createRegisterView() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    root.addView(createTitle("注册账号"));
    root.addView(createSubTitle("仅支持常见邮箱（QQ、163、Gmail 等）", 6));

    regEmail = createInput("邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    root.addView(regEmail, fieldLp(24));

    // 验证码 + “获取验证码”按钮
    LinearLayout rowCode = new LinearLayout(this);
    rowCode.setOrientation(LinearLayout.HORIZONTAL);
    rowCode.setGravity(Gravity.CENTER_VERTICAL);
    // The code field takes the remaining width, and the fixed-height button sits 10 dp to its
    // right.
    regCode = createInput("验证码", InputType.TYPE_CLASS_NUMBER);
    rowCode.addView(regCode, new LinearLayout.LayoutParams(0, dp(50), 1));
    getCodeBtn = new TextView(this);
    getCodeBtn.setText("获取验证码");
    getCodeBtn.setTextSize(13);
    getCodeBtn.setTextColor(Color.WHITE);
    getCodeBtn.setGravity(Gravity.CENTER);
    getCodeBtn.setTypeface(null, Typeface.BOLD);
    getCodeBtn.setBackground(rounded(COLOR_PRIMARY, 16));
    getCodeBtn.setPadding(dp(16), 0, dp(16), 0);
    getCodeBtn.setClickable(true);
    getCodeBtn.setFocusable(true);
    getCodeBtn.setOnClickListener(v -> requestCode());
    LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(50));
    glp.leftMargin = dp(10);
    rowCode.addView(getCodeBtn, glp);
    root.addView(rowCode, fieldLp(14));

    regPass = createInput("设置密码（≥8 位，含字母和数字）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    root.addView(regPass, fieldLp(14));

    TextView btn = createPrimaryButton("注 册");
    registerBtnRef = btn;
    btn.setOnClickListener(v -> doRegister());
    root.addView(btn, fieldLp(28));

    return root;
  }

  /** 提交邮箱，向接口请求注册验证码。 */
  private void requestCode() {
    // Uses the same address checks as doRegister; a repeat request for the same address while the
    // countdown runs is refused.
    if (authBusy) return;
    String mail = regEmail == null ? "" : regEmail.getText().toString().trim();
    if (!isEmail(mail)) {
      toast("请先填写正确的邮箱");
      if (regEmail != null) { regEmail.requestFocus(); }
      return;
    }
    if (!mailAllowed(mail)) {
      toast("仅支持常见邮箱（QQ、163、126、Gmail、Outlook 等），临时邮箱无法注册");
      return;
    }
    // 同一邮箱倒计时未结束：不重复发送
    if (mail.equals(codeMail) && codeLeft > 0) {
      // Above 60 seconds the button stays enabled, so a tap lands here and gets a message; in the
      // last minute the button is disabled and the branch returns silently.
      if (codeLeft > 60) toast("验证码已发送，请稍后再试");
      return;
    }
    authBusy = true;
    setAuthButtonsEnabled(false);
    new Thread(() -> {
      AccountResult r = AccountApi.sendCode(mail, "register");
      codeHandler.post(() -> {
        authBusy = false;
        setAuthButtonsEnabled(true);
        if (!r.ok) { toast(r.message); return; }
        codeMail = mail;
        // Uses the server's wait time when it is positive, otherwise 60 seconds.
        codeLeft = r.gap > 0 ? r.gap : 60;
        // Starts the self-rescheduling countdown that drives the button label.
        tickCodeBtn();
        toast("验证码已发送至 " + mail + "，5 分钟内有效");
      });
    }).start();
  }

  // ====================== 重置密码弹层 ======================
  private View buildResetDialog() {
    // Builds the reset card: address, code and resend button, new password, submit, inline hint
    // and cancel; errors go to resetHint rather than the tip line.
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setBackground(rounded(COLOR_INPUT_BG, 16));
    panel.setPadding(dp(18), dp(18), dp(18), dp(18));
    // Clickable so that taps on the card are consumed by the card itself.
    panel.setClickable(true);

    TextView t = new TextView(this);
    t.setText("重置密码");
    t.setTextSize(16);
    t.setTypeface(null, Typeface.BOLD);
    t.setTextColor(COLOR_TEXT_MAIN);
    panel.addView(t);

    TextView tip = new TextView(this);
    tip.setText("用邮箱接收验证码，验证通过后即可设置新密码");
    tip.setTextSize(12);
    tip.setTextColor(COLOR_TEXT_SUB);
    LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tipLp.topMargin = dp(6);
    panel.addView(tip, tipLp);

    resetMail = createInput("验证邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    LinearLayout.LayoutParams emLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    emLp.topMargin = dp(12);
    panel.addView(resetMail, emLp);

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    resetCode = createInput("验证码", InputType.TYPE_CLASS_NUMBER);
    row.addView(resetCode, new LinearLayout.LayoutParams(0, dp(46), 1));
    resetGetBtn = createRowButton("获取验证码", COLOR_PRIMARY);
    LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
    sLp.leftMargin = dp(10);
    resetGetBtn.setOnClickListener(v -> resetRequestCode());
    row.addView(resetGetBtn, sLp);
    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowLp.topMargin = dp(10);
    panel.addView(row, rowLp);

    resetPass = createInput("新密码（≥8 位，含字母和数字）",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    LinearLayout.LayoutParams pwLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    pwLp.topMargin = dp(10);
    panel.addView(resetPass, pwLp);

    TextView okBtn = createPrimaryButton("重置密码");
    okBtn.setOnClickListener(v -> resetSubmit());
    LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    okLp.topMargin = dp(14);
    panel.addView(okBtn, okLp);

    resetHint = new TextView(this);
    resetHint.setTextSize(12);
    resetHint.setTextColor(COLOR_TEXT_SUB);
    resetHint.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    hLp.topMargin = dp(12);
    panel.addView(resetHint, hLp);

    TextView cancelBtn = new TextView(this);
    cancelBtn.setText("取消");
    cancelBtn.setTextSize(13.5f);
    cancelBtn.setTextColor(COLOR_TEXT_SUB);
    cancelBtn.setGravity(Gravity.CENTER);
    cancelBtn.setClickable(true);
    cancelBtn.setPadding(0, dp(14), 0, 0);
    cancelBtn.setOnClickListener(v -> hideResetDialog());
    panel.addView(cancelBtn);
    return panel;
  }

  /**
   * A null message clears the hint.
   */
  private void setResetHint(String s) {
    if (resetHint == null) return;
    resetHint.setText(s == null ? "" : s);
  }

  private void showResetDialog() {
    // Each opening starts clean: the address is prefilled from the login field when empty, the
    // code and password are cleared, and any running countdown is stopped.
    if (reScrim == null || reCard == null) return;
    // 预填邮箱（若登录页已填邮箱则自动带入）
    if (resetMail != null) {
      String pre = resetMail.getText() == null ? "" : resetMail.getText().toString().trim();
      if (pre.length() == 0 && loginEmail != null && loginEmail.getText() != null) {
        String le = loginEmail.getText().toString().trim();
        if (le.length() > 0) resetMail.setText(le);
      }
    }
    if (resetCode != null) resetCode.setText("");
    if (resetPass != null) resetPass.setText("");
    setResetHint("请验证邮箱");
    resetMailSent = "";
    resetLeft = 0;
    // Removing before tickResetBtn ensures only one tick loop exists; with resetLeft at 0 the tick
    // just restores the idle button.
    codeHandler.removeCallbacks(resetTick);
    tickResetBtn();
    showOverlay(reScrim, reCard);
    // 立即拉起键盘，直接输入
    showKeyboard(resetMail);
  }

  private void hideResetDialog() {
    // Stops the countdown so a later opening shows the idle button rather than a stale count.
    if (reScrim == null) return;
    hideOverlay(reScrim);
    resetLeft = 0;
    codeHandler.removeCallbacks(resetTick);
    tickResetBtn();
    setResetHint("");
    // 关闭前收起键盘
    hideKeyboard(resetMail);
  }

  /** 重置弹层：发送验证码 */
  private void resetRequestCode() {
    // Does not use authBusy; only its own button is disabled while the request runs.
    if (resetGetBtn == null || resetMail == null) return;
    String mail = resetMail.getText().toString().trim();
    if (!isEmail(mail)) { setResetHint("请输入正确的邮箱地址"); return; }
    if (!mailAllowed(mail)) { setResetHint("仅支持常见邮箱（QQ、163、126、Gmail、Outlook 等），临时邮箱无法注册"); return; }
    // The same address is refused while its countdown runs; a different address may be sent at
    // once.
    if (mail.equals(resetMailSent) && resetLeft > 0) { setResetHint("验证码已发送，请稍后再试"); return; }
    resetGetBtn.setEnabled(false);
    new Thread(() -> {
      AccountResult r = AccountApi.sendCode(mail, "reset");
      codeHandler.post(() -> {
        // If the button reference is gone when the result arrives, nothing is updated.
        if (resetGetBtn == null) return;
        resetGetBtn.setEnabled(true);
        if (!r.ok) { setResetHint(r.message); return; }
        resetMailSent = mail;
        // Same rule as registration: the server's gap if positive, otherwise 60 seconds.
        resetLeft = r.gap > 0 ? r.gap : 60;
        tickResetBtn();
        setResetHint("验证码已发送至 " + mail + "，5 分钟内有效");
        toast("验证码已发送至 " + mail + "，5 分钟内有效");
      });
    }).start();
  }

  /**
   * Shows whole minutes rounded up above 60 seconds and plain seconds below; for example, 125
   * gives (125 + 59) / 60 = 3 minutes. Unlike the registration button, it stays disabled for the
   * whole countdown.
   */
  private void tickResetBtn() {
    if (resetGetBtn == null) return;
    if (resetLeft <= 0) {
      resetGetBtn.setText("获取验证码");
      resetGetBtn.setTextColor(Color.WHITE);
      resetGetBtn.setBackground(rounded(COLOR_PRIMARY, 12));
      resetGetBtn.setEnabled(true);
      resetGetBtn.setAlpha(1f);
      return;
    }
    if (resetLeft > 60) {
      int m = (resetLeft + 59) / 60;
      resetGetBtn.setText(m + "分钟");
    } else {
      resetGetBtn.setText(resetLeft + "s");
    }
    resetGetBtn.setTextColor(Color.WHITE);
    resetGetBtn.setBackground(rounded(0xFFC9CED6, 12));
    resetGetBtn.setEnabled(false);
    resetGetBtn.setAlpha(0.9f);
    // The decrement happens after the label is drawn, so a start of 60 shows 60s through 1s before
    // the idle state returns.
    resetLeft--;
    codeHandler.removeCallbacks(resetTick);
    codeHandler.postDelayed(resetTick, 1000);
  }

  /** 重置弹层：提交重置 → 成功后登录 + 进入首页 */
  private void resetSubmit() {
    // Validated like registration, but failures go to the overlay hint; authNotice 2 makes
    // onAuthSuccess choose the reset message.
    if (authBusy || resetMail == null || resetCode == null || resetPass == null) return;
    String mail = resetMail.getText().toString().trim();
    String code = resetCode.getText().toString().trim();
    String np = resetPass.getText().toString().trim();
    if (!isEmail(mail)) { setResetHint("请输入正确的邮箱地址"); return; }
    if (!mailAllowed(mail)) { setResetHint("仅支持常见邮箱（QQ、163、126、Gmail、Outlook 等），临时邮箱无法注册"); return; }
    if (code.length() != 6) { setResetHint("请输入 6 位数字验证码"); return; }
    if (!isStrongPass(np)) { setResetHint("密码至少 8 位，且需包含字母和数字"); return; }
    authBusy = true;
    setAuthButtonsEnabled(false);
    authNotice = 2;
    new Thread(() -> {
      AccountResult r = AccountApi.resetPass(mail, code, np, AccountApi.deviceId(this), AccountApi.deviceFp(this));
      codeHandler.post(() -> {
        authBusy = false;
        setAuthButtonsEnabled(true);
        if (!r.ok) { setResetHint(r.message); return; }
        // The countdown is stopped and the overlay closed before onAuthSuccess saves state and
        // leaves the screen.
        resetLeft = 0;
        tickResetBtn();
        hideResetDialog();
        onAuthSuccess(mail, r);
      });
    }).start();
  }

  // ====================== 设备登录弹层（新设备验证 · 邮箱验证码） ======================
  private View buildDeviceDialog() {
    // Builds the device verification card; doLogin opens it when the server demands a code, and it
    // reuses the stored mail and password.
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setBackground(rounded(COLOR_INPUT_BG, 16));
    panel.setPadding(dp(18), dp(18), dp(18), dp(18));
    panel.setClickable(true);

    TextView t = new TextView(this);
    t.setText("新设备登录验证");
    t.setTextSize(16);
    t.setTypeface(null, Typeface.BOLD);
    t.setTextColor(COLOR_TEXT_MAIN);
    panel.addView(t);

    TextView tip = new TextView(this);
    tip.setText("换设备登录需要邮箱验证码；同一时间只有一台设备在线");
    tip.setTextSize(12);
    tip.setTextColor(COLOR_TEXT_SUB);
    LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tipLp.topMargin = dp(6);
    panel.addView(tip, tipLp);

    devMailText = new TextView(this);
    devMailText.setTextSize(13);
    devMailText.setTextColor(COLOR_PRIMARY);
    LinearLayout.LayoutParams mtLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mtLp.topMargin = dp(10);
    panel.addView(devMailText, mtLp);

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    devCode = createInput("6 位验证码", InputType.TYPE_CLASS_NUMBER);
    row.addView(devCode, new LinearLayout.LayoutParams(0, dp(46), 1));
    devGetBtn = createRowButton("重新发送", COLOR_PRIMARY);
    LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
    gLp.leftMargin = dp(10);
    devGetBtn.setOnClickListener(v -> devRequestCode());
    row.addView(devGetBtn, gLp);
    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowLp.topMargin = dp(10);
    panel.addView(row, rowLp);

    devSubmitBtn = createPrimaryButton("验证并登录");
    devSubmitBtn.setOnClickListener(v -> devSubmit());
    LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    okLp.topMargin = dp(14);
    panel.addView(devSubmitBtn, okLp);

    devHint = new TextView(this);
    devHint.setTextSize(12);
    devHint.setTextColor(COLOR_TEXT_SUB);
    devHint.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    hLp.topMargin = dp(12);
    panel.addView(devHint, hLp);

    devCancelBtn = new TextView(this);
    devCancelBtn.setText("取消");
    devCancelBtn.setTextSize(13.5f);
    devCancelBtn.setTextColor(COLOR_TEXT_SUB);
    devCancelBtn.setGravity(Gravity.CENTER);
    devCancelBtn.setClickable(true);
    devCancelBtn.setPadding(0, dp(14), 0, 0);
    devCancelBtn.setOnClickListener(v -> hideDeviceDialog());
    panel.addView(devCancelBtn);
    return panel;
  }

  /**
   * Null clears the hint.
   */
  private void setDevHint(String s) {
    if (devHint == null) return;
    devHint.setText(s == null ? "" : s);
  }

  /**
   * Stores the credentials for resend and submit, shows the masked address from the server or
   * falls back to the plain one, and seeds the resend countdown.
   */
  private void showDeviceDialog(String mail, String pass, AccountResult r) {
    if (devScrim == null || devCard == null) return;
    devMail = mail == null ? "" : mail;
    devPass = pass == null ? "" : pass;
    String masked = (r == null ? "" : r.maskEmail);
    if (masked == null || masked.length() == 0) masked = devMail;
    // codeTtl is in seconds and rounded to minutes: 300 gives 5 and 90 gives 2; without a positive
    // value, 5 is shown.
    int ttlMin = (r != null && r.codeTtl > 0) ? (int) Math.round(r.codeTtl / 60.0) : 5;
    if (devMailText != null) devMailText.setText("验证码已发送至 " + masked + "（" + ttlMin + " 分钟内有效）");
    if (devCode != null) devCode.setText("");
    setDevHint((r != null && r.message != null && r.message.length() > 0) ? r.message : "输入邮箱收到的 6 位验证码");
    devLeft = 0;
    // A server wait time takes precedence; otherwise a freshly sent code blocks resends for 60
    // seconds, and with neither the button starts enabled.
    if (r != null) {
      if (r.waitSec > 0) devLeft = r.waitSec;
      else if (r.codeSent) devLeft = 60;
    }
    tickDevBtn();
    showOverlay(devScrim, devCard);
    // 立即拉起键盘，直接输入验证码
    showKeyboard(devCode);
  }

  /**
   * Stops the countdown and clears the code and hint; devMail and devPass are kept until the next
   * showDeviceDialog.
   */
  private void hideDeviceDialog() {
    if (devScrim == null) return;
    hideOverlay(devScrim);
    // 关闭前收起键盘
    hideKeyboard(devCode);
    devLeft = 0;
    codeHandler.removeCallbacks(devTick);
    setDevHint("");
    if (devCode != null) devCode.setText("");
    tickDevBtn();
  }

  /** 设备弹层：重新发送（不带验证码再次调登录接口） */
  private void devRequestCode() {
    // A resend calls login again with an empty code, which makes the server send a new code or, if
    // verification is no longer needed, sign straight in.
    if (authBusy) return;
    if (devMail.length() == 0 || devPass.length() == 0) { setDevHint("请重新输入邮箱和密码"); return; }
    if (devLeft > 0) { setDevHint("请 " + devLeft + " 秒后再试"); return; }
    authBusy = true;
    if (devGetBtn != null) devGetBtn.setEnabled(false);
    new Thread(() -> {
      AccountResult r = AccountApi.login(devMail, devPass, "", AccountApi.deviceId(this), AccountApi.deviceFp(this));
      codeHandler.post(() -> {
        authBusy = false;
        if (devGetBtn == null) return;
        devGetBtn.setEnabled(true);
        if (r.needCode) {
          // If neither a wait time nor a sent code comes back, the counter is set to 0 so the
          // button is usable again at once.
          if (r.waitSec > 0) devLeft = r.waitSec;
          else if (r.codeSent) devLeft = 60; else devLeft = 0;
          tickDevBtn();
          setDevHint(r.message);
          return;
        }
        if (!r.ok) { setDevHint(r.message); return; }
        // A plain success still completes the device flow, so the device-specific message is used.
        devVerified = true;
        hideDeviceDialog();
        onAuthSuccess(devMail, r);
      });
    }).start();
  }

  /** 设备弹层：提交验证码 → 成功后进入首页 */
  private void devSubmit() {
    // Only the length of 6 is checked here; a wrong code comes back as needCode and keeps the
    // overlay open with the server's message.
    if (authBusy) return;
    String code = devCode == null || devCode.getText() == null ? "" : devCode.getText().toString().trim();
    if (code.length() != 6) { setDevHint("请输入 6 位数字验证码"); return; }
    authBusy = true;
    if (devSubmitBtn != null) { devSubmitBtn.setEnabled(false); devSubmitBtn.setAlpha(0.6f); }
    new Thread(() -> {
      AccountResult r = AccountApi.login(devMail, devPass, code, AccountApi.deviceId(this), AccountApi.deviceFp(this));
      codeHandler.post(() -> {
        authBusy = false;
        if (devSubmitBtn != null) { devSubmitBtn.setEnabled(true); devSubmitBtn.setAlpha(1f); }
        if (r.needCode) {
          // 仍需验证码（如验证码错误）：停留在验证弹层
          if (r.waitSec > 0) devLeft = r.waitSec; else if (r.codeSent) devLeft = 60;
          tickDevBtn();
          setDevHint(r.message);
          return;
        }
        if (!r.ok) { setDevHint(r.message); return; }
        devVerified = true;
        hideDeviceDialog();
        onAuthSuccess(devMail, r);
      });
    }).start();
  }

  /** 设备弹层：倒计时驱动”重新发送”按钮 */
  private void tickDevBtn() {
    // Always shows seconds and stays disabled until the counter reaches 0.
    if (devGetBtn == null) return;
    if (devLeft <= 0) {
      devGetBtn.setText("重新发送");
      devGetBtn.setTextColor(Color.WHITE);
      devGetBtn.setBackground(rounded(COLOR_PRIMARY, 12));
      devGetBtn.setEnabled(true);
      devGetBtn.setAlpha(1f);
      return;
    }
    devGetBtn.setText(devLeft + "s");
    devGetBtn.setTextColor(Color.WHITE);
    devGetBtn.setBackground(rounded(0xFFC9CED6, 12));
    devGetBtn.setEnabled(false);
    devGetBtn.setAlpha(0.9f);
    devLeft--;
    codeHandler.removeCallbacks(devTick);
    codeHandler.postDelayed(devTick, 1000);
  }

  // ====================== 主按钮禁用（登录/提交复用） ======================
  private void setAuthButtonsEnabled(boolean e) {
    // Only the two tab buttons are toggled; the overlay buttons manage their own enabled state.
    if (loginBtnRef != null) { loginBtnRef.setEnabled(e); loginBtnRef.setAlpha(e ? 1f : 0.6f); }
    if (registerBtnRef != null) { registerBtnRef.setEnabled(e); registerBtnRef.setAlpha(e ? 1f : 0.6f); }
  }

  // ====================== 验证码倒计时 ======================
  private void tickCodeBtn() {
    // Above 60 seconds it shows rounded-up minutes but stays enabled (61 gives 2 minutes), and
    // requestCode then answers with a wait message; at 60 and below it shows seconds and is
    // disabled.
    if (getCodeBtn == null) return;
    if (codeLeft <= 0) {
      getCodeBtn.setText("获取验证码");
      getCodeBtn.setTextColor(Color.WHITE);
      getCodeBtn.setBackground(rounded(COLOR_PRIMARY, 16));
      getCodeBtn.setEnabled(true);
      getCodeBtn.setAlpha(1f);
      return;
    }
    if (codeLeft > 60) {
      int minutes = (codeLeft + 59) / 60;
      getCodeBtn.setText(minutes + "分钟");
      getCodeBtn.setTextColor(Color.WHITE);
      getCodeBtn.setBackground(rounded(0xFFC9CED6, 16));
      getCodeBtn.setEnabled(true);
      getCodeBtn.setAlpha(0.9f);
    } else {
      getCodeBtn.setText(codeLeft + "s");
      getCodeBtn.setTextColor(Color.WHITE);
      getCodeBtn.setBackground(rounded(0xFFC9CED6, 16));
      getCodeBtn.setEnabled(false);
      getCodeBtn.setAlpha(0.9f);
    }
    // The decrement comes after display, so a start of 60 shows 60s down to 1s, and the following
    // tick restores the idle label.
    codeLeft--;
    codeHandler.removeCallbacks(codeTick);
    codeHandler.postDelayed(codeTick, 1000);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // All three countdowns and the tip auto-hide are removed so that no queued tick runs after the
    // activity is gone.
    codeHandler.removeCallbacks(codeTick);
    codeHandler.removeCallbacks(devTick);
    codeHandler.removeCallbacks(resetTick);
    tipHandler.removeCallbacks(tipHide);
  }

  // ========================
  // UI 控件
  // ========================
  private TextView createTab(String s) {
    // Tabs start in the idle colour; applyTabColors sets the real colours once the tab width is
    // known.
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(15);
    t.setGravity(Gravity.CENTER);
    t.setTypeface(null, Typeface.BOLD);
    t.setTextColor(COLOR_TAB_IDLE);
    t.setClickable(true);
    return t;
  }

  private TextView createTitle(String s) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(20);
    t.setTextColor(COLOR_TEXT_MAIN);
    t.setTypeface(null, Typeface.BOLD);
    return t;
  }

  /**
   * The top margin is attached to the view itself, so addView without its own layout params keeps
   * it.
   */
  private TextView createSubTitle(String s, int topDp) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(13);
    t.setTextColor(COLOR_TEXT_SUB);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(topDp);
    t.setLayoutParams(lp);
    return t;
  }

  /**
   * Single-line input with a rounded fill in place of the default underline; the vertical padding
   * is 0 because the callers give a fixed height.
   */
  private EditText createInput(String hint, int inputType) {
    EditText e = new EditText(this);
    e.setHint(hint);
    e.setHintTextColor(COLOR_HINT);
    e.setTextColor(COLOR_TEXT_MAIN);
    e.setTextSize(15);
    e.setInputType(inputType);
    e.setSingleLine(true);
    e.setGravity(Gravity.CENTER_VERTICAL);
    e.setBackground(rounded(COLOR_INPUT_BG, 12));
    e.setPadding(dp(16), 0, dp(16), 0);
    return e;
  }

  private TextView createPrimaryButton(String s) {
    TextView b = new TextView(this);
    b.setText(s);
    b.setTextSize(16);
    b.setTextColor(Color.WHITE);
    b.setGravity(Gravity.CENTER);
    b.setTypeface(null, Typeface.BOLD);
    b.setBackground(rounded(COLOR_PRIMARY, 12));
    b.setClickable(true);
    b.setFocusable(true);
    return b;
  }

  /**
   * Fixed 50 dp height with a top margin given in dp.
   */
  private LinearLayout.LayoutParams fieldLp(int top) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
    lp.topMargin = dp(top);
    return lp;
  }

  /**
   * The radius is given in dp and converted here, so callers pass design values such as 12.
   */
  private GradientDrawable rounded(int c, float r) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(c);
    g.setCornerRadius(dp(r));
    return g;
  }

  private int dp(float v) {
    // Rounds to the nearest pixel; for example, 20 dp at density 2.75 gives 55 px.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private int getStatusBarHeight() {
    int r = 0;
    // Looks up the platform's status bar dimension and returns 0 when the resource is not found.
    int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (id > 0) r = getResources().getDimensionPixelSize(id);
    return r;
  }
}
