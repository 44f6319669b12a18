/*
 * Draws a progress bar whose filled area is a speed graph. setProgress stores each speed in a
 * per-step sample array and tracks the highest speed. onDraw builds a closed path from the
 * bottom-left corner through one point per step up to the current progress, carrying the last
 * sample forward over steps that have none. setMaxProgress resizes the samples, and a progress
 * lower than the previous one clears them. Indeterminate mode replaces the graph with a sweeping
 * band that schedules its own redraws.
 */
package com.velvatra.superexplorer2.common.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;

/**
 * Progress bar that also plots the transfer speed over the progress: the filled part is a graph
 * of the speed measured at each percent (scaled to the highest speed seen), with a title on
 * the left and a line at the current progress. In indeterminate mode a band sweeps across instead.
 */
public class GraphProgressBar2 extends View {

    private int maxProgress = 100;
    private int progress;
    private int speed;
    /** Speed sample per progress step, -1 where none was taken. */
    private int[] samples = new int[101];
    private int maxSpeed;
    private String leftText;
    private boolean indeterminate;
    private long indeterminateStart;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public GraphProgressBar2(Context context) {
        this(context, null);
    }

    public GraphProgressBar2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphProgressBar2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int color = SEResources.getMainColor();
        fillPaint.setColor(color);
        // An alpha of 90 out of 255 keeps the fill translucent over the background.
        fillPaint.setAlpha(90);
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ResUtils.convertDpToPx(2));
        backgroundPaint.setColor(0x14808080);
        textPaint.setColor(0xFF808080);
        textPaint.setTextSize(ResUtils.convertDpToPx(12));
        resetSamples();
    }

    private void resetSamples() {
        samples = new int[maxProgress + 1];
        java.util.Arrays.fill(samples, -1);
        maxSpeed = 0;
    }

    public void setMaxProgress(int max) {
        // A maximum of at least 1 keeps the step width in onDraw finite, and the current progress
        // is pulled down to the new maximum.
        maxProgress = Math.max(1, max);
        progress = Math.min(progress, maxProgress);
        resetSamples();
        invalidate();
    }

    /**
     * @param progress progress up to the max progress
     * @param speed    current speed (any unit; the graph is relative)
     */
    public void setProgress(int progress, int speed) {
        // A lower progress than the last one clears all samples and maxSpeed. For example, going
        // from 80 to 10 starts an empty graph.
        if (progress < this.progress) {
            resetSamples();
        }
        // Clamping keeps the sample index in range: 150 with a maximum of 100 is stored at 100,
        // and -5 is stored at 0.
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        this.speed = speed;
        samples[this.progress] = speed;
        // maxSpeed only grows until a reset, so an earlier peak keeps scaling the whole graph.
        maxSpeed = Math.max(maxSpeed, speed);
        invalidate();
    }

    public void setLeftText(String text) {
        leftText = text;
        invalidate();
    }

    public void setIndeterminateMode(boolean indeterminate) {
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate;
            // Resetting the start time makes the sweep begin from the left each time the mode
            // changes.
            indeterminateStart = System.currentTimeMillis();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is 72dp, limited by the parent's spec; the width uses the default
        // sizing.
        int height = resolveSize(ResUtils.convertDpToPx(72), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float bottom = getPaddingTop() + h;
        canvas.drawRect(left, getPaddingTop(), left + w, bottom, backgroundPaint);

        // ascent() is negative, so subtracting it puts the text baseline about one text height
        // below the top, plus a 4dp gap.
        float textTop = getPaddingTop() - textPaint.ascent() + ResUtils.convertDpToPx(4);
        float graphTop = textTop + textPaint.descent() + ResUtils.convertDpToPx(4);
        // The graph height is kept at least 1 px, even on a very short view.
        float graphHeight = Math.max(1, bottom - graphTop);

        if (indeterminate) {
            float band = w / 4f;
            // phase runs from 0 to 1 every 1500 ms, and the band travels from one band-width left
            // of the view to its right edge. With w = 400, band = 100 and phase = 0.5, start is
            // left - 100 + 250 = left + 150.
            float phase = ((System.currentTimeMillis() - indeterminateStart) % 1500) / 1500f;
            float start = left - band + phase * (w + band);
            canvas.drawRect(Math.max(left, start), graphTop, Math.min(left + w, start + band), bottom, fillPaint);
            // Each indeterminate draw schedules the next one, so the animation runs only while the
            // mode is on.
            postInvalidateOnAnimation();
        } else if (progress > 0) {
            float step = w / (float) maxProgress;
            path.reset();
            path.moveTo(left, bottom);
            // last starts at 0, so steps before the first sample lie on the bottom line.
            int last = 0;
            for (int i = 0; i <= progress; i++) {
                if (samples[i] >= 0) {
                    last = samples[i];
                }
                // y scales the carried sample against maxSpeed. With maxSpeed 200, last 50 and
                // graphHeight 40, y is bottom - 10. While no positive speed has been seen, the
                // line sits at half height.
                float y = maxSpeed > 0 ? bottom - graphHeight * last / (float) maxSpeed : bottom - graphHeight / 2;
                path.lineTo(left + i * step, y);
            }
            // The path drops back to the baseline at the current progress, so the filled region
            // ends there.
            path.lineTo(left + progress * step, bottom);
            path.close();
            canvas.drawPath(path, fillPaint);
            canvas.drawLine(left + progress * step, graphTop, left + progress * step, bottom, linePaint);
        }

        if (leftText != null) {
            canvas.drawText(leftText, left + ResUtils.convertDpToPx(4), textTop, textPaint);
        }
    }
}
