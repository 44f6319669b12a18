/*
 * A WebView used as the text editor surface, with a FastScroller overlay that it draws, feeds with
 * scroll and size changes, and lets handle touch events first. It remembers the most recent height
 * change for 500 ms and, during that window, rejects non-touch upward overscroll while the view
 * has shrunk. It also changes the input type reported to the keyboard to a password variation.
 */
package com.velvatra.superexplorer2.plugins.texteditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import com.velvatra.superexplorer2.common.gui.FastScroller;

public class EditorView extends WebView {

    private FastScroller mFastScroller;

    /**
     * Height change from the latest onSizeChanged, negative when the view shrank; mSizeReset sets
     * it back to 0 500 ms later.
     */
    int mSizeDelta;
    private Runnable mSizeReset = new Runnable() {
        @Override
        public void run() {
            mSizeDelta = 0;
        }
    };

    public EditorView(Context context) {
        super(context);
        init();
    }

    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    public EditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by every constructor, so the scroller exists and overscroll glow is off however the
     * view is inflated.
     */
    private void init() {
        getSettings().setSaveFormData(false);

        mFastScroller = new FastScroller(this);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @SuppressLint("NewApi")
    @Override
    public void setVerticalScrollbarPosition(int position) {
        super.setVerticalScrollbarPosition(position);

        // Guards calls that arrive before init has created the scroller, such as from the
        // superclass constructor.
        if (mFastScroller != null) {
            mFastScroller.setScrollbarPosition(position);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (mFastScroller != null) {
            // The canvas is in scrolled content coordinates; translating by scrollY draws the
            // scroller fixed on screen, and restoreToCount undoes the translation.
            int scrollY = getScrollY();
            if (scrollY != 0) {
                int c = canvas.save();
                canvas.translate(0, scrollY);
                mFastScroller.draw(canvas);
                canvas.restoreToCount(c);
            } else {
                mFastScroller.draw(canvas);
            }
        }
    }

    @Override
    public void setScrollBarStyle(int style) {
        super.setScrollBarStyle(style);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mFastScroller != null) {
            mFastScroller.onScroll(t);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX,
            int deltaY,
            int scrollX,
            int scrollY,
            int scrollRangeX,
            int scrollRangeY,
            int maxOverScrollX,
            int maxOverScrollY,
            boolean isTouchEvent) {
        // Example: height going from 1200 to 700 gives mSizeDelta -500, so for 500 ms a
        // programmatic upward scroll returns false and the content stays put.
        if (!isTouchEvent && deltaY < 0 && mSizeDelta < 0) {
            return false;
        }

        return super.overScrollBy(deltaX,
                deltaY,
                scrollX,
                scrollY,
                scrollRangeX,
                scrollRangeY,
                maxOverScrollX,
                maxOverScrollY,
                isTouchEvent);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Cancelling the pending reset restarts the 500 ms window from the latest size change.
        removeCallbacks(mSizeReset);
        mSizeDelta = h - oh;

        super.onSizeChanged(w, h, ow, oh);

        if (mFastScroller != null) {
            mFastScroller.onSizeChanged(w, h, ow, oh);
        }

        postDelayed(mSizeReset, 500);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mFastScroller != null) {
            // When the scroller claims the event, the WebView never sees it, so dragging the thumb
            // does not also scroll the page.
            if (mFastScroller.onInterceptTouchEvent(ev)) {
                return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mFastScroller != null) {
            if (mFastScroller.onTouchEvent(event)) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);

        // Clears only the variation bits and keeps the input class, then marks the field as a web
        // password, so keyboards treat it as password input.
        outAttrs.inputType &= ~EditorInfo.TYPE_MASK_VARIATION;
        outAttrs.inputType |= EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD;

        return ic;
    }
}
