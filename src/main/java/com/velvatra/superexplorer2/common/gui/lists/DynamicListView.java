/*
 * Lets the user reorder rows by dragging a floating copy of a row. A long press calls startDrag,
 * which draws the row into a translucent bitmap, hides the real row and records its adapter
 * position. onTouchEvent then moves that bitmap with the finger; on each move, swapWithNeighbour
 * swaps adapter items once the copy's centre passes the middle of an allowed neighbour, and
 * scrollAtEdges scrolls near the top or bottom. Up or cancel calls endDrag, which clears the drag
 * state, shows every row again and reports the final position. A drag can only start after
 * onTouchEvent has recorded a down position.
 */
package com.velvatra.superexplorer2.common.gui.lists;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * List whose rows can be reordered by dragging: a long press lifts the row, moving the finger
 * swaps it with its neighbours (the adapter decides which neighbour it may pass through
 * getNextIdAbove/Below, -1 meaning none), releasing drops it.
 */
public class DynamicListView extends PanelListView {

    /**
     * Both calls receive adapter positions with header views already subtracted: where the drag
     * began, and where the item ended up.
     */
    public interface OnDragListener {
        void onDragStarted(int position);

        void onDrop(int position);
    }

    /**
     * Adapter of a DynamicListView.
     */
    public static abstract class Adapter extends BaseAdapter {
        /** Id of the item the item at position may swap with going up, or -1. */
        public abstract long getNextIdAbove(int position);

        /** Id of the item the item at position may swap with going down, or -1. */
        public abstract long getNextIdBelow(int position);

        /**
         * Exchanges the items at two adapter positions. The list calls notifyDataSetChanged itself
         * after each swap.
         */
        public abstract void swap(int positionA, int positionB);
    }

    private OnDragListener dragListener;
    private boolean dragging;
    /** Adapter position of the dragged item. */
    private int mobilePosition = -1;
    /**
     * Snapshot of the lifted row that dispatchDraw paints over the children. It is null whenever
     * no drag is running.
     */
    private BitmapDrawable hoverCell;
    private final Rect hoverBounds = new Rect();
    /**
     * The snapshot's top is hoverStartTop plus the finger's travel, lastY - downY. For example, a
     * row with top 300, lifted with the finger at 320 and moved to 380, is drawn at 360.
     */
    private int hoverStartTop;
    /**
     * Both are -1 until the first ACTION_DOWN. startDrag refuses to start while lastY is still -1.
     */
    private int downY = -1;
    private int lastY = -1;

    public DynamicListView(Context context) {
        this(context, null);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The long-click position counts header views. Subtracting them gives the adapter position
        // that the Adapter and the listener use.
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(view, position - getHeaderViewsCount());
            }
        });
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    /**
     * Unwraps the HeaderViewListAdapter that ListView puts around the adapter when headers or
     * footers exist. A null result, for an adapter that is not a DynamicListView.Adapter, stops a
     * drag from starting.
     */
    private Adapter getDynamicAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof Adapter ? (Adapter) adapter : null;
    }

    boolean startDrag(View view, int position) {
        if (getDynamicAdapter() == null || position < 0 || lastY < 0) {
            return false;
        }
        // Each side is at least 1 pixel, because Bitmap.createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        hoverCell = new BitmapDrawable(getResources(), bitmap);
        hoverCell.setAlpha(200);
        hoverBounds.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        hoverCell.setBounds(hoverBounds);
        hoverStartTop = view.getTop();
        // The drag starts from the last touch position, so the snapshot does not jump when the
        // first move arrives.
        downY = lastY;
        mobilePosition = position;
        dragging = true;
        // The real row is hidden so only the floating copy shows, and parents are told not to take
        // over the gesture.
        view.setVisibility(INVISIBLE);
        requestDisallowInterceptTouchEvent(true);
        cancelInputEvents();
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While dragging, move, up and cancel events are consumed here and never reach ListView's
        // own handling, so the list does not scroll with the finger or fire clicks. Outside a
        // drag, events fall through.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                lastY = (int) ev.getY();
                if (dragging) {
                    // Only the vertical position follows the finger; the left edge stays where the
                    // row was.
                    hoverBounds.offsetTo(hoverBounds.left, hoverStartTop + lastY - downY);
                    hoverCell.setBounds(hoverBounds);
                    invalidate();
                    // The copy is moved first, so the swap test uses its new centre.
                    swapWithNeighbour();
                    scrollAtEdges();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Adds the header count and subtracts the first visible position. For example, position 5 with
     * one header and first visible position 2 maps to child 4. Returns null when the row is
     * scrolled off screen.
     */
    private View viewAt(int position) {
        int index = position + getHeaderViewsCount() - getFirstVisiblePosition();
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    /** Adapter position near the dragged item holding the id, or -1. */
    private int positionOfId(long id, int from, int direction) {
        Adapter adapter = getDynamicAdapter();
        for (int p = from + direction; p >= 0 && p < adapter.getCount() && Math.abs(p - from) <= 3; p += direction) {
            if (adapter.getItemId(p) == id) {
                return p;
            }
        }
        return -1;
    }

    /**
     * The neighbour above is tried first, so at most one swap happens per move. It is taken once
     * the copy's centre rises above that neighbour's middle; for a neighbour spanning 200 to 280,
     * the centre must go below 240.
     */
    private void swapWithNeighbour() {
        Adapter adapter = getDynamicAdapter();
        int center = hoverBounds.centerY();
        long aboveId = adapter.getNextIdAbove(mobilePosition);
        long belowId = adapter.getNextIdBelow(mobilePosition);
        int target = -1;
        // An id of -1 from the adapter means no neighbour may be passed in that direction.
        if (aboveId != -1) {
            int p = positionOfId(aboveId, mobilePosition, -1);
            View v = p >= 0 ? viewAt(p) : null;
            if (v != null && center < v.getBottom() - v.getHeight() / 2) {
                target = p;
            }
        }
        if (target < 0 && belowId != -1) {
            int p = positionOfId(belowId, mobilePosition, 1);
            View v = p >= 0 ? viewAt(p) : null;
            if (v != null && center > v.getTop() + v.getHeight() / 2) {
                target = p;
            }
        }
        if (target >= 0) {
            // The dragged item now sits at target, so mobilePosition follows it. The data change
            // triggers a relayout, in which layoutChildren hides the row at the new position.
            adapter.swap(mobilePosition, target);
            mobilePosition = target;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The edge zones are an eighth of the height each. With a height of 800, a copy whose top is
     * above 100 scrolls the list up 50 pixels per move, but only while the list can still scroll
     * that way.
     */
    private void scrollAtEdges() {
        int edge = getHeight() / 8;
        if (hoverBounds.top < edge && canScrollVertically(-1)) {
            smoothScrollBy(-edge / 2, 0);
        } else if (hoverBounds.bottom > getHeight() - edge && canScrollVertically(1)) {
            smoothScrollBy(edge / 2, 0);
        }
    }

    /**
     * The dropped position is saved before the reset so the listener gets it. Every child is made
     * visible, because after swaps and relayouts the hidden row may be any of them.
     */
    private void endDrag() {
        dragging = false;
        hoverCell = null;
        int dropped = mobilePosition;
        mobilePosition = -1;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        invalidate();
        if (dragListener != null) {
            dragListener.onDrop(dropped);
        }
    }

    /**
     * This runs after every relayout, including the one that follows a swap. Because rows are
     * reused for other positions, visibility is recomputed for every child each time.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // keep the lifted row's place empty while it is dragged
        if (dragging) {
            for (int i = 0; i < getChildCount(); i++) {
                int position = getFirstVisiblePosition() + i - getHeaderViewsCount();
                getChildAt(i).setVisibility(position == mobilePosition ? INVISIBLE : VISIBLE);
            }
        }
    }

    /**
     * The snapshot is drawn after the children so it floats above them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }
}
