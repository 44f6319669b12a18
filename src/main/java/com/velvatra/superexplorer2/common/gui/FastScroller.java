/*
 * Keeps a thumb rectangle mapped to the host's vertical scroll position and fades it out with a
 * runnable posted on the host. The host must pass on its size changes, scroll offsets, draw calls
 * and touch events. onSizeChanged and onScroll place the thumb, draw paints it at the current
 * alpha, and the touch methods turn a drag on the thumb into host.scrollTo calls.
 */
package com.velvatra.superexplorer2.common.gui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;

import java.lang.reflect.Method;

/**
 * Draggable scroll thumb for a long scrolling view. The host forwards drawing, scrolling, size
 * changes and touches. The thumb shows while the content scrolls (when the content is at least
 * four screens long) and fades out when scrolling stops; dragging it scrolls the host.
 */
public class FastScroller {

    private static final long HIDE_DELAY = 1500;
    /**
     * Each fade tick removes 255 / 8 = 31 from the alpha every 30 ms, so a fully shown thumb is
     * gone after nine ticks.
     */
    private static final int FADE_STEPS = 8;

    private final View host;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumb = new RectF();
    private final int thumbWidth = ResUtils.convertDpToPx(8);
    private final int thumbHeight = ResUtils.convertDpToPx(48);
    private final int touchWidth = ResUtils.convertDpToPx(32);
    private int position = View.SCROLLBAR_POSITION_DEFAULT;
    private int width, height;
    private int scrollY;
    private int alpha;
    private boolean dragging;
    private float dragOffset;

    private final Runnable fade = new Runnable() {
        @Override
        public void run() {
            // While a drag is in progress the thumb keeps its alpha. Releasing the thumb posts the
            // fade again.
            if (dragging) {
                return;
            }
            alpha = Math.max(0, alpha - 255 / FADE_STEPS);
            host.invalidate();
            if (alpha > 0) {
                host.postDelayed(this, 30);
            }
        }
    };

    public FastScroller(View host) {
        this.host = host;
        paint.setColor(SEResources.getMainColor());
    }

    /** One of View.SCROLLBAR_POSITION_*; the thumb sits on the left only for LEFT. */
    public void setScrollbarPosition(int position) {
        this.position = position;
        updateThumb();
        host.invalidate();
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        updateThumb();
    }

    public void onScroll(int scrollY) {
        this.scrollY = scrollY;
        if (!isScrollable()) {
            return;
        }
        updateThumb();
        alpha = 255;
        // Each scroll restarts the hide delay, so the fade begins 1.5 seconds after the last
        // scroll.
        host.removeCallbacks(fade);
        host.postDelayed(fade, HIDE_DELAY);
        host.invalidate();
    }

    /** Draws the thumb in view (not content) coordinates. */
    public void draw(Canvas canvas) {
        if (alpha <= 0) {
            return;
        }
        paint.setAlpha(alpha);
        float r = thumbWidth / 2f;
        canvas.drawRoundRect(thumb, r, r, paint);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims only a gesture that starts on the visible thumb, so all other touches still reach
        // the host's own handling.
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnThumb(ev.getX(), ev.getY());
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isOnThumb(ev.getX(), ev.getY())) {
                    dragging = true;
                    dragOffset = ev.getY() - thumb.top;
                    host.removeCallbacks(fade);
                    if (host.getParent() != null) {
                        // Stops the parent from taking over the drag as a scroll of its own.
                        host.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    int range = getScrollRange() - height;
                    // Reverses the mapping in updateThumb: a thumb top at half the track scrolls
                    // to half the range. The track is at least 1 so the division never divides by
                    // zero.
                    float track = Math.max(1, height - thumbHeight);
                    float top = Math.max(0, Math.min(track, ev.getY() - dragOffset));
                    host.scrollTo(host.getScrollX(), (int) (top / track * range));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    host.postDelayed(fade, HIDE_DELAY);
                    return true;
                }
                return false;
        }
        // Other actions, such as extra pointers, are consumed only during a drag.
        return dragging;
    }

    private boolean isOnThumb(float x, float y) {
        if (alpha <= 0 || !isScrollable()) {
            return false;
        }
        boolean left = position == View.SCROLLBAR_POSITION_LEFT;
        // The touch zone reaches 32 dp in from the edge, wider than the 8 dp thumb, so a touch
        // beside the thumb also starts a drag.
        boolean inX = left ? x <= touchWidth : x >= width - touchWidth;
        return inX && y >= thumb.top && y <= thumb.bottom;
    }

    private boolean isScrollable() {
        // Requires content at least four view heights long. If the scroll range cannot be read, it
        // falls back to the height, and the thumb then never shows.
        return height > 0 && getScrollRange() >= height * 4;
    }

    private void updateThumb() {
        int range = getScrollRange() - height;
        float track = Math.max(0, height - thumbHeight);
        // With a height of 1000, a 48 pixel thumb and 5000 of content, the range is 4000, so a
        // scrollY of 2000 gives a top of 952 * 0.5 = 476.
        float top = range > 0 ? track * scrollY / range : 0;
        top = Math.max(0, Math.min(track, top));
        float margin = thumbWidth / 2f;
        // Any position other than LEFT, including the default, puts the thumb half a thumb width
        // in from the right edge.
        float left = position == View.SCROLLBAR_POSITION_LEFT ? margin : width - margin - thumbWidth;
        thumb.set(left, top, left + thumbWidth, top + thumbHeight);
    }

    /** Height of the host's content, read from View.computeVerticalScrollRange. */
    private int getScrollRange() {
        try {
            // computeVerticalScrollRange is protected on View, so it is reached by reflection. Any
            // failure returns the view height instead.
            Method m = View.class.getDeclaredMethod("computeVerticalScrollRange");
            m.setAccessible(true);
            return (Integer) m.invoke(host);
        } catch (Exception e) {
            return height;
        }
    }
}
