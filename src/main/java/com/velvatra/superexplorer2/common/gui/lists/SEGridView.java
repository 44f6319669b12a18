/*
 * GridView subclass that shows another adapter through GridWrapperAdapter, which inserts whole-row
 * headers and footers as extra positions and pads rows with invisible filler cells. Filler heights
 * come from getRowHeight, which measures the first item of a row and caches the result until the
 * data or the adapter changes. Item-image checks, long long presses and multiple touch and scroll
 * listeners work as in the single-column list, through SolidListViewCommon and a
 * ListenerMultiplexer. Work that needs the column count waits in whenReady until a layout pass
 * with a nonzero width.
 */
package com.velvatra.superexplorer2.common.gui.lists;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.velvatra.superexplorer2.common.interfaces.SolidListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the solid lists (also used for multi-column list rows). Adds what GridView lacks:
 * header and footer views (each takes a whole row, so it counts as one position per column),
 * several touch and scroll listeners, item image taps, long long press, row heights for
 * padding cells and a hook to run code once the grid has measured its columns.
 */
public class SEGridView extends GridView implements SolidListView {

    private final ListType listType;
    private final ListenerMultiplexer listeners = new ListenerMultiplexer();
    private final SolidListViewCommon common;
    private boolean checkedByTap;
    private final List<FixedView> headers = new ArrayList<>();
    private final List<FixedView> footers = new ArrayList<>();
    /**
     * Runnables waiting for a layout with a nonzero width; the list is emptied each time they are
     * posted.
     */
    private final List<Runnable> whenReady = new ArrayList<>();
    /**
     * Measured height of each item row, keyed by row index; cleared when the adapter or its data
     * changes.
     */
    private final SparseIntArray rowHeights = new SparseIntArray();
    private GridWrapperAdapter wrapper;
    /**
     * View a GridAdapter may reuse for measuring; it is kept only for a GridAdapter and is reset
     * along with the adapter.
     */
    private View measureView;

    public SEGridView(Context context, ListType listType) {
        super(context);
        this.listType = listType;
        super.setOnTouchListener(listeners);
        super.setOnScrollListener(listeners);
        common = new SolidListViewCommon(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Same scheme as the single-column list: the wrapped check listener raises the flag, and
        // GridView then receives a cancel for this gesture.
        checkedByTap = false;
        common.onTouchEvent(ev);
        if (checkedByTap) {
            // a tap on the item image checked the item: the list must not click it too
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Cached heights and the measure view belong to the old adapter, so they are dropped
        // first.
        rowHeights.clear();
        measureView = null;
        if (wrapper != null) {
            // Unhooks the old wrapper from its adapter, so that adapter's changes no longer clear
            // heights or notify this grid.
            wrapper.detach();
        }
        // A null adapter leaves no wrapper; measurePosition and notifyWrapper check for that.
        wrapper = adapter == null ? null : new GridWrapperAdapter(adapter);
        super.setAdapter(wrapper);
        // A GridAdapter is told the grid is ready only after a layout, when the column count is
        // known.
        if (adapter instanceof GridAdapter) {
            final GridAdapter gridAdapter = (GridAdapter) adapter;
            postWhenReady(new Runnable() {
                @Override
                public void run() {
                    gridAdapter.onAdapterViewReady(SEGridView.this);
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Waits for a real width; with an empty queue, nothing is posted.
        if (!whenReady.isEmpty() && getWidth() > 0) {
            // Copying and clearing before posting makes each runnable run once, and runnables
            // queued while these run wait for the next layout.
            final List<Runnable> tasks = new ArrayList<>(whenReady);
            whenReady.clear();
            // run after this layout pass, so the runnables may change the adapter safely
            post(new Runnable() {
                @Override
                public void run() {
                    for (Runnable task : tasks) {
                        task.run();
                    }
                }
            });
        }
    }

    /**
     * Runs the runnable once the grid has been measured and laid out (the column count is
     * known then); at once (posted) when that has happened already.
     */
    public void postWhenReady(Runnable runnable) {
        // If the grid is already laid out with no layout pending, the column count is settled and
        // the runnable is simply posted. Otherwise it is queued, and the requested layout lets
        // onLayout run it.
        if (getWidth() > 0 && !isLayoutRequested()) {
            post(runnable);
        } else {
            whenReady.add(runnable);
            requestLayout();
        }
    }

    /**
     * Height of a row of the adapter set with setAdapter (row = adapter position / columns),
     * measured from the row's first item.
     */
    public int getRowHeight(int row) {
        // -1 marks an unmeasured row. With 3 columns, row 2 is measured from adapter position 6,
        // and that height is kept until the cache is cleared.
        int height = rowHeights.get(row, -1);
        if (height < 0) {
            height = measurePosition(row * getColumns());
            rowHeights.put(row, height);
        }
        return height;
    }

    private int measurePosition(int position) {
        if (wrapper == null) {
            return 0;
        }
        ListAdapter adapter = wrapper.getWrappedAdapter();
        // Positions outside the wrapped adapter, including any position of an empty adapter,
        // measure as 0.
        if (position < 0 || position >= adapter.getCount()) {
            return 0;
        }
        // A GridAdapter supplies its own measuring view and may reuse measureView; other adapters
        // build a fresh view each time, with no convertView.
        View view = adapter instanceof GridAdapter
                ? ((GridAdapter) adapter).getViewForMeasure(position, measureView, this)
                : adapter.getView(position, null, this);
        measureView = adapter instanceof GridAdapter ? view : null;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A positive layout height is measured exactly; wrap or match heights are measured
        // unconstrained.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Before GridView has set a column width, the width is split evenly: 600 px over 3 columns
        // gives 200 px.
        int columnWidth = getColumnWidth() > 0 ? getColumnWidth() : getWidth() / getColumns();
        view.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), heightSpec);
        return view.getMeasuredHeight();
    }

    int getColumns() {
        // Never below 1, so divisions and multiplications by the column count never see zero or a
        // negative value.
        return Math.max(1, getNumColumns());
    }

    private int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        headers.add(new FixedView(v, data, isSelectable));
        // The notification makes GridView re-query counts and positions after the change.
        notifyWrapper();
    }

    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        footers.add(new FixedView(v, data, isSelectable));
        notifyWrapper();
    }

    @Override
    public boolean removeHeaderView(View v) {
        boolean removed = remove(headers, v);
        notifyWrapper();
        return removed;
    }

    @Override
    public boolean removeFooterView(View v) {
        boolean removed = remove(footers, v);
        notifyWrapper();
        return removed;
    }

    private static boolean remove(List<FixedView> list, View v) {
        for (int i = 0; i < list.size(); i++) {
            // Matches by identity and removes only the first entry holding this view.
            if (list.get(i).view == v) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    private void notifyWrapper() {
        if (wrapper != null) {
            // Fires the wrapper's own observable, which is where GridView registered.
            wrapper.observable.notifyChanged();
        }
    }

    /** Positions taken by headers: one row each. */
    @Override
    public int getHeaderViewsCount() {
        // With 3 columns, 2 headers take positions 0 to 5.
        return headers.size() * getColumns();
    }

    /** Positions taken by footers: one row each. */
    @Override
    public int getFooterViewsCount() {
        return footers.size() * getColumns();
    }

    @Override
    public void setOnCheckListener(final OnCheckListener listener) {
        common.setOnCheckListener(listener == null ? null : new OnCheckListener() {
            @Override
            public void onChecked(int position) {
                checkedByTap = true;
                listener.onChecked(position);
            }
        });
    }

    @Override
    public void setOnItemLongLongClickListener(OnItemLongLongClickListener listener) {
        common.setOnItemLongLongClickListener(listener);
    }

    /** Adds a touch listener; all added listeners see every event. */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        if (listeners != null) {
            listeners.addTouchListener(listener);
        }
    }

    @Override
    public void removeOnTouchListener(OnTouchListener listener) {
        listeners.removeTouchListener(listener);
    }

    /** Adds a scroll listener; all added listeners are told. */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        if (listeners != null) {
            listeners.addScrollListener(listener);
        }
    }

    @Override
    public void removeOnScrollListener(OnScrollListener listener) {
        listeners.removeScrollListener(listener);
    }

    @Override
    public void cancelInputEvents() {
        common.cancelInputEvents();
    }

    @Override
    public void onDataSetUpdated() {
        // Heights may change with the data, so fillers are measured afresh afterwards.
        rowHeights.clear();
    }

    @Override
    public ListType getListType() {
        return listType;
    }

    static class FixedView {
        final View view;
        final Object data;
        final boolean selectable;

        FixedView(View view, Object data, boolean selectable) {
            this.view = view;
            this.data = data;
            this.selectable = selectable;
        }
    }

    /**
     * Puts header rows before and footer rows after the adapter's items. A header or footer
     * sits in the first cell of its row, stretched over the row; the other cells of the row are
     * empty views of the same height. With footers, the last item row is filled up with empty
     * cells too.
     */
    class GridWrapperAdapter extends HeaderViewListAdapter {

        final ListAdapter adapter;
        /**
         * Observers registered by GridView; they are fired for header and footer changes and for
         * changes relayed from the wrapped adapter.
         */
        final DataSetObservable observable = new DataSetObservable();
        private final DataSetObserver forward = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Heights are cleared before relaying, so fillers built by the refresh measure the
                // new data.
                rowHeights.clear();
                observable.notifyChanged();
            }

            @Override
            public void onInvalidated() {
                rowHeights.clear();
                observable.notifyInvalidated();
            }
        };

        GridWrapperAdapter(ListAdapter adapter) {
            // The base class receives no header or footer lists; counts, items and views are
            // answered below from the grid's own lists.
            super(null, null, adapter);
            this.adapter = adapter;
            adapter.registerDataSetObserver(forward);
        }

        void detach() {
            adapter.unregisterDataSetObserver(forward);
        }

        private int itemCount() {
            int count = adapter.getCount();
            if (!footers.isEmpty()) {
                int cols = getColumns();
                // With footers, items are rounded up to whole rows so the first footer starts a
                // row: 7 items in 3 columns give 9 positions, the last two of them empty.
                count = (count + cols - 1) / cols * cols;
            }
            return count;
        }

        @Override
        public int getHeadersCount() {
            // The count is in positions, not views.
            return getHeaderViewsCount();
        }

        @Override
        public int getFootersCount() {
            return getFooterViewsCount();
        }

        @Override
        public boolean isEmpty() {
            // Only the wrapped adapter decides emptiness; headers and footers are not counted.
            return adapter.isEmpty();
        }

        @Override
        public boolean removeHeader(View v) {
            return removeHeaderView(v);
        }

        @Override
        public boolean removeFooter(View v) {
            return removeFooterView(v);
        }

        @Override
        public int getCount() {
            return getHeaderViewsCount() + itemCount() + getFooterViewsCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes GridView ask isEnabled for each position, which is how filler
            // cells stay disabled.
            return false;
        }

        /** The header or footer at a position, or null. */
        private FixedView fixedAt(int position) {
            // With 3 columns, 2 headers, 7 items and footers, positions 0-5 are headers (position
            // 4 gives header 1), 6-14 are items and empty cells, and footers start at 15.
            int cols = getColumns();
            int headerPositions = getHeaderViewsCount();
            if (position < headerPositions) {
                return headers.get(position / cols);
            }
            int footerStart = headerPositions + itemCount();
            if (position >= footerStart) {
                return footers.get((position - footerStart) / cols);
            }
            return null;
        }

        private boolean isFixedRowStart(int position) {
            int cols = getColumns();
            int headerPositions = getHeaderViewsCount();
            if (position < headerPositions) {
                return position % cols == 0;
            }
            // In the footer region this gives the column of the position, and 0 marks the cell
            // holding the footer view.
            return (position - headerPositions - itemCount()) % cols == 0;
        }

        /** Position in the wrapped adapter, or -1 for header, footer and empty cells. */
        private int adapterPosition(int position) {
            int p = position - getHeaderViewsCount();
            // The empty cells that round up the last item row also fall outside 0 to count-1 and
            // get -1.
            return p >= 0 && p < adapter.getCount() ? p : -1;
        }

        @Override
        public boolean isEnabled(int position) {
            FixedView fixed = fixedAt(position);
            if (fixed != null) {
                // Only the cell holding the fixed view can be selected; the rest of its row is
                // filler.
                return fixed.selectable && isFixedRowStart(position);
            }
            int p = adapterPosition(position);
            return p >= 0 && adapter.isEnabled(p);
        }

        @Override
        public Object getItem(int position) {
            FixedView fixed = fixedAt(position);
            if (fixed != null) {
                return isFixedRowStart(position) ? fixed.data : null;
            }
            int p = adapterPosition(position);
            return p >= 0 ? adapter.getItem(p) : null;
        }

        @Override
        public long getItemId(int position) {
            int p = adapterPosition(position);
            // Headers, footers and fillers all report id -1.
            return p >= 0 ? adapter.getItemId(p) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            int p = adapterPosition(position);
            if (p >= 0) {
                return adapter.getItemViewType(p);
            }
            // One negative type for every non-item cell; AbsListView keeps negative types out of
            // its recycler.
            return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
        }

        @Override
        public int getViewTypeCount() {
            // The header type is negative and needs no slot, so the wrapped adapter's count is
            // enough.
            return adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int p = adapterPosition(position);
            if (p >= 0) {
                return adapter.getView(p, convertView, parent);
            }
            FixedView fixed = fixedAt(position);
            if (fixed != null && isFixedRowStart(position)) {
                ViewGroup.LayoutParams lp = fixed.view.getLayoutParams();
                if (lp == null) {
                    lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // The view gets the grid's inner width, padding excluded, so it covers the whole
                // row rather than one column.
                lp.width = getContentWidth();
                fixed.view.setLayoutParams(lp);
                return fixed.view;
            }
            // an empty cell as high as the row it sits in
            int height;
            // Fillers in a header or footer row take the fixed view's measured height. Before it
            // is measured, they fall back to its layout height, and a negative value such as
            // WRAP_CONTENT becomes 0.
            if (fixed != null) {
                height = fixed.view.getMeasuredHeight();
                if (height == 0 && fixed.view.getLayoutParams() != null) {
                    height = Math.max(0, fixed.view.getLayoutParams().height);
                }
            } else {
                // A filler in the padded last item row is sized like the row's first item: with 2
                // headers and 3 columns, position 13 is row 2, measured from adapter position 6.
                int row = (position - getHeaderViewsCount()) / getColumns();
                height = getRowHeight(row);
            }
            View filler = new View(parent.getContext());
            // An invisible view still takes space, keeping the row's cells aligned.
            filler.setVisibility(View.INVISIBLE);
            filler.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return filler;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registering on the wrapper's own observable lets header and footer changes reach
            // GridView; the wrapped adapter's changes arrive through forward.
            observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
        }
    }
}
