/*
 * Draws a small filled circle with a number in it in the upper-right area of the drawable's
 * bounds, used as a count badge. The badge stays invisible until setCount supplies text; draw then
 * sizes the circle from the bounds and centres the text on it. The paints and the text size are
 * fixed in the constructor from app resources, so only the text and the visibility change later.
 */
package com.torsavo.miasmat.gui.badge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.torsavo.miasmat.R;

public class BadgeDrawable extends Drawable {

    private float textSize;
    private Paint circlePaint;
    private Paint textPaint;
    /**
     * Reused on every draw to measure the text, so draw does not allocate a Rect each frame.
     */
    private Rect textBounds = new Rect();
    private String text = "";

    /**
     * Stays false until the first setCount, and nothing here sets it back, so once shown the badge
     * stays visible.
     */
    private boolean visible = false;

    public BadgeDrawable(Context context) {
        textSize = context.getResources().getDimension(R.dimen.mm_badge_text_size);

        circlePaint = new Paint();
        circlePaint.setColor(ContextCompat.getColor(context, R.color.mm_color_warn));
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(context, R.color.mm_color_white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!visible) return;

        // The badge circle sits in the top-right corner of the bounds
        Rect rect = this.getBounds();
        float width = rect.right - rect.left;
        float height = rect.bottom - rect.top;
        // Radius is a quarter of the shorter side, less small margins; for 48x48 bounds: min 48,
        // /2 = 24, -1 = 23, /2 = 11.5, giving a centre at x = 48 - 11.5 - 1 = 35.5, y = 12.5.
        float radius = (Math.min(width, height) / 2 - 1) / 2;
        float centerX = width - radius - 1;
        float centerY = radius + 1;
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        float textHeight  = textBounds.bottom - textBounds.top;

        // drawText's y is the baseline, so adding half the measured glyph height pushes the
        // baseline down enough to centre the text vertically on the circle; the CENTER alignment
        // set in the constructor centres it horizontally on centerX.
        canvas.drawText(text, centerX, centerY + textHeight / 2.0f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }


    /**
     * Any count is shown as given, zero and negatives included; the redraw is posted to the
     * activity's UI thread, so callers on other threads can use it.
     */
    public void setCount(Activity activity, int count) {
        this.text = Integer.toString(count);
        this.visible = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        });
    }

}
