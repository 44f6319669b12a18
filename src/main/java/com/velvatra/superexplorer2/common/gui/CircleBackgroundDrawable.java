/*
 * Draws a filled circle as wide as the smaller side of its bounds, with an optional icon centred
 * inside it. The icon is placed whenever the bounds or the padding change, so drawing only paints
 * the circle and the icon already in place. Alpha changes both the circle and the icon, while a
 * color filter changes only the icon.
 */
package com.velvatra.superexplorer2.common.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.res.SEResources;

/**
 * An icon drawn centred on a filled circle (the main color unless one is given). The icon is
 * inset by the padding, a fifth of the size by default.
 */
public class CircleBackgroundDrawable extends Drawable {

    private final Drawable icon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A negative value means no explicit padding. The inset is then a fifth of the size, and the
     * intrinsic size adds nothing.
     */
    private int padding = -1;

    public CircleBackgroundDrawable(Drawable icon, Context context) {
        this(icon);
    }

    public CircleBackgroundDrawable(Drawable icon) {
        this(icon, SEResources.getMainColor(), true);
    }

    @SuppressWarnings("deprecation")
    public CircleBackgroundDrawable(int iconRes, int color) {
        this(SEApp.getRes().getDrawable(iconRes), color, true);
    }

    private CircleBackgroundDrawable(Drawable icon, int color, boolean unused) {
        // Mutating the icon lets the alpha and color filter set here change it without touching
        // other drawables that share its constant state.
        this.icon = icon != null ? icon.mutate() : null;
        paint.setColor(color);
    }

    /** Space between the circle's edge and the icon, in pixels. */
    public void setPadding(int padding) {
        this.padding = padding;
        // The bounds have not changed, so the icon is placed again here directly, using the new
        // padding.
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (icon == null) {
            return;
        }
        int size = Math.min(bounds.width(), bounds.height());
        // For bounds of 100 by 80 with no padding, the size is 80, the inset 16 and the icon 48
        // pixels square, centred in the bounds.
        int inset = padding >= 0 ? padding : size / 5;
        // Padding larger than half the size would give a negative size, so the icon shrinks to
        // zero instead.
        int iconSize = Math.max(0, size - 2 * inset);
        int left = bounds.centerX() - iconSize / 2;
        int top = bounds.centerY() - iconSize / 2;
        icon.setBounds(left, top, left + iconSize, top + iconSize);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        if (icon != null) {
            icon.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return icon == null ? -1 : icon.getIntrinsicWidth() + 2 * Math.max(padding, 0);
    }

    @Override
    public int getIntrinsicHeight() {
        return icon == null ? -1 : icon.getIntrinsicHeight() + 2 * Math.max(padding, 0);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        if (icon != null) {
            icon.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (icon != null) {
            icon.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
