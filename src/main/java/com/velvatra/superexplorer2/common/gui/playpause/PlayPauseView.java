/*
 * Custom view that draws an accent-coloured circle with a white glyph that morphs between play and
 * pause as progress goes from 0 to 1. setState starts a 200 ms animation of progress toward the
 * new state's end value and redraws each frame. onDraw builds two four-cornered paths from
 * progress: at 0 they are the left and right halves of the play triangle, and at 1 they are the
 * two pause bars.
 */
package com.velvatra.superexplorer2.common.gui.playpause;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velvatra.superexplorer2.common.res.SEResources;

/**
 * Round play/pause button: state 0 shows the play triangle, state 1 the pause bars; a change of
 * state morphs one shape into the other.
 */
public class PlayPauseView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path leftPath = new Path();
    private final Path rightPath = new Path();
    private int state;
    /** 0 = play, 1 = pause. */
    private float progress;
    private ValueAnimator animator;

    public PlayPauseView(Context context) {
        this(context, null);
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayPauseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circlePaint.setColor(SEResources.getAccentColor());
        glyphPaint.setColor(0xFFFFFFFF);
        setClickable(true);
    }

    /** 1 while playing (pause is shown), 0 otherwise (play is shown). */
    public void setState(int state) {
        // Setting the current state again does nothing and leaves any running animation alone.
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (animator != null) {
            // The new animation starts from the current progress, so reversing midway continues
            // from the shape on screen.
            animator.cancel();
        }
        // Any state other than 1 animates toward play.
        animator = ValueAnimator.ofFloat(progress, state == 1 ? 1f : 0f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Circle and glyph use the shorter side, so the button stays round in a non-square box.
        float size = Math.min(w, h);
        float cx = w / 2, cy = h / 2;
        canvas.drawCircle(cx, cy, size / 2, circlePaint);

        float g = size * 0.36f;           // glyph box
        // At play the glyph shifts right by 8% of its box, 2.88 px for a 36 px box, and the shift
        // shrinks to nothing at pause.
        float left = cx - g / 2 + (1 - progress) * g * 0.08f;
        float top = cy - g / 2;
        float barWidth = g / 3;
        float gap = g - 2 * barWidth;
        // play: one triangle split in two halves; pause: two bars. Interpolate the corners.
        float midTopPlay = top + g / 4, midBottomPlay = top + g * 3 / 4;
        // For size 100 (g = 36) at progress 0, both inner edges sit at left+18 with corners at
        // top+9 and top+27, halfway along the triangle's slopes. At progress 1 they move to
        // left+12 and left+24 and reach top and top+36, giving two 12 px bars with a 12 px gap.
        float x1 = left + lerp(g / 2, barWidth, progress);
        float x2 = left + lerp(g / 2, barWidth + gap, progress);
        float yTop1 = lerp(midTopPlay, top, progress);
        float yBottom1 = lerp(midBottomPlay, top + g, progress);
        float xRight = left + g;
        // The right edge shrinks to the triangle's tip at cy for play and spreads to full height
        // for pause.
        float yRightTop = lerp(cy, top, progress);
        float yRightBottom = lerp(cy, top + g, progress);

        leftPath.reset();
        leftPath.moveTo(left, top);
        leftPath.lineTo(x1, yTop1);
        leftPath.lineTo(x1, yBottom1);
        leftPath.lineTo(left, top + g);
        leftPath.close();

        rightPath.reset();
        rightPath.moveTo(x2, yTop1);
        rightPath.lineTo(xRight, yRightTop);
        rightPath.lineTo(xRight, yRightBottom);
        rightPath.lineTo(x2, yBottom1);
        rightPath.close();

        canvas.drawPath(leftPath, glyphPaint);
        canvas.drawPath(rightPath, glyphPaint);
    }

    private static float lerp(float a, float b, float t) {
        // t = 0 gives a and t = 1 gives b.
        return a + (b - a) * t;
    }
}
