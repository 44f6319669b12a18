/*
 * Draws one bar per wizard step along the bottom edge, and turns a tap into a step index for the
 * listener. setPageCount and setCurrentPage only store their value and invalidate. Drawing and
 * hit-testing share tabWidth, so the bars and the tap areas always line up.
 */
package com.velvatra.superexplorer2.common.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Row of step marks for a wizard: steps up to the current one in the accent colour, the current
 * one taller, later steps grey. Tapping a step reports it to the listener.
 */
public class StepPagerStrip extends View {
    /**
     * Translucent grey (alpha 0x40) for steps after the current one.
     */
    private static final int COLOR_NEXT = 0x40888888;

    private int mPageCount;
    /**
     * Not checked against mPageCount; if it is out of range, no bar is drawn taller.
     */
    private int mCurrentPage;
    private OnPageSelectedListener mListener;

    private final Paint mPreviousPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    /**
     * Pixel sizes derived from dp once in the constructor; at density 2 they are 6, 10 and 4 px.
     */
    private final float mTabHeight;
    private final float mSelectedTabHeight;
    private final float mTabSpacing;

    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }

    public StepPagerStrip(Context context) {
        this(context, null);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mTabHeight = 3 * density;
        mSelectedTabHeight = 5 * density;
        mTabSpacing = 2 * density;

        // Fallback used unless the theme's colorAccent resolves to a literal colour value.
        int accent = 0xFF33B5E5;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            accent = value.data;
        }
        mSelectedPaint.setColor(accent);
        mPreviousPaint.setColor(accent);
        // Set after setColor so it replaces the accent's alpha; earlier steps look dimmer than the
        // current one.
        mPreviousPaint.setAlpha(0x99);
        mNextPaint.setColor(COLOR_NEXT);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        mListener = listener;
    }

    public void setPageCount(int count) {
        mPageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for the selected bar plus vertical padding; ceil keeps a fractional pixel
        // height from being cut off.
        int height = (int) Math.ceil(mSelectedTabHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float tabWidth() {
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Gaps are taken off before dividing: 300 px available, 4 steps and 4 px spacing give (300
        // - 12) / 4 = 72 px per bar.
        return mPageCount == 0 ? 0 : (available - (mPageCount - 1) * mTabSpacing) / mPageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount == 0) {
            return;
        }
        float width = tabWidth();
        // Bars share one bottom line, so the taller current bar grows upward.
        float bottom = getHeight() - getPaddingBottom();
        for (int i = 0; i < mPageCount; i++) {
            float left = getPaddingLeft() + i * (width + mTabSpacing);
            float height = i == mCurrentPage ? mSelectedTabHeight : mTabHeight;
            mRect.set(left, bottom - height, left + width, bottom);
            // Below the current index uses previous, equal uses selected, above uses next.
            Paint paint = i < mCurrentPage ? mPreviousPaint : i == mCurrentPage ? mSelectedPaint : mNextPaint;
            canvas.drawRect(mRect, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The gesture is claimed on down only when there are steps, since this view only
            // receives the later UP if it does.
            return mPageCount > 0;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mListener != null && mPageCount > 0) {
            float width = tabWidth() + mTabSpacing;
            // Each step owns its bar plus the gap after it: with 72 + 4 = 76 px and no padding, x
            // = 160 gives step 2.
            int position = width <= 0 ? 0 : (int) ((event.getX() - getPaddingLeft()) / width);
            // Taps in the padding or past the last bar are clamped to the first or last step.
            position = Math.max(0, Math.min(mPageCount - 1, position));
            mListener.onPageStripSelected(position);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
