/*
 * Lays out a main view and a panel that slides vertically over it, and moves the panel only
 * through a ViewDragHelper. Touch drags and setPanelState both go through the helper;
 * onViewPositionChanged keeps slideOffset current and sets DRAGGING, and when the helper goes idle
 * onViewDragStateChanged picks the final state from the panel's top and requests a layout.
 * onLayout then places the panel at the top for that state, so layout and the drag callbacks share
 * state, lastSettledState and slideOffset. drawChild uses slideOffset to dim the part of the main
 * view above the panel.
 */
package com.velvatra.superexplorer2.common.gui.slidingpanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout of two children: the main content and a panel sliding up over it. Collapsed, only the
 * top of the panel (the panel height) shows at the bottom; expanded, the panel covers the whole
 * layout; hidden, it is below the edge. The panel is dragged by its top part (or anywhere on it
 * while drag view touch events are disabled); state changes are animated and reported.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, HIDDEN, DRAGGING
    }

    public interface PanelSlideListener {
        /** @param slideOffset 0 collapsed, 1 expanded (negative while going hidden) */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelHidden(View panel);
    }

    public static class SimplePanelSlideListener implements PanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelCollapsed(View panel) {
        }

        @Override
        public void onPanelExpanded(View panel) {
        }

        @Override
        public void onPanelHidden(View panel) {
        }
    }

    /**
     * Created with sensitivity 0.5 and the DragCallback; every panel movement, animated or
     * dragged, goes through it.
     */
    private final ViewDragHelper dragHelper;
    private final Paint coveredPaint = new Paint();
    private PanelState state = PanelState.COLLAPSED;
    /**
     * Target of the current or last drag or animation; onViewDragStateChanged falls back to it
     * when the panel stops between the expanded and collapsed tops.
     */
    private PanelState lastSettledState = PanelState.COLLAPSED;
    private PanelSlideListener listener;
    private int panelHeight;
    private int coveredFadeColor = 0x99000000;
    private boolean dragViewTouchEvents = true;
    /**
     * Set by onLayout and onViewPositionChanged: 0 at the collapsed top, 1 at the expanded top,
     * negative below the collapsed top.
     */
    private float slideOffset;
    /**
     * Position of the last ACTION_DOWN; tryCaptureView checks these, so capture depends on where
     * the gesture began, not where the pointer is now.
     */
    private int downX, downY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        // Default collapsed height of 68 dp in pixels, e.g. 136 px at density 2.
        panelHeight = (int) (68 * context.getResources().getDisplayMetrics().density);
        dragHelper = ViewDragHelper.create(this, 0.5f, new DragCallback());
    }

    /**
     * Child order matters: index 0 is the main content and index 1 the panel; either is null when
     * fewer children were added.
     */
    private View getMain() {
        return getChildAt(0);
    }

    private View getPanel() {
        return getChildAt(1);
    }

    /** Height of the part of the panel shown while collapsed. */
    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    /** Color drawn over the main content while the panel covers it (0 for none). */
    public void setCoveredFadeColor(int color) {
        coveredFadeColor = color;
        invalidate();
    }

    /**
     * @param enabled true: the panel is dragged only by its top part, so the rest of it keeps
     *                all its touches; false: a drag anywhere on the panel moves it
     */
    public void setEnableDragViewTouchEvents(boolean enabled) {
        dragViewTouchEvents = enabled;
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState newState) {
        // DRAGGING is entered only through the drag helper, so it cannot be requested; null or the
        // current state does nothing.
        if (newState == null || newState == PanelState.DRAGGING || newState == state) {
            return;
        }
        View panel = getPanel();
        // Before the first layout there is no height to animate over, so the state is set directly
        // and onLayout puts the panel at that state's top.
        if (panel == null || getHeight() == 0 || !isLaidOut()) {
            setStateInternal(newState);
            requestLayout();
            return;
        }
        // True means the panel still has to move: the state becomes DRAGGING, lastSettledState
        // keeps the target, and postInvalidateOnAnimation starts the computeScroll frames. False
        // means it is already there.
        if (dragHelper.smoothSlideViewTo(panel, panel.getLeft(), topFor(newState))) {
            setStateInternal(PanelState.DRAGGING);
            lastSettledState = newState;
            postInvalidateOnAnimation();
        } else {
            setStateInternal(newState);
        }
    }

    private int collapsedTop() {
        // E.g. height 1000, bottom padding 0 and panelHeight 136 give a collapsed top of 864.
        return getHeight() - getPaddingBottom() - panelHeight;
    }

    private int expandedTop() {
        return getPaddingTop();
    }

    private int topFor(PanelState s) {
        switch (s) {
            case EXPANDED:
                return expandedTop();
            case HIDDEN:
                // A top at the bottom edge puts the whole panel below the visible area.
                return getHeight();
            default:
                return collapsedTop();
        }
    }

    private float offsetFor(int top) {
        // Example with collapsed top 864 and expanded top 0: top 432 gives 0.5, top 1000 gives
        // about -0.157. A range of 0 or less returns 0 rather than dividing by it.
        int range = collapsedTop() - expandedTop();
        return range <= 0 ? 0 : (collapsedTop() - top) / (float) range;
    }

    private void setStateInternal(PanelState newState) {
        // Callbacks fire only on a real change; DRAGGING has none.
        if (state == newState) {
            return;
        }
        state = newState;
        View panel = getPanel();
        if (listener == null || panel == null) {
            return;
        }
        switch (newState) {
            case EXPANDED:
                listener.onPanelExpanded(panel);
                break;
            case COLLAPSED:
                listener.onPanelCollapsed(panel);
                break;
            case HIDDEN:
                listener.onPanelHidden(panel);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes the full size of both specs, whatever their mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        View main = getMain();
        if (main != null) {
            // The main view is shortened by panelHeight so the collapsed strip does not cover it;
            // when hidden it gets the whole inner height.
            int mainHeight = state == PanelState.HIDDEN ? innerHeight : innerHeight - panelHeight;
            main.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, mainHeight), MeasureSpec.EXACTLY));
        }
        View panel = getPanel();
        if (panel != null) {
            panel.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getMain();
        if (main != null) {
            main.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + main.getMeasuredWidth(),
                    getPaddingTop() + main.getMeasuredHeight());
        }
        View panel = getPanel();
        if (panel != null) {
            // While dragging, the helper owns the position, so layout keeps the current top
            // instead of snapping to a state's top.
            int top = state == PanelState.DRAGGING ? panel.getTop() : topFor(state);
            panel.layout(getPaddingLeft(), top, getPaddingLeft() + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
            slideOffset = offsetFor(top);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A hidden panel takes no drags; cancel drops whatever gesture the helper was tracking.
        if (state == PanelState.HIDDEN) {
            dragHelper.cancel();
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state == PanelState.HIDDEN) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
        }
        dragHelper.processTouchEvent(ev);
        // Claims the gesture when it is on the drag area or the helper holds the panel, so later
        // events of it keep coming here.
        return isTouchOnDragArea((int) ev.getX(), (int) ev.getY()) || dragHelper.getCapturedView() != null;
    }

    private boolean isTouchOnDragArea(int x, int y) {
        View panel = getPanel();
        if (panel == null || x < panel.getLeft() || x >= panel.getRight() || y < panel.getTop()) {
            return false;
        }
        // Only the top panelHeight pixels of the panel count when dragViewTouchEvents is true;
        // otherwise its whole height does.
        return dragViewTouchEvents ? y < panel.getTop() + panelHeight : y < panel.getBottom();
    }

    @Override
    public void computeScroll() {
        // Steps a settle animation one frame and asks for the next; when it ends the helper goes
        // idle and onViewDragStateChanged sets the state.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == getMain() && coveredFadeColor != 0 && slideOffset > 0) {
            // The fade color's alpha is scaled by slideOffset: alpha 0x99 (153) at offset 0.5
            // gives 76, RGB unchanged. The rectangle ends at the panel top.
            int alpha = (int) (((coveredFadeColor >>> 24) & 0xFF) * Math.min(1f, slideOffset));
            coveredPaint.setColor((alpha << 24) | (coveredFadeColor & 0xFFFFFF));
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), getPanel() != null
                    ? Math.min(child.getBottom(), getPanel().getTop()) : child.getBottom(), coveredPaint);
        }
        return result;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the panel is captured, and only if the gesture began on its drag area.
            return child == getPanel() && state != PanelState.HIDDEN && isTouchOnDragArea(downX, downY);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            lastSettledState = state;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Drags stay between the expanded and collapsed tops.
            return Math.max(expandedTop(), Math.min(collapsedTop(), top));
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return collapsedTop() - expandedTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            slideOffset = offsetFor(top);
            // Set directly, bypassing setStateInternal; DRAGGING has no callback anyway.
            if (state != PanelState.DRAGGING) {
                state = PanelState.DRAGGING;
            }
            if (listener != null) {
                listener.onPanelSlide(changedView, slideOffset);
            }
            // Redraws so drawChild repaints the overlay for the new offset.
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            PanelState target;
            // Negative yvel is an upward fling and expands; with no velocity the panel expands
            // past halfway (offset above 0.5); any downward velocity collapses. E.g. yvel 0 at
            // offset 0.6 gives EXPANDED.
            if (yvel < 0 || (yvel == 0 && slideOffset > 0.5f)) {
                target = PanelState.EXPANDED;
            } else {
                target = PanelState.COLLAPSED;
            }
            lastSettledState = target;
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(target));
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            // The state leaves DRAGGING only here, once the helper stops after a drag or
            // animation.
            if (dragState == ViewDragHelper.STATE_IDLE && state == PanelState.DRAGGING) {
                View panel = getPanel();
                int top = panel != null ? panel.getTop() : 0;
                // The final top picks the state; a panel stopped strictly between the expanded and
                // collapsed tops takes lastSettledState.
                if (top >= getHeight()) {
                    setStateInternal(PanelState.HIDDEN);
                } else if (top <= expandedTop()) {
                    setStateInternal(PanelState.EXPANDED);
                } else if (top >= collapsedTop()) {
                    setStateInternal(PanelState.COLLAPSED);
                } else {
                    setStateInternal(lastSettledState);
                }
                // The new layout snaps the panel to the state's exact top and remeasures the main
                // view, whose height depends on HIDDEN.
                requestLayout();
            }
        }
    }
}
