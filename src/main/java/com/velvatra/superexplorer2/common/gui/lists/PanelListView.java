/*
 * Single-column list view behind the shared solid-list interface. SolidListViewCommon interprets
 * raw touches for item-image checks and long long presses. A ListenerMultiplexer sits in the
 * framework's one touch slot and one scroll slot, so callers can add several listeners. Grid-only
 * settings are adapted: it reports the DETAILED type and one column, maps vertical spacing to the
 * divider height, and ignores column count and horizontal spacing.
 */
package com.velvatra.superexplorer2.common.gui.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.velvatra.superexplorer2.common.interfaces.SolidListView;

/**
 * Single column list of the solid lists: ListView plus item image taps (check), long long press
 * and several touch and scroll listeners.
 */
public class PanelListView extends ListView implements SolidListView {

    private final ListenerMultiplexer listeners = new ListenerMultiplexer();
    private SolidListViewCommon common;
    private boolean checkedByTap;

    public PanelListView(Context context) {
        this(context, null);
    }

    public PanelListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PanelListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // These calls go to super because the overrides below only add to the multiplexer instead
        // of setting the framework listener.
        super.setOnTouchListener(listeners);
        super.setOnScrollListener(listeners);
        common = new SolidListViewCommon(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The flag is reset for every event; the wrapped check listener from setOnCheckListener
        // raises it if common's handling of this event checked an item.
        checkedByTap = false;
        common.onTouchEvent(ev);
        if (checkedByTap) {
            // a tap on the item image checked the item: the list must not click it too
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // An ACTION_CANCEL copy sent to ListView drops its pressed state and click for this
            // gesture; the copy is recycled once used.
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setOnCheckListener(final OnCheckListener listener) {
        // Wraps the listener so that a check also raises checkedByTap; a null listener is passed
        // on as null rather than wrapped.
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
        // The field is still null if the ListView constructor calls this override, because field
        // initializers run only after super() returns.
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
    }

    @Override
    public ListType getListType() {
        return ListType.DETAILED;
    }

    @Override
    public void setNumColumns(int columns) {
    }

    @Override
    public int getNumColumns() {
        return 1;
    }

    @Override
    public void setVerticalSpacing(int pixelPadding) {
        // In a single column, the spacing between rows is the divider height.
        setDividerHeight(pixelPadding);
    }

    @Override
    public void setHorizontalSpacing(int pixelPadding) {
    }

    @Override
    public int getVerticalSpacing() {
        return getDividerHeight();
    }
}
