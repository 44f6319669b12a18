/*
 * Shows path tabs in a horizontal scroll view. notifyDataSetChanged clears the row and asks the
 * TabProvider for each tab view. It wires clicks and long clicks to the TabClickListener by
 * position, marks the provider's current item as selected, and then scrolls that tab into view in
 * a posted runnable. The provider and the listener are read only when the tabs are rebuilt or
 * clicked, so tabs appear only after notifyDataSetChanged.
 */
package com.velvatra.superexplorer2.common.gui;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontally scrolling row of path tabs. The tabs come from a TabProvider; the current tab is
 * selected and scrolled into view. Its only child is the LinearLayout holding the tabs.
 */
public class BreadcrumbStrip extends HorizontalScrollView {

    public interface TabClickListener {
        void onTabClicked(int position);

        void onTabLongClicked(int position);
    }

    public interface TabProvider {
        int getTabCount();

        int getCurrentItem();

        View getTabView(int position);

        int getPageIconResId(int position);
    }

    private final LinearLayout tabContainer;
    private TabClickListener tabClickListener;
    private TabProvider tabProvider;

    public BreadcrumbStrip(Context context) {
        this(context, null);
    }

    public BreadcrumbStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BreadcrumbStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the tab container to at least the strip's width when the tabs
        // are narrower.
        setFillViewport(true);
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTabClickListener(TabClickListener listener) {
        tabClickListener = listener;
    }

    public void setTabProvider(TabProvider provider) {
        tabProvider = provider;
    }

    /**
     * Rebuilds the tabs from the provider. Called off the main thread (a panel's browse thread
     * changes the explorer), it is posted to the main thread and runs there.
     */
    public void notifyDataSetChanged() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The call runs again on the main thread through the view's message queue, so the
            // provider is read there and not on the calling thread.
            post(this::notifyDataSetChanged);
            return;
        }
        tabContainer.removeAllViews();
        if (tabProvider == null) {
            return;
        }
        final int current = tabProvider.getCurrentItem();
        for (int i = 0; i < tabProvider.getTabCount(); i++) {
            View tab = tabProvider.getTabView(i);
            // A view that already has a parent cannot be added, so a tab view held elsewhere is
            // detached first.
            if (tab.getParent() instanceof ViewGroup) {
                ((ViewGroup) tab.getParent()).removeView(tab);
            }
            // Each tab captures its own index, so its listeners report that position.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabClickListener != null) {
                        tabClickListener.onTabClicked(position);
                    }
                }
            });
            tab.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (tabClickListener != null) {
                        tabClickListener.onTabLongClicked(position);
                        // A long click is consumed only when a listener exists; returning false
                        // otherwise leaves the event to the view's default handling.
                        return true;
                    }
                    return false;
                }
            });
            tab.setSelected(i == current);
            ViewGroup.LayoutParams lp = tab.getLayoutParams();
            // Tabs that already have LinearLayout params keep them; any other tab keeps its width,
            // or WRAP_CONTENT when it has no params, and fills the height.
            if (lp instanceof LinearLayout.LayoutParams) {
                tabContainer.addView(tab);
            } else {
                tabContainer.addView(tab, new LinearLayout.LayoutParams(
                        lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                // The index captured before the loop is used, and scrolling is posted so it reads
                // the tabs' positions later rather than right after they were added.
                scrollToTab(current);
            }
        });
    }

    private void scrollToTab(int position) {
        // An index outside the tabs, such as -1, skips scrolling.
        if (position < 0 || position >= tabContainer.getChildCount()) {
            return;
        }
        View tab = tabContainer.getChildAt(position);
        // keep the current tab at the end of the visible part, or at the start when wider
        int target = tab.getRight() - getWidth() + getPaddingLeft() + getPaddingRight();
        // Example with no padding and a 400 px wide strip. A tab spanning 500 to 700 gives target
        // 300, and min(300, 500) scrolls to 300, so the tab ends at the right edge. A tab spanning
        // 100 to 600 gives target 200, min(200, 100) is 100, and the scroll starts at the tab.
        // Results below zero clamp to 0.
        smoothScrollTo(Math.max(0, Math.min(target, tab.getLeft())), 0);
    }
}
