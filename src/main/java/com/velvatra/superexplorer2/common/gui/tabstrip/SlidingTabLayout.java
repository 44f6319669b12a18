/*
 * Shows one tab per page of a ViewPager inside a horizontal scroll view and draws a coloured bar
 * under the current tab. setViewPager rebuilds the tabs from the adapter's page titles and
 * registers an internal page listener. That listener moves the bar and the scroll position as the
 * pager scrolls, marks the selected tab, and forwards every event to the outside listener. The
 * custom tab view and even distribution settings take effect only on the next setViewPager,
 * because tabs are built there.
 */
package com.velvatra.superexplorer2.common.gui.tabstrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatra.superexplorer2.util.ResUtils;

/**
 * Scrollable row of tabs, one per page title of a ViewPager, with an indicator under the
 * selected tab that follows the pager scrolling. Tapping a tab selects its page. Page events are
 * passed on to the listener set with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * A single instance, so it can be removed from the old pager when another pager is set.
     */
    private final InternalPageListener internalPageListener = new InternalPageListener();
    /**
     * 0 means the built-in bold text tab is used.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    /**
     * The selected tab is scrolled to this distance from the left edge, so part of the tab before
     * it stays in view.
     */
    private final int titleOffset = ResUtils.convertDpToPx(24);

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip over the full width when the tabs are narrower, which
        // lets evenly distributed tabs share that width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /** Layout of a tab and the id of its TextView for the title. */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs are dropped and the listener is moved off the previous pager before the new
        // pager is wired; a null pager just leaves the strip empty.
        tabStrip.removeAllViews();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(internalPageListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(internalPageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs; only another setViewPager call builds them.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView title;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // The title view may be missing from a custom layout; the tab is then added
                // without a title.
                title = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                title = createDefaultTabView(getContext());
                tabView = title;
            }
            if (title != null) {
                title.setText(adapter.getPageTitle(i));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    distributeEvenly ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (distributeEvenly) {
                lp.weight = 1;
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only moves the pager; its page listener then updates the selection and
                    // the scroll position.
                    viewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView, lp);
        }
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        int padding = ResUtils.convertDpToPx(16);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Scrolls to the pager's current tab when the view is attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        // The target is the tab's left edge plus the drag distance, minus titleOffset except for
        // the first tab at rest; for example, tab 2 at left 300px with a 72px titleOffset gives
        // 228.
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Scroll events for a position without a tab are still forwarded but move nothing.
            if (position < tabStrip.getChildCount()) {
                tabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTitle = tabStrip.getChildAt(position);
                // The drag fraction times the tab width; for example, offset 0.5 on a 200px tab
                // scrolls 100px further.
                int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
                scrollToTab(position, extraOffset);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered so that onPageSelected knows whether scroll events are still moving the
            // bar.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already moves the bar; when the pager is
            // idle, no scroll events follow, so the bar and the scroll position are set here
            // directly.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }

    /** The row of tabs; draws the selection indicator under the selected tab. */
    static class TabStrip extends LinearLayout {
        /**
         * Indicator colours, picked per tab index by cycling through the array; by default a
         * single colour.
         */
        int[] colors = {0xFF33B5E5};
        private final Paint paint = new Paint();
        private final int indicatorHeight = ResUtils.convertDpToPx(3);
        /**
         * Page index, together with selectionOffset, which is the 0-to-1 fraction of the drag
         * towards the next page.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing on so the indicator
            // appears.
            setWillNotDraw(false);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int childCount = getChildCount();
            if (childCount == 0) {
                return;
            }
            // Clamped so that a position past the last tab draws under the last tab.
            View selected = getChildAt(Math.min(selectedPosition, childCount - 1));
            float left = selected.getLeft();
            float right = selected.getRight();
            // The colour uses the unclamped position modulo the colour count; for example,
            // position 4 with 3 colours picks colors[1].
            int color = colors[selectedPosition % colors.length];
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View next = getChildAt(selectedPosition + 1);
                // The edges move towards the next tab in proportion to the offset; for example,
                // offset 0.25 between lefts of 0 and 200 gives 50.
                left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
                right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
            }
            paint.setColor(color);
            // Drawn across the bottom indicatorHeight pixels of the strip.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
        }
    }
}
