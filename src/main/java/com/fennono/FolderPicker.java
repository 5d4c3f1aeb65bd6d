/*
 * Shows a modal bottom-sheet folder browser over a host view group and reports the chosen
 * directory path through an OnPick callback. The constructor settles on a starting directory.
 * show() builds a dimmed overlay and a sheet with a header, path row, scrolling list and footer,
 * then calls load() to fill the list. Each list row calls load() again, which replaces the rows in
 * place and updates the shared cur, pathView and pathScroll state. Both footer buttons call hide()
 * and then the callback: one passes cur, the other an empty string.
 */
package com.fennono;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance owns at most the overlay held in shade, which show() creates and hide() detaches.
 */
class FolderPicker {
    /**
     * ARGB colours reused for the text, the secondary text, the dividers and the accent buttons.
     */
    private static final int C_TEXT = 0xFF1A1A1C;
    private static final int C_SUB = 0xFF6B7280;
    private static final int C_LINE = 0xFFEFF1F4;
    private static final int C_ACCENT = 0xFF4C6FFF;

    private final Activity act;
    private final ViewGroup host;
    private final OnPick cb;
    private FrameLayout shade;
    private LinearLayout listBox;
    private TextView pathView;
    private HorizontalScrollView pathScroll;
    /**
     * Absolute path of the directory now listed; only load() and the constructor change it, and
     * the confirm button reads it.
     */
    private String cur;

    /**
     * A null initialPath, or one that is not an existing directory, falls back to external
     * storage, so cur starts as an absolute path.
     */
    FolderPicker(Activity a, ViewGroup container, String initialPath, OnPick cb) {
        this.act = a;
        this.host = container;
        this.cb = cb;
        File f = initialPath == null ? null : new File(initialPath);
        if (f == null || !f.isDirectory()) f = Environment.getExternalStorageDirectory();
        this.cur = f.getAbsolutePath();
    }

    /**
     * Does nothing without a host. The views are attached first and then load(cur) runs, because
     * load() fills listBox and pathView only when they are not null.
     */
    void show() {
        if (host == null) return;
        shade = new FrameLayout(act);
        shade.setBackgroundColor(0x99000000);
        // A clickable overlay catches taps outside the sheet and dismisses the picker.
        shade.setClickable(true);
        shade.setOnClickListener(v -> hide());

        LinearLayout sheet = new LinearLayout(act);
        sheet.setOrientation(LinearLayout.VERTICAL);
        // Making the sheet clickable consumes taps on its blank areas, so they do not reach the
        // overlay's dismiss listener.
        sheet.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        // Radii come as x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two corners are rounded.
        bg.setCornerRadii(new float[] { dp(22), dp(22), dp(22), dp(22), 0, 0, 0, 0 });
        sheet.setBackground(bg);
        sheet.setElevation(dp(18));

        View handle = new View(act);
        GradientDrawable hb = new GradientDrawable();
        hb.setColor(0xFFD9DDE3);
        hb.setCornerRadius(dp(3));
        handle.setBackground(hb);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(dp(38), dp(5));
        hlp.gravity = Gravity.CENTER_HORIZONTAL;
        hlp.topMargin = dp(10);
        sheet.addView(handle, hlp);

        sheet.addView(header());
        sheet.addView(pathRow());
        sheet.addView(divider(C_LINE));

        ScrollView sv = new ScrollView(act);
        sv.setVerticalScrollBarEnabled(false);
        listBox = new LinearLayout(act);
        listBox.setOrientation(LinearLayout.VERTICAL);
        sv.addView(listBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A fixed 280dp height keeps the sheet the same size however many folders are listed.
        sheet.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280)));

        sheet.addView(divider(C_LINE));
        sheet.addView(footer());

        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.BOTTOM;
        shade.addView(sheet, slp);

        host.addView(shade, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        load(cur);

        // Entrance animation start state: the overlay is transparent and the sheet sits 560dp
        // below its resting place, then both animate in.
        shade.setAlpha(0f);
        sheet.setTranslationY(dp(560));
        shade.animate().alpha(1f).setDuration(180).start();
        sheet.animate().translationY(0).setDuration(240)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * shade is cleared before the animations start, so a second call during the fade-out hits the
     * early return. The overlay is removed from the host only when its fade ends.
     */
    void hide() {
        final FrameLayout ov = shade;
        if (ov == null || ov.getParent() == null) return;
        shade = null;
        // The sheet is the overlay's only child, added in show().
        View sheet = ov.getChildAt(0);
        if (sheet != null) sheet.animate().translationY(dp(560)).setDuration(200).start();
        ov.animate().alpha(0f).setDuration(190)
                .withEndAction(() -> host.removeView(ov)).start();
    }

    private View header() {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(20), dp(12), dp(12), dp(4));
        TextView t = new TextView(act);
        t.setText("选择工作区文件夹");
        t.setTextSize(16);
        t.setTextColor(C_TEXT);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        r.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView x = new TextView(act);
        x.setText("✕");
        x.setTextSize(16);
        x.setTextColor(0xFF8A8F98);
        x.setPadding(dp(12), dp(6), dp(12), dp(6));
        x.setClickable(true);
        x.setOnClickListener(v -> hide());
        r.addView(x);
        return r;
    }

    private View pathRow() {
        pathScroll = new HorizontalScrollView(act);
        pathScroll.setHorizontalScrollBarEnabled(false);
        pathScroll.setPadding(dp(20), 0, dp(20), dp(10));
        pathView = new TextView(act);
        pathView.setTextSize(12);
        pathView.setTextColor(C_SUB);
        pathView.setSingleLine(true);
        pathScroll.addView(pathView);
        return pathScroll;
    }

    private View footer() {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(16), dp(12), dp(16), dp(16));

        TextView reset = new TextView(act);
        reset.setText("恢复默认");
        reset.setTextSize(14);
        reset.setTextColor(C_ACCENT);
        reset.setGravity(Gravity.CENTER);
        GradientDrawable rb = new GradientDrawable();
        rb.setColor(Color.TRANSPARENT);
        rb.setStroke(dp(1), 0x334C6FFF);
        rb.setCornerRadius(dp(12));
        reset.setBackground(rb);
        reset.setPadding(dp(10), dp(11), dp(10), dp(11));
        reset.setClickable(true);
        // Hides the picker and reports an empty string instead of a path.
        reset.setOnClickListener(v -> { hide(); cb.onPick(""); });
        r.addView(reset, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView use = new TextView(act);
        use.setText("使用这个文件夹");
        use.setTextSize(14);
        use.setTextColor(Color.WHITE);
        use.setGravity(Gravity.CENTER);
        GradientDrawable ub = new GradientDrawable();
        ub.setColor(C_ACCENT);
        ub.setCornerRadius(dp(12));
        use.setBackground(ub);
        use.setPadding(dp(10), dp(11), dp(10), dp(11));
        use.setClickable(true);
        // Reports the directory shown at the moment of the tap.
        use.setOnClickListener(v -> {
            String p = cur;
            hide();
            cb.onPick(p);
        });
        LinearLayout.LayoutParams useLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        useLp.leftMargin = dp(10);
        r.addView(use, useLp);
        return r;
    }

    private View divider(int color) {
        View v = new View(act);
        v.setBackgroundColor(color);
        // A height of at least one pixel keeps the line visible where dp(1) rounds to 0, for
        // example at density 0.4, where round(0.4) = 0.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        return v;
    }

    /**
     * A path that is not a directory is ignored, and the current listing stays. Otherwise the list
     * is rebuilt in this order: an up row when a parent exists (a filesystem root has none), then
     * the sorted visible subdirectories, or a centred empty-state message when there are none.
     */
    private void load(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) return;
        cur = dir.getAbsolutePath();
        if (pathView != null) pathView.setText(cur);
        // The scroll is posted so that it runs after layout has measured the new text, which keeps
        // the deepest part of a long path in view.
        if (pathScroll != null) pathScroll.post(() -> pathScroll.fullScroll(View.FOCUS_RIGHT));
        if (listBox == null) return;
        listBox.removeAllViews();
        File parent = dir.getParentFile();
        if (parent != null) {
            listBox.addView(row("上一级", parent.getAbsolutePath(), true));
            listBox.addView(divider(0xFFF7F8FA));
        }
        File[] all = null;
        // listFiles() returns null when the directory cannot be read, and an exception is caught
        // here too. Either way the list shows the empty-state message.
        try { all = dir.listFiles(); } catch (Throwable ignore) { all = null; }
        // Only visible (non-dot) subdirectories are listed
        List<File> dirs = new ArrayList<>();
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                File f = all[i];
                if (f == null) continue;
                String n = f.getName();
                if (n == null || n.length() == 0 || n.charAt(0) == '.') continue;
                boolean d = false;
                // Each entry's isDirectory check is guarded on its own, so a single failing entry
                // is skipped instead of aborting the listing.
                try { d = f.isDirectory(); } catch (Throwable ignore) { d = false; }
                if (d) dirs.add(f);
            }
        }
        // Sorted by name without regard to case, so "alpha", "Beta" and "camera" appear in that
        // order.
        Collections.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (int i = 0; i < dirs.size(); i++) {
            File f = dirs.get(i);
            listBox.addView(row(f.getName(), f.getAbsolutePath(), false));
            listBox.addView(divider(0xFFF7F8FA));
        }
        if (dirs.isEmpty()) {
            TextView e = new TextView(act);
            e.setText("此文件夹里没有子文件夹");
            e.setTextSize(13);
            e.setTextColor(0xFF9AA0A6);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, dp(28), 0, dp(28));
            listBox.addView(e, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private View row(String name, String targetPath, boolean up) {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(20), dp(12), dp(18), dp(12));
        r.setClickable(true);
        // Tapping a row navigates in place: load() replaces the list contents and updates cur.
        r.setOnClickListener(v -> load(targetPath));
        ImageView ic = new ImageView(act);
        ic.setImageBitmap(up ? arrowUpBitmap(dp(18), 0xFF9AA0A6) : folderBitmap(dp(18), 0xFF8FA8FF));
        r.addView(ic, new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView t = new TextView(act);
        t.setText(name);
        t.setTextSize(14);
        t.setTextColor(up ? C_SUB : C_TEXT);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tl.leftMargin = dp(12);
        r.addView(t, tl);
        TextView go = new TextView(act);
        go.setText("›");
        go.setTextSize(16);
        go.setTextColor(0xFFC4C8CF);
        r.addView(go);
        return r;
    }

    /**
     * Draws a filled folder as two rounded rectangles, a small tab at the top left and a wider
     * body below it. The size is clamped to 1 because a bitmap cannot have a zero dimension.
     */
    private Bitmap folderBitmap(int s, int color) {
        if (s < 1) s = 1;
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        // At s = 18 the tab spans roughly x 1.08 to 8.28 and y 2.88 to 7.2.
        c.drawRoundRect(new RectF(s * 0.06f, s * 0.16f, s * 0.46f, s * 0.40f), s * 0.08f, s * 0.08f, p);
        c.drawRoundRect(new RectF(s * 0.06f, s * 0.28f, s * 0.94f, s * 0.84f), s * 0.12f, s * 0.12f, p);
        return b;
    }

    /**
     * Draws an upward chevron with two round-capped strokes. Like folderBitmap, the size is
     * clamped to at least 1.
     */
    private Bitmap arrowUpBitmap(int s, int color) {
        if (s < 1) s = 1;
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // The stroke width scales with size but never drops below 1.6px; at s = 18 it is 18 × 0.14
        // = 2.52px.
        p.setStrokeWidth(Math.max(1.6f, s * 0.14f));
        p.setColor(color);
        // Both strokes meet at the apex (0.5s, 0.32s); at s = 18 that point is (9, 5.76).
        c.drawLine(s * 0.22f, s * 0.62f, s * 0.50f, s * 0.32f, p);
        c.drawLine(s * 0.50f, s * 0.32f, s * 0.78f, s * 0.62f, p);
        return b;
    }

    /**
     * Converts density-independent units to whole pixels by rounding; at density 2.75, dp(22) =
     * round(60.5) = 61.
     */
    private int dp(float v) {
        return Math.round(v * act.getResources().getDisplayMetrics().density);
    }
}
