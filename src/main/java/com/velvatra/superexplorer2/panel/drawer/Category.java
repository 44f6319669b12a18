package com.velvatra.superexplorer2.panel.drawer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.SELog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract class for managing drawer category item views and data sets inside {@link DrawerAdapter}.
 *
 * @param <T> the type of items handled by a given category
 */
public abstract class Category<T> implements Comparable<Category<T>> {
    /**
     * The key is built from getOrder(), so two categories with the same order read and write the
     * same saved state.
     */
    public static final String PREFERENCE = "category_%d";

    /**
     * A state used when category is totally collapsed.
     */
    public static final int STATE_COLLAPSED = 0;
    /**
     * A state used to indicate that the category is only partially expanded.
     */
    public static final int STATE_EXPANDED_HALF = 1;
    /**
     * A state used to indicate that the category is totally expanded.
     */
    public static final int STATE_EXPANDED = 2;

    private List<T> mItems = new ArrayList<>();
    private List<T> mDisplayedItems = new ArrayList<>();
    OnDataSetListener<T> mDataSetListener;
    /**
     * An in-memory storage for all displayed icons used by the category. Should be cleared if
     * theme changed or the category is no longer needed.
     */
    protected Map<T, Drawable> mIconCache = new HashMap<>();
    CategoryClickListener<T> mClickListener;
    private LayoutInflater mInflater;
    private boolean mLoading;
    private BaseAdapter mDrawerAdapter;
    protected MenuInterface.Variant mIconVariant;
    private int mExpandState;

    {
        mExpandState = getSavedState();
    }

    /**
     * A listener that is notified when category is in need to replace its current data set with new items.
     *
     * @param <T> the type of items handled by a given category
     */
    public interface OnDataSetListener<T> {
        void onDataSet(List<T> items);
    }

    public Context getContext() {
        return mInflater.getContext();
    }

    /**
     * Invoked when the category is {@link DrawerAdapter#addCategory(Category) added} to DrawerAdapter.
     * This is an additional initialization step after category constructor.
     * @param context a context used for showing the category to the user
     */
    public void onAttach(Context context) {
        mInflater = LayoutInflater.from(context);
        mIconVariant = MenuInterface.Variant.getThemeVariant(context, true).reverse();
    }

    public void onDetach(Context context) {
        SELog.i("Clearing category icons: ", getTitle());
        mIconCache.clear();
    }

    public int getExpandState() {
        return mExpandState;
    }

    public void setDataSetListener(OnDataSetListener<T> dataSetListener) {
        this.mDataSetListener = dataSetListener;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.mDrawerAdapter = adapter;
    }

    public List<T> getDisplayedItems() {
        return mDisplayedItems;
    }

    public List<T> getItems() {
        return mItems;
    }

    public void setClickListener(CategoryClickListener<T> clickListener) {
        this.mClickListener = clickListener;
    }

    public void setLoading(boolean loading) {
        this.mLoading = loading;
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    public int getRealItemCount() {
        return mItems.size();
    }

    /**
     * Returns how many rows are shown according to current state
     * @return the number of elements visible to the user or a single row for status (loading, expander)
     */
    public int getItemCount() {
        int count = 0;
        if (mLoading) {
            count = 1;
        } else if (isPartiallyCollapsed()) {
            if (mDisplayedItems.size() != 0) {
                count = mDisplayedItems.size() + 1;
            }
        } else if (!isFullyCollapsed()) {
            count = mItems.size();
        }
        return count;
    }

    /**
     * Returns how many items are hidden by full or partial folding
     * @return the number of elements which are not displayed in the current state
     */
    public int getRemainingItemCount() {
        return mItems.size() - mDisplayedItems.size();
    }

    /**
     * Returns null while loading. DrawerAdapter shows the title in that case.
     */
    public T getItem(int index) {
        return mLoading ? null : mItems.get(index);
    }

    /**
     * The list is stored as given, not copied, so clear() later also empties the caller's list.
     */
    public void setData(List<T> objects) {
        mDisplayedItems.clear();
        this.mItems = objects;
        // Reapplies the current expand state to the new items. This also notifies the adapter.
        restoreState(mExpandState);
        if (mDataSetListener != null) {
            mDataSetListener.onDataSet(mItems);
        }
    }

    private void restoreState(int state) {
        switch (state) {
            case Category.STATE_COLLAPSED:
                collapseFully();
                break;
            case Category.STATE_EXPANDED_HALF:
                collapsePartially();
                break;
            case Category.STATE_EXPANDED:
                expand();
                break;
        }
        mExpandState = state;
    }

    public void clear() {
        mDisplayedItems.clear();
        mItems.clear();
        onDataChanged();
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Indexes into all items, not the displayed ones. A partial collapse always shows a prefix, so
     * the indexes coincide.
     */
    public View getView(int position, View view, ViewGroup parent) {
        return getItemView(mItems.get(position), view, parent);
    }

    public void expand() {
        mDisplayedItems.clear();
        mDisplayedItems.addAll(mItems);
        mExpandState = STATE_EXPANDED;
        onDataChanged();
    }

    public void collapsePartially() {
        mDisplayedItems.clear();
        int limit = mItems.size();
        // With more items than fit, one slot is given up for the expander. For example, a collapse
        // count of 5 shows items 0..3 plus the expander.
        if (mItems.size() > getCollapseItemCount()) {
            limit = getCollapseItemCount() - 1; // leave the space for expander
        }
        // If all items fit, every item is displayed. isPartiallyCollapsed() then returns false
        // even though the state is half expanded.
        mDisplayedItems.addAll(mItems.subList(0, limit));
        mExpandState = STATE_EXPANDED_HALF;
        onDataChanged();
    }

    public void collapseFully() {
        mDisplayedItems.clear();
        mExpandState = STATE_COLLAPSED;
        onDataChanged();
    }

    public boolean isPartiallyCollapsed() {
        // Partial means some, but not all, items are displayed. An empty display list does not
        // count as partial.
        return mDisplayedItems.size() > 0 && mDisplayedItems.size() != mItems.size();
    }

    public boolean isFullyCollapsed() {
        // This is decided by the state, not by the list sizes.
        return mExpandState == STATE_COLLAPSED;
    }

    public boolean isExpandable() {
        return mItems.size() > getCollapseItemCount();
    }

    public boolean isAsynchronous() {
        return false;
    }

    /**
     * This category order in the list relative to other sections.
     * Categories are displayed in ascending order.
     * @return order relative to other categories
     */
    public abstract int getOrder();

    public void saveState() {
        Preferences.put(String.format(PREFERENCE, getOrder()), mExpandState);
    }

    public int getSavedState() {
        // Categories with no saved state start half expanded.
        return Preferences.get(String.format(PREFERENCE, getOrder()), STATE_EXPANDED_HALF);
    }

    /**
     * Returns a string displayed as a category header
     * @return a category name
     */
    public abstract String getTitle();

    /**
     * Returns how many items are visible to the user after partial collapse
     * @return number of items which should be visible to the user
     */
    public abstract int getCollapseItemCount();

    protected abstract View getItemView(T item, View view, ViewGroup parent);

    /**
     * Does nothing before setAdapter(). The icon cache is cleared on every data change, so icons
     * are rebuilt when the views are next bound.
     */
    public void onDataChanged() {
        if (mDrawerAdapter != null) {
            mIconCache.clear();
            mDrawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts ascending by getOrder(). Equal orders compare as equal.
     */
    @Override
    public int compareTo(Category<T> another) {
        int order = getOrder();
        int anotherOrder = another.getOrder();
        return order < anotherOrder ? -1 : order == anotherOrder ? 0 : 1;
    }
}
