/*
 * Draws a base drawable with a foreground drawn over it, and refits the foreground into the middle
 * of the base whenever the bounds change.
 */
package com.velvatra.superexplorer2.thumbs.iconset;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.util.DrawableWrapper;
import com.velvatra.superexplorer2.util.ResUtils;

public class ForegroundDrawable extends DrawableWrapper {

    private Drawable foreground;
    private int inset;

    public ForegroundDrawable(Drawable base, Drawable foreground) {
        super(base);
        this.foreground = foreground;
        inset = ResUtils.convertDpToPx(6);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // width/√2 is the side of a square inscribed in a circle of that width. The margin is half
        // the space left over plus the 6 dp inset. For width 96 and an inset of 12, that is 14 +
        // 12 = 26, so the foreground spans 26..70. Only the width is used, so all four sides get
        // the same margin.
        final int inset_ = (int) ((bounds.width() - rectSize(bounds)) / 2d) + inset;
        if (foreground != null) {
            foreground.setBounds(bounds.left + inset_, bounds.top + inset_, bounds.right - inset_,
                    bounds.bottom - inset_);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (foreground != null) {
            foreground.draw(canvas);
        }
    }

    double rectSize(Rect bounds) {
        return bounds.width() / Math.sqrt(2);
    }

}
