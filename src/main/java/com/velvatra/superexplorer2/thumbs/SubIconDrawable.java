/*
 * Draws a wrapped thumbnail drawable with a second icon over its bottom-right corner.
 */
package com.velvatra.superexplorer2.thumbs;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.util.DrawableWrapper;

public class SubIconDrawable extends DrawableWrapper {
    private Drawable subIcon;

    public SubIconDrawable(Drawable thumb, Drawable icon) {
        super(thumb);
        this.subIcon = icon;
    }
    @Override
    protected void onBoundsChange(Rect bounds) {
        // The overlay is a square half the shorter side, e.g. bounds 0,0,100,60 give an edge of 30
        // and a square from 70,30 to 100,60.
        int smallEdge = Math.min(bounds.width() / 2, bounds.height() / 2);

        int left = bounds.right - smallEdge;
        int top = bounds.bottom - smallEdge;
        subIcon.setBounds(left, top, bounds.right, bounds.bottom);
    }
    @Override
    public void draw(Canvas canvas) {
        // The thumbnail draws first so the icon lands on top.
        super.draw(canvas);
        subIcon.draw(canvas);
    }

}
