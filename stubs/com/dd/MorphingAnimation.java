// Stand-in for com.dd.MorphingAnimation (the served circular-progress-button has another API); not the
// library's code. Animates a StrokeGradientDrawable's shape width, corner radius, fill and stroke colour
// from their current values to the ones set; values not set stay as they are.
package com.dd;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.View;

public class MorphingAnimation {

    private final View mView;
    private final StrokeGradientDrawable mDrawable;
    private int mDuration;
    private Animator.AnimatorListener mListener;
    private Integer mToWidth;
    private Float mToCornerRadius;
    private Integer mToColor;
    private Integer mToStrokeColor;
    private ValueAnimator mAnimator;

    public MorphingAnimation(View view, StrokeGradientDrawable drawable) {
        mView = view;
        mDrawable = drawable;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setListener(Animator.AnimatorListener listener) {
        mListener = listener;
    }

    public void setToWidth(int width) {
        mToWidth = width;
    }

    public void setToCornerRadius(float cornerRadius) {
        mToCornerRadius = cornerRadius;
    }

    public void setToColor(int color) {
        mToColor = color;
    }

    public void setToStrokeColor(int color) {
        mToStrokeColor = color;
    }

    public boolean isRunning() {
        return mAnimator != null && mAnimator.isRunning();
    }

    public void start() {
        // The starting values are read from the drawable's current state. The library instead has
        // setFrom setters for width, corner radius and colours, and animates from those values.
        final int fromWidth = mDrawable.getShapeWidth() < 0 ? mView.getWidth() : mDrawable.getShapeWidth();
        final float fromRadius = mDrawable.getRadiusValue();
        final int fromColor = mDrawable.getColorValue();
        final int fromStroke = mDrawable.getStrokeColor();
        final ArgbEvaluator argb = new ArgbEvaluator();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(Math.max(0, mDuration));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                apply(animation.getAnimatedFraction(), fromWidth, fromRadius, fromColor, fromStroke, argb);
            }
        });
        if (mDuration <= 0) {
            // Applied at once, so values set right after start() are not overwritten by a late frame.
            if (mListener != null) {
                mListener.onAnimationStart(mAnimator);
            }
            apply(1f, fromWidth, fromRadius, fromColor, fromStroke, argb);
            if (mListener != null) {
                mListener.onAnimationEnd(mAnimator);
            }
            return;
        }
        if (mListener != null) {
            mAnimator.addListener(mListener);
        }
        mAnimator.start();
    }

    private void apply(float f, int fromWidth, float fromRadius, int fromColor, int fromStroke, ArgbEvaluator argb) {
        if (mToWidth != null) {
            mDrawable.setShapeWidth((int) (fromWidth + (mToWidth - fromWidth) * f));
        }
        if (mToCornerRadius != null) {
            mDrawable.setCornerRadius(fromRadius + (mToCornerRadius - fromRadius) * f);
        }
        if (mToColor != null) {
            mDrawable.setColor((Integer) argb.evaluate(f, fromColor, mToColor));
        }
        if (mToStrokeColor != null) {
            mDrawable.setStrokeColor((Integer) argb.evaluate(f, fromStroke, mToStrokeColor));
        }
        mView.invalidate();
    }
}
