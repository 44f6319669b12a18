package com.velvatra.superexplorer2.common.gui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import com.velvatra.superexplorer2.util.ResUtils;

/**
 * Colour drawable that paints a separate strip, sized to the status bar, across the top.
 */
public class WindowBackground extends ColorDrawable {
    private int statusBarColor;
    private Paint statusBarPaint;
    private Rect statusBarRect;
    private Point windowSize;

    public WindowBackground(int mainColor, int statusBarColor) {
        super(mainColor);
        this.statusBarColor = statusBarColor;
        // Size is read once here; the strip and clip do not follow later window size changes.
        this.windowSize = ResUtils.getWindowSize();

        int statusBarHeight = ResUtils.getStatusBarHeight();
        this.statusBarRect = new Rect(0, 0, windowSize.x, statusBarHeight);

        this.statusBarPaint = new Paint();
        statusBarPaint.setColor(statusBarColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // statusBarColor 0 skips the strip and lets the main colour fill the whole canvas.
        // the clip is undone afterwards, or the window's content would be drawn clipped below the strip
        int count = canvas.save();
        if(statusBarColor != 0) {
            canvas.drawRect(statusBarRect, statusBarPaint);
            // Clips below the strip so the main colour does not paint over it.
            canvas.clipRect(0, statusBarRect.bottom, statusBarRect.right, windowSize.y);
        }
        super.draw(canvas);
        canvas.restoreToCount(count);
    }
}
