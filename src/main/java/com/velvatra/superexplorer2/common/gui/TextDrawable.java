/*
 * Draws one line of text, centred on a filled rectangle that covers the drawable's bounds. The
 * text is white, anti-aliased, 11sp with a black shadow, and its size is measured once in the
 * constructor. Alpha and colour filter apply only to the text paint, while the background colour
 * is set through a chained setter.
 */
package com.velvatra.superexplorer2.common.gui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.util.ResUtils;

/**
 * A simple {@link Drawable} that draws text.
 */
@SuppressWarnings("WeakerAccess")
public class TextDrawable extends Drawable {
    private CharSequence text;
    private Paint backgroundPaint;
    private Paint textPaint;
    private int intrinsicWidth;
    private int intrinsicHeight;

    /**
     * @param text the text to be drawn
     */
    public TextDrawable(CharSequence text) {
        this.text = text;
        this.backgroundPaint = new Paint();

        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setShadowLayer(ResUtils.convertDpToPx(3), 0f, 0f, Color.BLACK);
        this.textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
          SEApp.getRes().getDisplayMetrics()));

        // Adds 0.5 before the cast to round the measured width to the nearest pixel rather than
        // truncating it.
        this.intrinsicWidth = (int)(this.textPaint.measureText(this.text, 0, this.text.length()) + 0.5);
        // With a null argument this returns the font's recommended line spacing, which serves as
        // the height.
        this.intrinsicHeight = this.textPaint.getFontMetricsInt(null);
    }

    public TextDrawable setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, backgroundPaint);
        // Rebuilds the colour as white RGB under the current alpha, so an alpha of 128 gives
        // 0x80FFFFFF.
        textPaint.setColor((textPaint.getAlpha() << 24) | (Color.WHITE & 0x00FFFFFF));
        // With CENTER alignment x is the horizontal middle, but y is the baseline, so glyphs sit
        // mostly above centre.
        canvas.drawText(text, 0, text.length(), bounds.centerX(), bounds.centerY(), textPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
    }
}
