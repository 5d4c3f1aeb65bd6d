/*
 * Shows one HTML string either as scrollable monospace source or rendered in a WebView, with
 * floating buttons to close, to copy the source, and to switch between the two modes. start()
 * packs the string and two mode flags into Intent extras, and onCreate() reads them, builds the
 * whole view tree in code, pads the root by the system bar and keyboard insets, and ends by
 * calling applyMode(). applyMode() swaps which content view is visible, restyles the two pills and
 * loads the page into the WebView the first time preview is shown. Copying puts the unmodified
 * string on the clipboard and shows a tip that a main-thread Handler hides two seconds later.
 */
package com.fennono;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public class view extends Activity {

    /**
     * start() hands the content over as Intent extras, and onCreate() reads them into these
     * fields, so a restored screen keeps its page and a newer start() call changes no open screen.
     */
    private String pendingHtml;
    private boolean pendingCodeMode = false;
    private boolean pendingPreviewable = true;

    /**
     * Passes previewable as true, so both mode pills are shown.
     */
    public static void start(Activity host, String html, boolean codeMode) {
        start(host, html, codeMode, true);
    }

    /**
     * The extra keys must match the ones onCreate() reads: "html", "code_mode" and "previewable".
     * Because host is an Activity, the intent needs no new-task flag and the screen opens in the
     * host's task.
     */
    public static void start(Activity host, String html, boolean codeMode, boolean previewable) {
        Intent i = new Intent(host, view.class);
        i.putExtra("html", html);
        i.putExtra("code_mode", codeMode);
        i.putExtra("previewable", previewable);
        host.startActivity(i);
    }

    private WebView webView;
    private ScrollView codeScroll;
    private TextView codeTv;
    private TextView codePill;
    private TextView previewPill;
    private ImageView closeIcon;
    private ImageView copyIcon;
    private TextView tipLine;
    /**
     * Both run on the main thread because they change tipLine. tip() cancels a pending hide by
     * passing this same Runnable instance to removeCallbacks().
     */
    private final Handler tipHandler = new Handler(Looper.getMainLooper());
    private final Runnable tipHide = () -> {
        if (tipLine != null) tipLine.setVisibility(View.GONE);
    };

    private static final int COLOR_CODE_TEXT = 0xFF333333;
    private static final int COLOR_CODE_BG = 0xFFFFFFFF;
    private View modeWrap;
    private static final int COLOR_TAB_ACTIVE_BG = 0xFF4C6FFF;
    private static final int COLOR_TAB_ACTIVE_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TAB_IDLE_BG = 0xFFF0F2F5;
    private static final int COLOR_TAB_IDLE_TEXT = 0xFF666666;
    private static final int COLOR_CLOSE_BG = 0xF2FFFFFF;
    private static final int COLOR_LINE = 0xFFE5E7EB;

    /**
     * Set the first time preview is shown, so the page is loaded only once. Switching back to code
     * and then to preview again keeps the WebView's current page instead of reloading it.
     */
    private boolean previewLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView(), because Window.requestFeature() throws once content
        // has been added.
        enableEdgeToEdge();
        pendingHtml = getIntent().getStringExtra("html");
        pendingCodeMode = getIntent().getBooleanExtra("code_mode", false);
        pendingPreviewable = getIntent().getBooleanExtra("previewable", true);

        // A missing "html" extra becomes an empty string, so the code view shows nothing and no
        // null reaches setText().
        String html = pendingHtml != null ? pendingHtml : "";

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(COLOR_CODE_BG);

        codeScroll = new ScrollView(this);
        codeScroll.setBackgroundColor(COLOR_CODE_BG);
        codeScroll.setVisibility(View.GONE);
        // The 56dp top band holds the floating buttons: an 8dp top margin plus 40dp buttons ends
        // at 48dp, which leaves an 8dp gap above the code.
        codeScroll.setPadding(0, dp(56), 0, 0);
        codeScroll.setClipToPadding(true);

        // The nested horizontal scroller lets long source lines run past the screen width instead
        // of wrapping. This works because both the text and the scroller are WRAP_CONTENT.
        HorizontalScrollView hScroll = new HorizontalScrollView(this);
        codeTv = new TextView(this);
        codeTv.setText(html);
        codeTv.setTextSize(13);
        codeTv.setTextColor(COLOR_CODE_TEXT);
        codeTv.setTypeface(Typeface.MONOSPACE);
        codeTv.setLineSpacing(dp(4), 1.0f);
        codeTv.setPadding(dp(16), dp(16), dp(16), dp(16));
        hScroll.addView(codeTv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        codeScroll.addView(hScroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(codeScroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The WebView starts hidden and empty. Its content is loaded lazily by applyMode() the
        // first time preview mode is chosen.
        webView = new WebView(this);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(true);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setLoadsImagesAutomatically(true);
        ws.setBlockNetworkImage(false);
        ws.setBlockNetworkLoads(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setTextZoom(100);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setSupportMultipleWindows(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setWebViewClient(new PreviewWebViewClient());
        webView.setWebChromeClient(new PreviewChromeClient());
        webView.setBackgroundColor(COLOR_CODE_BG);
        webView.setVisibility(View.GONE);
        FrameLayout.LayoutParams webLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Uses a margin rather than padding, and keeps the same 56dp band as the code view so the
        // page starts below the buttons.
        webLp.topMargin = dp(56);
        root.addView(webView, webLp);

        closeIcon = new ImageView(this);
        closeIcon.setImageBitmap(makeArrowBitmap(dp(20), COLOR_CODE_TEXT));
        // makeArrowBitmap() draws a downward chevron. A 90 degree clockwise view rotation turns it
        // to point left.
        closeIcon.setRotation(90);
        closeIcon.setClickable(true);
        closeIcon.setFocusable(true);
        closeIcon.setPadding(dp(9), dp(9), dp(9), dp(9));
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(COLOR_CLOSE_BG);
        closeBg.setStroke(dp(1), COLOR_LINE);
        closeIcon.setBackground(closeBg);
        // Finishing the activity leads to onDestroy(), which tears the WebView down.
        closeIcon.setOnClickListener(v -> finish());
        // Elevation draws the button above the content views, which set none.
        closeIcon.setElevation(dp(10));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                dp(40), dp(40));
        closeLp.gravity = Gravity.TOP | Gravity.START;
        closeLp.leftMargin = dp(16);
        closeLp.topMargin = dp(8);
        root.addView(closeIcon, closeLp);

        copyIcon = new ImageView(this);
        copyIcon.setImageBitmap(makeCopyBitmap(dp(20), COLOR_CODE_TEXT));
        copyIcon.setClickable(true);
        copyIcon.setFocusable(true);
        copyIcon.setPadding(dp(9), dp(9), dp(9), dp(9));
        GradientDrawable copyBg = new GradientDrawable();
        copyBg.setShape(GradientDrawable.OVAL);
        copyBg.setColor(COLOR_CLOSE_BG);
        copyBg.setStroke(dp(1), COLOR_LINE);
        copyIcon.setBackground(copyBg);
        copyIcon.setOnClickListener(v -> copyHtml());
        copyIcon.setElevation(dp(10));
        FrameLayout.LayoutParams copyLp = new FrameLayout.LayoutParams(
                dp(40), dp(40));
        copyLp.gravity = Gravity.TOP | Gravity.START;
        // 64dp is 16 + 40 + 8: the close button's margin, plus its width, plus an 8dp gap. The
        // inset listener re-asserts the same sum.
        copyLp.leftMargin = dp(64);
        copyLp.topMargin = dp(8);
        root.addView(copyIcon, copyLp);

        codePill = createPill("代码");
        previewPill = createPill("预览");
        // The first pill switches to code mode and the second to preview. Only the second can ever
        // trigger the WebView load.
        codePill.setOnClickListener(v -> applyMode(true));
        previewPill.setOnClickListener(v -> applyMode(false));

        LinearLayout pillRow = new LinearLayout(this);
        pillRow.setOrientation(LinearLayout.HORIZONTAL);
        pillRow.setGravity(Gravity.CENTER_VERTICAL);
        pillRow.addView(codePill, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        previewLp.leftMargin = dp(8);
        pillRow.addView(previewPill, previewLp);

        // Kept as a field so the inset listener, the previewable check and applyMode() can hide
        // the row or raise it.
        modeWrap = pillRow;
        modeWrap.setElevation(dp(10));
        FrameLayout.LayoutParams pillsLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        pillsLp.gravity = Gravity.TOP | Gravity.END;
        pillsLp.rightMargin = dp(16);
        pillsLp.topMargin = dp(8);
        root.addView(pillRow, pillsLp);

        tipLine = new TextView(this);
        tipLine.setTextSize(12.5f);
        tipLine.setTextColor(Color.WHITE);
        tipLine.setGravity(Gravity.CENTER);
        GradientDrawable tipBg = new GradientDrawable();
        tipBg.setColor(0xE623282F);
        tipBg.setCornerRadius(dp(14));
        tipLine.setBackground(tipBg);
        tipLine.setPadding(dp(16), dp(10), dp(16), dp(10));
        tipLine.setVisibility(View.GONE);
        FrameLayout.LayoutParams tipLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        tipLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Measured from the bottom of the root's padded area, so the tip stays above the
        // navigation bar and keyboard padding the listener adds.
        tipLp.bottomMargin = dp(56);
        root.addView(tipLine, tipLp);

        setContentView(root);

        // Pads the root by the bar, cutout and keyboard insets so content and overlays stay clear
        // of them. The padding already shifts every child, so the overlays keep fixed dp margins
        // rather than adding inset values.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top, bottom, left, right;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                top = bars.top;
                left = bars.left;
                right = bars.right;
                // Takes the larger value so the keyboard and the navigation bar are not counted
                // twice. For example, a 48px bar and an 800px keyboard give 800.
                bottom = Math.max(bars.bottom, ime.bottom);
            } else {
                // Older API levels give one combined system-window inset per edge.
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
            }

            v.setPadding(left, top, right, bottom);

            if (closeIcon != null) {
                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) closeIcon.getLayoutParams();
                int wantTop = dp(8);
                int wantLeft = dp(16);
                // Calls setLayoutParams() only when a margin differs, so a routine inset dispatch
                // does not request another layout pass.
                if (lp.topMargin != wantTop || lp.leftMargin != wantLeft) {
                    lp.topMargin = wantTop;
                    lp.leftMargin = wantLeft;
                    closeIcon.setLayoutParams(lp);
                }
                // bringToFront() moves the child to the end of root's child list, so it draws and
                // takes touches above the content views.
                closeIcon.bringToFront();
            }
            if (copyIcon != null) {
                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) copyIcon.getLayoutParams();
                int wantTop = dp(8);
                int wantLeft = dp(16) + dp(40) + dp(8);
                if (lp.topMargin != wantTop || lp.leftMargin != wantLeft) {
                    lp.topMargin = wantTop;
                    lp.leftMargin = wantLeft;
                    copyIcon.setLayoutParams(lp);
                }
                copyIcon.bringToFront();
            }
            if (modeWrap != null) {
                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) modeWrap.getLayoutParams();
                int wantTop = dp(8);
                int wantRight = dp(16);
                if (lp.topMargin != wantTop || lp.rightMargin != wantRight) {
                    lp.topMargin = wantTop;
                    lp.rightMargin = wantRight;
                    modeWrap.setLayoutParams(lp);
                }
                modeWrap.bringToFront();
            }
            // Insets are returned unconsumed.
            return insets;
        });
        // Asks for an inset pass so the listener runs for the first layout.
        root.requestApplyInsets();

        // With preview disabled, code mode is forced and the pill row is hidden. The preview pill
        // is the only other caller of applyMode(false), so the WebView never loads.
        if (!pendingPreviewable) {
            pendingCodeMode = true;
            if (modeWrap != null) {
                modeWrap.setVisibility(View.GONE);
            }
        }
        applyMode(pendingCodeMode);
    }

    /**
     * Each call toggles the two content views and the pill styles, and shows the copy button only
     * in code mode. The bringToFront() calls run in order, so the last one raised is on top:
     * close, then the pills, then copy.
     */
    private void applyMode(boolean isCode) {
        if (codeScroll != null) {
            codeScroll.setVisibility(isCode ? View.VISIBLE : View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(isCode ? View.GONE : View.VISIBLE);
        }
        stylePill(codePill, isCode);
        stylePill(previewPill, !isCode);
        if (!isCode && !previewLoaded && webView != null) {
            // The flag is set before loading, so a later preview switch skips the load even while
            // the page is still loading.
            previewLoaded = true;
            String html = pendingHtml != null ? pendingHtml : "";
            html = injectViewport(html);
            // Relative URLs in the page resolve against BASE_URL, and the page runs with that
            // https origin. The null history URL leaves no extra history entry.
            webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
        }
        if (copyIcon != null) {
            copyIcon.setVisibility(isCode ? View.VISIBLE : View.GONE);
        }
        if (closeIcon != null) {
            closeIcon.bringToFront();
        }
        if (modeWrap != null) {
            modeWrap.bringToFront();
        }
        if (copyIcon != null) {
            copyIcon.bringToFront();
        }
    }

    /**
     * Sets only text, shape and padding. Colours and background come from stylePill().
     */
    private TextView createPill(String text) {
        TextView pill = new TextView(this);
        pill.setText(text);
        pill.setTextSize(13);
        pill.setGravity(Gravity.CENTER);
        pill.setTypeface(null, Typeface.BOLD);
        pill.setPadding(dp(14), dp(7), dp(14), dp(7));
        pill.setClickable(true);
        pill.setFocusable(true);
        return pill;
    }

    private void stylePill(TextView pill, boolean active) {
        if (pill == null) return;
        // A new drawable on each call keeps the two pills from sharing one mutable background.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(16));
        if (active) {
            bg.setColor(COLOR_TAB_ACTIVE_BG);
            pill.setTextColor(COLOR_TAB_ACTIVE_TEXT);
        } else {
            bg.setColor(COLOR_TAB_IDLE_BG);
            pill.setTextColor(COLOR_TAB_IDLE_TEXT);
        }
        pill.setBackground(bg);
    }

    static final String BASE_URL = "https://fennono.local/";
    static final String CENTER_JS = "(function(){ /* 保持空实现 */ })();";

    /**
     * Matches tags on a lowercased copy and cuts the original at the same indices, so the inserted
     * tag keeps the original casing around it. A viewport meta written in any of the three quoting
     * forms leaves the string unchanged.
     */
    static String injectViewport(String html) {
        String low = html.toLowerCase(Locale.ROOT);
        if (low.contains("name=\"viewport\"")
                || low.contains("name='viewport'")
                || low.contains("name=viewport")) {
            return html;
        }
        int headIdx = low.indexOf("<head");
        // "<header" is no head tag, so the search goes on past it.
        while (headIdx >= 0 && headIdx + 5 < low.length() && Character.isLetterOrDigit(low.charAt(headIdx + 5))) headIdx = low.indexOf("<head", headIdx + 1);
        // With "<head lang=x>", the character after "<head" is a space, so the match stands and
        // the meta goes after that tag's closing '>'.
        if (headIdx >= 0) {
            // The search for '>' starts at the tag. A tag cut off with no '>' falls through to the
            // <html> path or to the prefix path.
            int close = html.indexOf('>', headIdx);
            if (close >= 0) {
                return html.substring(0, close + 1)
                        + "<meta name=\"viewport\" content=\"width=device-width, " +
                        "initial-scale=1, maximum-scale=5, user-scalable=yes\">"
                        + html.substring(close + 1);
            }
        }
        // With no head tag, a new head is added after the html tag. For example, "<html><body>hi"
        // finds '>' at index 5 and becomes "<html><head><meta …></head><body>hi".
        int htmlIdx = low.indexOf("<html");
        if (htmlIdx >= 0) {
            int close = html.indexOf('>', htmlIdx);
            if (close >= 0) {
                return html.substring(0, close + 1)
                        + "<head><meta name=\"viewport\" content=\"width=device-width, " +
                        "initial-scale=1, maximum-scale=5, user-scalable=yes\"></head>"
                        + html.substring(close + 1);
            }
        }
        // For a bare fragment such as "<p>hi</p>", the meta tag is simply put in front.
        return "<meta name=\"viewport\" content=\"width=device-width, " +
                "initial-scale=1, maximum-scale=5, user-scalable=yes\">" + html;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading about:blank before destroy() clears the page first. Setting the field to null
        // makes the later null checks in applyMode() skip the WebView.
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Lets the window draw behind transparent status and navigation bars. The root's inset padding
     * from onCreate() keeps the content clear of them.
     */
    private void enableEdgeToEdge() {
        Window w = getWindow();
        w.requestFeature(Window.FEATURE_NO_TITLE);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns contrast enforcement off so the system adds no scrim and the bars stay fully
            // transparent.
            w.setNavigationBarContrastEnforced(false);
            w.setStatusBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
        } else {
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Light bars get dark icons, which stay readable over the white content background.
        setLightSystemBars(true);
    }

    private void setLightSystemBars(boolean light) {
        Window w = getWindow();
        View decor = w.getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController ctrl = w.getInsetsController();
            if (ctrl == null) return;
            int flags = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The mask holds both bits, so passing 0 clears them and changes no other appearance
            // bits.
            ctrl.setSystemBarsAppearance(light ? flags : 0, flags);
        } else {
            int vis = decor.getSystemUiVisibility();
            if (light) {
                // Changes only the two light-bar bits and keeps the other visibility flags set in
                // enableEdgeToEdge().
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                vis &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            decor.setSystemUiVisibility(vis);
        }
    }

    /**
     * At 40px, the stroke is 5.6px and the lines run (8.8,12.8) to (20,27.2) to (31.2,12.8),
     * making a V that points down.
     */
    private Bitmap makeArrowBitmap(int size, int color) {
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(size * 0.14f);
        p.setColor(color);

        float m = 0.32f * size;
        float ty = 0.68f * size;
        float mid = size * 0.5f;
        c.drawLine(size * 0.22f, m, mid, ty, p);
        c.drawLine(mid, ty, size * 0.78f, m, p);
        return bm;
    }

    private void copyHtml() {
        // Copies the string as received, without the viewport tag that the preview load adds.
        String html = pendingHtml != null ? pendingHtml : "";
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Returns silently when no clipboard service is available, so no tip is shown.
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("fennono-html", html);
        cm.setPrimaryClip(clip);
        tip("已复制");
    }

    private void tip(String msg) {
        if (msg == null || msg.length() == 0) return;
        if (tipLine == null) return;
        tipLine.setText(msg);
        tipLine.setVisibility(View.VISIBLE);
        // Cancels any earlier hide first, so repeated copies restart the full two seconds instead
        // of an old timer cutting the tip short.
        tipHandler.removeCallbacks(tipHide);
        tipHandler.postDelayed(tipHide, 2000);
    }

    /**
     * Draws two offset rounded squares. The front one is filled white before its outline so it
     * hides the back square's overlapped edges. At 40px, the back square spans x 12–34.4, y
     * 5.6–28, the front square spans x 5.6–28, y 12–34.4, and the corners are 6.4.
     */
    private Bitmap makeCopyBitmap(int size, int color) {
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.09f);
        float corner = size * 0.16f;
        float l = size * 0.30f, t = size * 0.14f;
        float r = size * 0.86f, b = size * 0.70f;
        c.drawRoundRect(l, t, r, b, corner, corner, p);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setStyle(Paint.Style.FILL);
        bg.setColor(Color.WHITE);
        float l2 = size * 0.14f, t2 = size * 0.30f;
        float r2 = size * 0.70f, b2 = size * 0.86f;
        c.drawRoundRect(l2, t2, r2, b2, corner, corner, bg);
        c.drawRoundRect(l2, t2, r2, b2, corner, corner, p);
        return bm;
    }

    /**
     * Rounds to the nearest pixel. For example, 56dp at density 2.75 gives 154px.
     */
    private int dp(float v) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }
}
