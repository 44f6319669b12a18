/*
 * Abstraction over a scrollable list or grid view, so callers can attach listeners, adapters,
 * headers and footers and read layout values without knowing the concrete widget. Most methods
 * mirror the standard Android list and grid view calls. The rest add a check callback, a second
 * long-press callback, removal of touch and scroll listeners, a data-change hook and a report of
 * the list type.
 */
package com.velvatra.superexplorer2.common.interfaces;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.velvatra.superexplorer2.common.gui.lists.ListType;

public interface SolidListView {

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener);

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener);

    public void setOnCheckListener(OnCheckListener listener);

    /**
     * Called with the adapter position of an item reported as checked.
     */
    interface OnCheckListener {
        public void onChecked(int position);
    }

    public void setOnItemLongLongClickListener(OnItemLongLongClickListener listener);

    /**
     * Takes the same arguments as AdapterView.OnItemLongClickListener but is registered separately
     * from it.
     */
    interface OnItemLongLongClickListener {
        public boolean onItemLongLongClick(AdapterView<?> adapter, View view, int position, long id);
    }

    public void setOnTouchListener(View.OnTouchListener listener);

    public void removeOnTouchListener(View.OnTouchListener listener);

    public void setOnScrollListener(AbsListView.OnScrollListener listener);

    public void removeOnScrollListener(AbsListView.OnScrollListener listener);

    public void setAdapter(ListAdapter adapter);

    public void addHeaderView(View v, Object data, boolean isSelectable);

    public void addFooterView(View v, Object data, boolean isSelectable);

    public boolean removeHeaderView(View v);

    public boolean removeFooterView(View v);

    public void cancelInputEvents();

    public Object getItemAtPosition(int position);

    public View getChildAt(int position);

    public int getChildCount();

    public int getFooterViewsCount();

    public int getHeaderViewsCount();

    public ListAdapter getAdapter();

    public int getWidth();

    public int getHeight();

    public void setSelection(int position);

    public void setPadding(int left, int top, int right, int bottom);

    public int getFirstVisiblePosition();

    /**
     * Hook for callers to signal that the adapter's data changed; what the view does in response
     * is up to the implementation.
     */
    public void onDataSetUpdated();

    public boolean postDelayed(Runnable callback, long delayMs);

    public boolean removeCallbacks(Runnable callback);

    public int getPositionForView(View view);

    /**
     * Lets callers tell list and grid layouts apart, for example before using the column and
     * spacing methods below.
     */
    public ListType getListType();

    public void setFastScrollEnabled(boolean enabled);

    public void setFastScrollAlwaysVisible(boolean alwaysVisible);

    public void setNumColumns(int columns);

    public int getNumColumns();

    public void setVerticalSpacing(int pixelPadding);

    public void setHorizontalSpacing(int pixelPadding);

    public int getVerticalSpacing();

    public Context getContext();

}
