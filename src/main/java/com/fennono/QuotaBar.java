/*
 * Rounded quota bar: setValues clamps its inputs and asks for a redraw, and onDraw paints the full
 * track, then a gradient fill whose width is left/total of the view.
 */
package com.fennono;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** 配额条：底色满铺，剩余部分渐变填充。剩余少时填充换警示色，归零时底色换警示色。 */
class QuotaBar extends View {
    private static final int C_TRACK = 0xFFEDEFF3;
    private static final int C_FILL_A = 0xFF4C6FFF;
    private static final int C_FILL_B = 0xFF8FB3FF;
    private static final int C_TRACK_WARN = 0xFFFBE3E4;
    private static final int C_WARN_A = 0xFFE5484D;
    private static final int C_WARN_B = 0xFFFF9A9E;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * total starts at 1 so onDraw never divides by zero before setValues runs.
     */
    private int left = 0, total = 1;

    QuotaBar(Context ctx) {
        super(ctx);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    void setValues(int left, int total) {
        // A total of 0 or less becomes 1 and left is clamped to 0..total; e.g. setValues(-3, 0)
        // gives left 0, total 1.
        this.total = total > 0 ? total : 1;
        this.left = left < 0 ? 0 : left;
        if (this.left > this.total) this.left = this.total;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas cvs) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // A radius of half the height gives fully round ends.
        float r = h / 2f;
        boolean warn = left <= 0;                     // 归零时底色换警示
        trackPaint.setColor(warn ? C_TRACK_WARN : C_TRACK);
        rect.set(0, 0, w, h);
        cvs.drawRoundRect(rect, r, r, trackPaint);

        float frac = (float) left / total;
        if (frac <= 0f) return;
        float fw = w * frac;
        // The fill is never narrower than its height, so its ends stay round; e.g. w 300, h 12, 1
        // of 100 gives 3 px, raised to 12.
        if (fw < h) fw = h;
        // At or below 18% the fill turns to the warning gradient; e.g. 18 of 100 warns, 19 does
        // not.
        boolean nearZero = frac <= 0.18f;
        fillPaint.setShader(new LinearGradient(0, 0, Math.max(fw, 1f), 0,
                nearZero ? C_WARN_A : C_FILL_A, nearZero ? C_WARN_B : C_FILL_B, Shader.TileMode.CLAMP));
        rect.set(0, 0, fw, h);
        cvs.drawRoundRect(rect, r, r, fillPaint);
        // Clears the shader so no gradient stays on the paint between draws.
        fillPaint.setShader(null);
    }
}
