/*
 * Draws one faint dot for each page of a ViewPager, plus a solid dot that slides between them as
 * the pager scrolls. The pager is read only for the page count and the starting page. The caller
 * must route scroll and selection events to this view, which updates its position and then passes
 * each event on to the optional listener.
 */
package com.velvatra.superexplorer2.common.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.velvatra.superexplorer2.util.ResUtils;

/**
 * Row of dots, one per page of a ViewPager, with a filled dot following the scroll position.
 * It is itself the page change listener to feed (it passes the events on to its own listener).
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = ResUtils.convertDpToPx(4);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * The page and the fraction scrolled past it, as last reported by the pager; together they
     * place the solid dot.
     */
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pagePaint.setColor(0x66FFFFFF);
        fillPaint.setColor(0xFFFFFFFF);
    }

    /** Shows the pages of the pager; the caller routes the page events to this view. */
    public void setViewPagerWithoutListener(ViewPager pager) {
        viewPager = pager;
        currentPage = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getCount() {
        // With no pager or no adapter the count is zero, so the view measures to its padding only
        // and draws nothing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Each dot is two radii wide and the gaps are two radii, which matches the four-radius
        // spacing in onDraw. For three pages with a 4 pixel radius, 24 plus 16 gives 40 pixels
        // plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * radius * 2 + Math.max(0, count - 1) * radius * 2);
        int height = (int) (getPaddingTop() + getPaddingBottom() + radius * 2 + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        float spacing = radius * 4;
        float total = (count - 1) * spacing;
        // The row is centred in whatever width the layout gave the view.
        float startX = getWidth() / 2f - total / 2;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, cy, radius, pagePaint);
        }
        // On page 1 with an offset of 0.5, the solid dot sits halfway between the second and third
        // dots.
        canvas.drawCircle(startX + (currentPage + pageOffset) * spacing, cy, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While the last reported offset is nonzero, scroll events place the dot. A selection
        // moves the dot only when no partial scroll is pending.
        if (pageOffset == 0) {
            currentPage = position;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
