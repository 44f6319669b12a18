/*
 * Fans touch and scroll events out to a list of registered listeners, so that the view's single
 * listener slot can serve many. The add methods ignore null and listeners already present, so each
 * listener is called at most once per event. Removing a listener that is absent does nothing.
 * Dispatch follows the order in which listeners were added.
 */
package com.velvatra.superexplorer2.common.gui.lists;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a solid list view hold several touch and scroll listeners (overlays, pinch zoom, thumbnail
 * handler and section animator all listen at once). Every listener sees every event; a touch is
 * consumed when any listener consumes it.
 */
class ListenerMultiplexer implements View.OnTouchListener, AbsListView.OnScrollListener {

    private final List<View.OnTouchListener> touchListeners = new ArrayList<>();
    private final List<AbsListView.OnScrollListener> scrollListeners = new ArrayList<>();

    void addTouchListener(View.OnTouchListener listener) {
        if (listener != null && !touchListeners.contains(listener)) {
            touchListeners.add(listener);
        }
    }

    void removeTouchListener(View.OnTouchListener listener) {
        touchListeners.remove(listener);
    }

    void addScrollListener(AbsListView.OnScrollListener listener) {
        if (listener != null && !scrollListeners.contains(listener)) {
            scrollListeners.add(listener);
        }
    }

    void removeScrollListener(AbsListView.OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        // Iterates a copy so a listener may add or remove listeners during the event without a
        // ConcurrentModificationException; such changes take effect from the next event.
        for (View.OnTouchListener l : new ArrayList<>(touchListeners)) {
            // The non-short-circuit |= still calls every later listener after one has consumed the
            // event; the touch counts as consumed if any listener returned true.
            consumed |= l.onTouch(v, event);
        }
        return consumed;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        for (AbsListView.OnScrollListener l : new ArrayList<>(scrollListeners)) {
            l.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (AbsListView.OnScrollListener l : new ArrayList<>(scrollListeners)) {
            l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
