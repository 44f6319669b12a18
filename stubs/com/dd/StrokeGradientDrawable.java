// Stand-in for com.dd.StrokeGradientDrawable (the served circular-progress-button has another API); not
// the library's code. A GradientDrawable that remembers its fill, stroke and corner radius, and can draw
// its shape narrower than its bounds, centred, so a button can morph to a circle.
package com.dd;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

public class StrokeGradientDrawable extends GradientDrawable {

    private int mStrokeWidth;
    private int mStrokeColor;
    private int mColor;
    private float mRadius;
    private int mShapeWidth = -1;
    private final Rect mFullBounds = new Rect();

    public StrokeGradientDrawable() {
        setShape(RECTANGLE);
    }

    public int getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = strokeWidth;
        setStroke(strokeWidth, mStrokeColor);
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        setStroke(mStrokeWidth, strokeColor);
    }

    /** The fill colour last set, the default colour of a list. */
    public int getColorValue() {
        return mColor;
    }

    @Override
    public void setColor(int argb) {
        mColor = argb;
        super.setColor(argb);
    }

    @Override
    public void setColor(ColorStateList colorStateList) {
        if (colorStateList != null) {
            mColor = colorStateList.getDefaultColor();
        }
        super.setColor(colorStateList);
    }

    public float getRadiusValue() {
        return mRadius;
    }

    @Override
    public void setCornerRadius(float radius) {
        mRadius = radius;
        super.setCornerRadius(radius);
    }

    /** Width of the drawn shape, centred in the bounds; -1 fills the bounds. */
    public int getShapeWidth() {
        return mShapeWidth;
    }

    public void setShapeWidth(int width) {
        mShapeWidth = width;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mShapeWidth < 0 || mShapeWidth >= bounds.width()) {
            super.draw(canvas);
            return;
        }
        mFullBounds.set(bounds);
        int left = bounds.left + (bounds.width() - mShapeWidth) / 2;
        setBounds(left, mFullBounds.top, left + mShapeWidth, mFullBounds.bottom);
        super.draw(canvas);
        setBounds(mFullBounds);
    }
}
