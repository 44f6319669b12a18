// Stand-in for com.balysv.materialmenu.MaterialMenuDrawable (material-menu is not served); not the
// library's code. Draws a three-line icon (burger, arrow or check) and morphs between the shapes.
package com.balysv.materialmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

public class MaterialMenuDrawable extends Drawable {

    public enum IconState {
        BURGER, ARROW, CHECK
    }

    /** A morph between two icon states, driven by setTransformationOffset. */
    public enum AnimationState {
        BURGER_ARROW(IconState.BURGER, IconState.ARROW);

        final IconState first;
        final IconState second;

        AnimationState(IconState first, IconState second) {
            this.first = first;
            this.second = second;
        }
    }

    public enum Stroke {
        THIN(2);

        final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    private static final int ICON_DP = 40;
    private static final long DURATION = 300;

    // Three lines (x1, y1, x2, y2) per icon state in a 24 unit box. The arrow points right and is
    // turned half a circle, so burger to arrow spins the icon round.
    private static final float[][] BURGER = {{5, 7, 19, 7}, {5, 12, 19, 12}, {5, 17, 19, 17}};
    private static final float[][] ARROW = {{12, 5, 19, 12}, {5, 12, 19, 12}, {12, 19, 19, 12}};
    private static final float[][] CHECK = {{10, 18, 20, 7}, {4, 13, 10, 18}, {4, 13, 10, 18}};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final float[][] mLine = new float[3][4];

    private IconState mFrom = IconState.BURGER;
    private IconState mTo = IconState.BURGER;
    private float mFraction;
    private float mRotation;
    private IconState mCurrent = IconState.BURGER;
    private ValueAnimator mAnimator;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeWidth(stroke.dp * mDensity);
    }

    /**
     * Morphs from the shown state to the given one.
     *
     * @param drawTouchCircle kept for the caller's signature; no touch circle is drawn.
     */
    public void animateIconState(final IconState state, boolean drawTouchCircle) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        final IconState from = mCurrent;
        final float fromRotation = mRotation;
        final float toRotation = rotationOf(state);
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                mFrom = from;
                mTo = state;
                mFraction = f;
                mRotation = fromRotation + (toRotation - fromRotation) * f;
                invalidateSelf();
            }
        });
        mCurrent = state;
        mAnimator.start();
    }

    /**
     * Shows the morph of animationState at offset: 0 is its first state, 1 its second, and 2 the
     * first again after a full turn.
     */
    public void setTransformationOffset(AnimationState animationState, float offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        offset = Math.max(0f, Math.min(2f, offset));
        mFrom = animationState.first;
        mTo = animationState.second;
        mFraction = offset <= 1f ? offset : 2f - offset;
        mRotation = offset * 180f;
        mCurrent = mFraction < 0.5f ? mFrom : mTo;
        if (mRotation >= 360f) {
            mRotation = 0f;
        }
        invalidateSelf();
    }

    private static float rotationOf(IconState state) {
        return state == IconState.ARROW ? 180f : 0f;
    }

    private static float[][] linesOf(IconState state) {
        switch (state) {
            case ARROW:
                return ARROW;
            case CHECK:
                return CHECK;
            default:
                return BURGER;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float[][] from = linesOf(mFrom);
        float[][] to = linesOf(mTo);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                mLine[i][j] = from[i][j] + (to[i][j] - from[i][j]) * mFraction;
            }
        }
        // 24 units span 24 dp of the 40 dp icon, scaled with the bounds.
        float scale = Math.min(b.width(), b.height()) / (float) ICON_DP;
        float unit = mDensity * scale;
        canvas.save();
        canvas.translate(b.exactCenterX(), b.exactCenterY());
        canvas.rotate(mRotation);
        canvas.scale(unit, unit);
        canvas.translate(-12f, -12f);
        float strokeWidth = mPaint.getStrokeWidth();
        mPaint.setStrokeWidth(strokeWidth / unit);
        for (float[] l : mLine) {
            canvas.drawLine(l[0], l[1], l[2], l[3], mPaint);
        }
        mPaint.setStrokeWidth(strokeWidth);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (ICON_DP * mDensity);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (ICON_DP * mDensity);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
