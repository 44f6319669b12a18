/*
 * Lays out child views side by side at full width and lets the user drag and fling between them.
 * In landscape, when the dual-panel preference is set and the view is wider than the window's
 * short side, it instead measures each child at half width so two show together.
 * onInterceptTouchEvent decides between a horizontal drag and a vertical scroll, and onTouchEvent
 * then moves the scroll position and picks a page on release. snapToScreen starts the Scroller,
 * and computeScroll advances it and commits pendingScreen to currentScreen. The scroll position
 * also drives the two-dot indicator and the divider shadows, and listeners hear of scroll
 * fraction, page and state changes.
 */
package com.velvatra.superexplorer2.common.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Scroller;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.drag.DragDispatcher;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Horizontally paging container; in landscape it can show two pages side by side.
 */
public final class HorizontalPager extends ViewGroup {

    /**
     * Drives settle animations; snapToScreen and onMeasure start it, computeScroll reads it each
     * frame, and a new touch aborts it.
     */
    private Scroller scroller;

    /**
     * Index of the page treated as shown; changed at the end of a settle, by setCurrentScreen, or
     * by a touch-down on another panel in dual mode.
     */
    private int currentScreen;

    /**
     * Target page of the running settle, or -1 when none; computeScroll copies it into
     * currentScreen once the Scroller finishes.
     */
    private int pendingScreen = -1;

    /**
     * True until the first single-mode measure, which jumps straight to currentScreen without
     * animating.
     */
    private boolean firstLayout = true;

    /**
     * Recomputed from orientation and preference on configuration change, and can be switched off
     * by onMeasure when the measured width is too narrow.
     */
    private boolean dualMode;

    /**
     * Set on touch-down over a registered exclusive view or near the left edge; while set, the
     * pager neither intercepts nor scrolls until the gesture ends.
     */
    private boolean touchBlocked;

    private int touchSlop;

    /**
     * Width of the left-edge strip in which a touch-down blocks paging; 20dp, and left at 0 in the
     * layout editor.
     */
    private int edgeThreshold;

    /**
     * Last x used for scrolling; each drag step scrolls by the difference from it and then
     * replaces it.
     */
    private float lastMotionX;

    private float lastMotionY;

    // 0 = idle, 1 = horizontal drag, -1 = vertical scroll
    private int touchState = 0;

    /**
     * Pointer whose coordinates are tracked; -1 between gestures.
     */
    private int activePointerId;

    private VelocityTracker velocityTracker;

    /**
     * Minimum release speed, in pixels per second, for a fling to change page; 300dp per second
     * scaled by display density.
     */
    private int minFlingVelocity;

    private int maximumFlingVelocity;

    // 0 = idle, -1 = dragging, -2 = settling
    int scrollState = 0;

    /**
     * Sees every touch event before the pager's own handling and takes the whole event when it
     * reports consumption.
     */
    private DragDispatcher dragDispatcher;

    /**
     * Holds the listener passed to setOnTouchListener, consulted in both touch callbacks instead
     * of the framework's usual listener handling.
     */
    private OnTouchListener touchListener;

    /**
     * View ids whose on-screen area blocks paging when a gesture starts on them; checked
     * recursively by isTouchExclusive.
     */
    private HashSet<Integer> touchExclusiveIds = new HashSet<>();

    /**
     * Shadow width in pixels; only the two-argument constructor sets it, so with the one-argument
     * constructor it stays 0 and no shadows are drawn.
     */
    private int dividerSize;

    private GradientDrawable shadowLeft;

    private GradientDrawable shadowRight;

    /**
     * Only loaded when the color_navbar preference is on; null otherwise, which skips the bottom
     * shadow.
     */
    private GradientDrawable bottomShadow;

    private List<PagerListener> listeners = new ArrayList<>();

    /**
     * Width from the previous single-mode measure, or -1 before the first; a change triggers a
     * jump to keep the same page in view.
     */
    private int lastWidth = -1;

    /**
     * Indicator opacity from 0 to 255, animated by animateIndicator and applied to the paint in
     * drawIndicator.
     */
    int indicatorAlpha;

    private int dotSize;

    private Paint paint = new Paint();

    /**
     * Radius multipliers for the two indicator dots; dispatchPageScrolled moves them between 2 and
     * 1 so the dot for the page in view is the larger.
     */
    private float[] dotScales = {2, 1};

    private ValueAnimator indicatorAnimator;

    private boolean hardwareLayerEnabled;

    /**
     * Area redrawn on each indicator alpha step; set in onLayout around the dots and shifted by
     * onScrollChanged as the view scrolls.
     */
    Rect indicatorBounds = new Rect();

    /**
     * Dual mode follows orientation plus preference, so rotating back to portrait always turns it
     * off.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        dualMode = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                && Preferences.panelDualHorizontalMode();
    }

    /**
     * Posted with a one-second delay after the indicator appears or scrolling stops, fading the
     * dots out.
     */
    Runnable hideIndicatorTask = new Runnable() {
        @Override
        public void run() {
            animateIndicator(false);
        }
    };

    public HorizontalPager(Context context) {
        super(context);
        init();
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Only this constructor reads the divider size, which gates all shadow drawing in
        // dispatchDraw.
        dividerSize = getResources().getDimensionPixelSize(R.dimen.pagerDividerSize);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                com.velvatra.superexplorer2.R.styleable.HorizontalPager);
        styledAttributes.recycle();
    }

    private void init() {
        // A 1.8 factor on the decelerating curve makes settles start fast and ease in sharply at
        // the end.
        scroller = new Scroller(getContext(), new DecelerateInterpolator(1.8f));

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Fling threshold scales with density, so a 2.0 density gives 600 pixels per second.
        minFlingVelocity = (int)(300 * metrics.density);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        // Same rule as onConfigurationChanged, applied once at construction.
        dualMode = getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE && Preferences.panelDualHorizontalMode();

        dragDispatcher = new DragDispatcher(this);

        // Edit mode skips the helper, leaving the edge strip at 0 in layout previews.
        if (!isInEditMode()) {
            edgeThreshold = ResUtils.convertDpToPx(20);
        }

        shadowLeft = (GradientDrawable)getResources().getDrawable(R.drawable.bg_shadow_left);
        shadowRight = (GradientDrawable)getResources().getDrawable(R.drawable.bg_shadow_right);

        if (Preferences.get("color_navbar", false)) {
            bottomShadow = (GradientDrawable)getResources().getDrawable(R.drawable.bg_shadow_up_light);
        }

        dotSize = ResUtils.convertDpToPx(3);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        SEResources.getBackgroundColor();
        paint.setColor(getResources().getColor(R.color.color_primary));
        // Shadow radius and downward offset are a third of the dot size, so a 6 pixel dot gets a 2
        // pixel soft shadow below it.
        paint.setShadowLayer(dotSize / 3, 0, dotSize / 3,
                getResources().getColor(R.color.grey_dim));
    }

    public DragDispatcher getDragDispatcher() {
        return dragDispatcher;
    }

    /**
     * Ids are added to a set, so repeats are harmless; there is no way to remove one.
     */
    public void addTouchExclusiveViews(int... ids) {
        for (int id : ids) {
            touchExclusiveIds.add(id);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    /**
     * Children draw first, then shadows and indicator on top; all use content coordinates, so
     * adding scrollX keeps them fixed on screen.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int scrollX = getScrollX();

        if (dividerSize > 0) {
            if (dualMode) {
                // In dual mode the shadow sits at the middle seam between the two half-width
                // panels.
                drawShadow(canvas, getWidth() / 2);
            } else {
                int width = getWidth();
                // Position within the current page plus divider period; with width 1000, divider 8
                // and scrollX 300, offset is 300 and the shadow goes at 0 - 300... rather at 300 -
                // 300 + 1000 = 1000, the right edge of page 0.
                int offset = scrollX % (width + dividerSize);

                // A zero offset means the view rests exactly on a page, so no seam is visible and
                // no shadow is drawn.
                if (offset != 0) {
                    drawShadow(canvas, scrollX - offset + width);
                }
            }
        }

        if (!dualMode) {
            drawIndicator(canvas);
            if (bottomShadow != null) {
                bottomShadow.setBounds(getLeft() + scrollX,
                        getHeight() - dividerSize, getRight() + scrollX, getHeight());
                bottomShadow.draw(canvas);
            }
        }
    }

    /**
     * On the first page the shadow falls to the right of the seam onto the next page; on any later
     * page it falls to the left, ending at the seam.
     */
    void drawShadow(Canvas canvas, int offset) {
        if (currentScreen == 0) {
            shadowRight.setBounds(offset, 0, offset + dividerSize, getHeight());
            shadowRight.draw(canvas);
        } else {
            shadowLeft.setBounds(offset - dividerSize, 0, offset, getHeight());
            shadowLeft.draw(canvas);
        }
    }

    /**
     * Dots are one spacing of six dot sizes apart and centred on the visible area; with dotSize 6
     * they sit 18 pixels either side of centre, 24 pixels above the bottom, with radius 6 to 12.
     */
    void drawIndicator(Canvas canvas) {
        float width = dotSize * 6;
        float dot = dotSize;
        float y = getHeight() - (dot * 4);

        float startX = getWidth() / 2 + getScrollX() - width / 2;

        paint.setAlpha(indicatorAlpha);

        for (int index = 0; index < dotScales.length; index++) {
            float currentRadius = dot * dotScales[index];
            float currentX = startX + index * width;
            // At zero alpha nothing is drawn, so a hidden indicator costs no circle calls.
            if (paint.getAlpha() > 0) {
                canvas.drawCircle(currentX, y, currentRadius, paint);
            }
        }
    }

    /**
     * Fades the dots in and schedules a fade-out one second later.
     */
    public void showIndicator() {
        animateIndicator(true);
        postDelayed(hideIndicatorTask, 1000);
    }

    /**
     * Does nothing in dual mode, where the indicator is never drawn.
     */
    void animateIndicator(final boolean appear) {
        if (!dualMode) {
            // Cancelling first lets a fade reverse from the current alpha instead of jumping,
            // since the new animation starts at indicatorAlpha.
            if (indicatorAnimator != null) {
                indicatorAnimator.cancel();
            }

            indicatorAnimator = ValueAnimator.ofInt(indicatorAlpha, appear ? 255 : 0);
            indicatorAnimator.setDuration(500).setInterpolator(new DecelerateInterpolator(2f));
            indicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    indicatorAlpha = (Integer)animation.getAnimatedValue();

                    // Only the indicator area is invalidated, avoiding a full redraw on each of
                    // the 500ms of steps.
                    invalidate(indicatorBounds);
                }
            });
            indicatorAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A fade-in that ends while the pager is idle re-arms the hide timer, so the
                    // dots stay one more second then disappear; during a drag or settle they stay
                    // shown.
                    if (appear && scrollState == 0) {
                        removeCallbacks(hideIndicatorTask);
                        postDelayed(hideIndicatorTask, 1000);
                    }
                }
            });
            indicatorAnimator.start();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        int widthSize = MeasureSpec.getSize(widthSpec);
        int widthMode = MeasureSpec.getMode(widthSpec);

        // With a 1920 by 1080 window, a width of 1080 or less cancels dual mode, so a narrow
        // landscape panel falls back to paging.
        if (dualMode) {
            // ensure that we're really in dual mode
            Point maxSize = ResUtils.getWindowSize();
            if (widthSize <= Math.min(maxSize.x, maxSize.y)) {
                dualMode = false;
            }
        }

        if (dualMode) {
            int childCount = getChildCount();
            for (int index = 0; index < childCount; index++) {
                // Each child gets half the width with the parent's mode, so two children fill the
                // view.
                getChildAt(index).measure(MeasureSpec.makeMeasureSpec(widthSize / 2, widthMode),
                        heightSpec);
            }
        } else {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(widthSpec, heightSpec);
            }
            if (firstLayout) {
                scrollTo(currentScreen * widthSize, 0);
                firstLayout = false;
            } else if (widthSize != lastWidth) { // Width has changed
                pendingScreen = Math.max(0, Math.min(getCurrentScreen(),
                        getChildCount() - 1));
                int newX = pendingScreen * widthSize - getScrollX();
                scroller.startScroll(getScrollX(), 0, newX, 0, 0);
            }
            lastWidth = widthSize;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed left to right by measured width; GONE children take no space, so
        // later ones shift left.
        int childLeft = 0;

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth,
                        child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }

        // Bounds span two dot spacings centred on the view and reach from the top of the largest
        // dot down; with dotSize 6 they are 72 pixels wide starting 36 above the bottom.
        int width = dotSize * 6;
        int yPos = getHeight() - width;
        int startX = getWidth() / 2 + getScrollX() - width;
        indicatorBounds.set(startX, yPos, startX + width * 2, b);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The drag dispatcher and the external touch listener get first claim; if either takes the
        // event the pager intercepts it without its own tracking.
        if (dragDispatcher.onTouchEvent(ev)
                || (touchListener != null && touchListener.onTouch(this, ev))) {
            return true;
        }

        final int action = MotionEventCompat.getActionMasked(ev);

        int currentChild = getTouchingChildIndex(ev);

        final float x = ViewUtils.getX(ev, activePointerId);
        final float y = ViewUtils.getY(ev, activePointerId);

        // fix screen not changing
        if (dualMode && x > edgeThreshold && action == MotionEvent.ACTION_DOWN) {
            if (currentScreen != currentChild) {
                dispatchPageChanged(currentChild);
                currentScreen = currentChild;
            }
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        boolean intercept = false;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                // Once a gesture is blocked or marked vertical, later moves are left to the child
                // for the rest of the gesture.
                if (touchBlocked || touchState == -1) {
                    break;
                }

                if (touchState == 1) { // we're dragging
                    intercept = true;
                    break;
                }

                final int xDiff = (int)Math.abs(x - lastMotionX);
                final int yDiff = (int)Math.abs(y - lastMotionY);
                final boolean xMoved = xDiff > touchSlop;

                // A drag needs the x movement past touch slop and more than twice the y movement:
                // x 40 with y 15 drags, x 40 with y 25 does not.
                if (xMoved && xDiff * 0.5f > yDiff) {
                    // Scroll if the user moved far enough along the X axis
                    lastMotionX = x;
                    touchState = 1;
                    SELog.v("Horizontal scroll!");
                    intercept = true;
                } else {
                    // Either the user didn't move far enough along the X axis or
                    // the user moved too much along the Y axis, we don't scroll
                    boolean yMoved = yDiff > touchSlop;
                    // Vertical movement past slop locks the gesture as vertical, so a later
                    // sideways move cannot take it over.
                    if (yMoved) {
                        touchState = -1;
                        SELog.v("Vertical scroll!");
                    }

                    intercept = false;
                }

                break;
            }

            case MotionEvent.ACTION_DOWN: {
                lastMotionY = y;
                lastMotionX = x;

                activePointerId = MotionEventCompat.getPointerId(ev, 0);

                // Touching stops any settle in place, so the page stays where the finger caught
                // it.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                // A touch during a settle is taken at once as a drag, letting the user grab a
                // moving page without passing slop again.
                if (scrollState == -2) {
                    touchState = 1;
                    intercept = true;
                    break;
                }

                // Blocking is decided only on touch-down, from the exclusive views and the
                // left-edge strip, and lasts until up or cancel.
                touchBlocked = isTouchExclusive(this, ev) ||
                        lastMotionX <= edgeThreshold;

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                touchState = 0;
                touchBlocked = false;
                activePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                break;
            }
        }

        return intercept;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        // Only loss of the tracked pointer matters; the other of the first two indices takes over,
        // and the velocity history is cleared so speeds from two fingers are not mixed.
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastMotionX = MotionEventCompat.getX(ev, newPointerIndex);
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }

    /**
     * Walks the tree depth-first; a registered view is hit-tested and not descended into, other
     * view groups are searched except list views.
     */
    private boolean isTouchExclusive(ViewGroup parent, MotionEvent ev) {
        int count = parent.getChildCount();
        for (int index = 0; index < count; index++) {
            View child = parent.getChildAt(index);
            if (touchExclusiveIds.contains(child.getId())) {
                int parentLeft = ((View)child.getParent()).getLeft();
                int scrollX = getScrollX();
                // Converts the child's horizontal span to pager screen space by removing its own
                // scroll, adding its direct parent's left and removing the pager's scroll, clamped
                // to the parent's left and the pager width.
                int right = Math.min(child.getRight() - child.getScrollX() + parentLeft - scrollX,
                        getWidth());
                int left = Math.max(child.getLeft() - child.getScrollX() + parentLeft - scrollX,
                        parentLeft - scrollX);
                int top = (int)child.getY();
                int bottom = (int)(child.getY() + child.getHeight());

                // Strict comparisons, so a touch exactly on an edge does not count as inside.
                boolean inX = right > ev.getX() && left < ev.getX();
                boolean inY = ev.getY() > top && ev.getY() < bottom;

                if (inX && inY) {
                    return true;
                }
            } else if (child instanceof ViewGroup && !(child instanceof AbsListView)) {
                if (isTouchExclusive((ViewGroup)child, ev)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first child whose on-screen span strictly contains the touch x, or 0 when none
     * does.
     */
    private int getTouchingChildIndex(final MotionEvent ev) {
        int currentChild = 0;

        float evX = ev.getX();
        int scrollX = getScrollX();

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View test = getChildAt(i);
            int left = test.getLeft() - scrollX;
            int right = test.getRight() - scrollX;
            if (left < evX && right > evX) {
                currentChild = i;
                break;
            }
        }

        return currentChild;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch listener that claims up or cancel does not short-circuit, so the pager can still
        // snap and reset its state at gesture end.
        if (dragDispatcher.onTouchEvent(ev)
                || (touchListener != null && touchListener.onTouch(this, ev)
                && ev.getAction() != MotionEvent.ACTION_UP &&
                ev.getAction() != MotionEvent.ACTION_CANCEL)) {
            return true;
        }

        // Up and cancel always clear the block so the next gesture starts fresh; while blocked,
        // other events are refused.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            touchBlocked = false;
        } else if (touchBlocked) {
            return false;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float x = ViewUtils.getX(ev, activePointerId);
        ViewUtils.getY(ev, activePointerId);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                lastMotionX = x;

                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                // A touch-down during a settle starts dragging directly.
                if (!scroller.isFinished()) {
                    touchState = 1;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Scroll to follow the motion event
                final int xDiff = (int)Math.abs(x - lastMotionX);
                final boolean xMoved = xDiff > touchSlop;

                if (xMoved) {
                    // Scroll if the user moved far enough along the X axis
                    if (touchState != -1) {
                        touchState = 1;
                    }
                }

                if (touchState == 1) { // we're dragging
                    // Positive delta means the finger moved left, so the view scrolls right toward
                    // later pages.
                    int deltaX = (int)(lastMotionX - x);
                    lastMotionX = x;

                    int scrollX = getScrollX();
                    if (deltaX < 0) { // we're scrolling to the left
                        if (scrollX > 0) {
                            // Clamped so scrollX never drops below 0: with scrollX 10 and delta
                            // -30 it scrolls by -10.
                            scrollBy(Math.max(-scrollX, deltaX), 0);
                        }
                    } else if (deltaX > 0) { // scroll to the right
                        // Room left before the last child's right edge reaches the view's right
                        // edge; with two 1000-wide pages and scrollX 900 only 100 remains, so a
                        // delta of 150 scrolls 100.
                        final int availableToScroll = getChildAt(getChildCount() - 1).getRight() -
                                scrollX - getWidth();
                        if (availableToScroll > 0) { // if you can, scroll!
                            scrollBy(Math.min(availableToScroll, deltaX), 0);
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == 1) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity in pixels per second, capped at the system maximum; positive means
                    // the finger moved right.
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    int initialVelocity = (int)velocityTracker.getXVelocity();

                    // A fast enough rightward fling goes back one page and a leftward one goes
                    // forward one, when such a page exists; otherwise position decides.
                    if (initialVelocity > minFlingVelocity && currentScreen > 0) {
                        snapToScreen(currentScreen - 1);
                    } else if (initialVelocity < -minFlingVelocity
                            && currentScreen < getChildCount() - 1) {
                        snapToScreen(currentScreen + 1);
                    } else {
                        snapToDestination();
                        // If snapping started no scroll the state is still idle, so the indicator
                        // is shown again here.
                        if (scrollState == 0) {
                            animateIndicator(true);
                        }
                    }
                }

                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                activePointerId = -1;
                touchState = 0;
                touchBlocked = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                lastMotionX = MotionEventCompat.getX(ev, index);
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }
            // After the possible switch of pointers, lastMotionX is re-read from the active
            // pointer so the next move does not jump.
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                lastMotionX = MotionEventCompat.getX(ev,
                        MotionEventCompat.findPointerIndex(ev, activePointerId));
                break;
        }

        // Reports handling when the base view consumed the event or a drag is active, keeping the
        // rest of the gesture coming.
        if (!super.onTouchEvent(ev) && touchState != 1) {
            return false;
        }

        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the Scroller's position and requests another frame until it
        // finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else {
            // On finish the target page is clamped again, since children may have changed, then
            // made current and announced once.
            if (pendingScreen != -1) {
                currentScreen = Math.max(0, Math.min(pendingScreen, getChildCount() - 1));
                dispatchPageChanged(currentScreen);
                pendingScreen = -1;
            }

            if (scrollState == -2) {
                setScrollState(0);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Skipped before the view has a width, avoiding a division by zero.
        if (getWidth() > 0) {
            if (scrollState != 0) {
                // Scroll fraction in pages; with width 1000 and scrollX 250 listeners receive
                // 0.25, which also resizes the dots.
                dispatchPageScrolled(getScrollX() * 1.0f / getWidth());
            }

            // Resting at 0 or at one page width counts as idle; anywhere between, an active drag
            // sets the dragging state.
            if (l != 0 && l != getMaxScrollX()) {
                if (touchState == 1) {
                    setScrollState(-1);
                }
            } else {
                setScrollState(0);
            }

            // Moves the invalidation area by the scroll delta so it stays over the dots, which are
            // drawn relative to scrollX.
            indicatorBounds.offset(l - oldl, 0);
        }
    }

    private int getMaxScrollX() {
        return getWidth() * 1;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }


    /**
     * True while a settle or resize jump is still running.
     */
    public boolean isChangingPage() {
        return !scroller.isFinished();
    }

    /**
     * Clamps the page and, in single mode, either animates over 500ms or jumps at once; in dual
     * mode only listeners are told.
     */
    public void setCurrentScreen(int screen, boolean animate) {
        currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        if (!dualMode) {
            if (animate) {
                snapToScreen(screen, 500);
            } else {
                scrollTo((dualMode ? 0 : getWidth()) * currentScreen, 0);
                dispatchPageChanged(screen);
                invalidate();
            }
        } else {
            dispatchPageChanged(screen);
        }
    }

    public void addPageListener(PagerListener listener) {
        listeners.add(listener);
    }

    void dispatchPageScrolled(float percentage) {
        // The two scales always sum to 3: at fraction 0 they are 2 and 1, at 0.5 both are 1.5, at
        // 1 they are 1 and 2.
        dotScales[0] = 1 - percentage + 1;
        dotScales[1] = 1 + percentage;
        for (PagerListener listener : listeners) {
            listener.onPageScrolled(percentage);
        }
    }

    void dispatchPageChanged(int pageNumber) {
        for (PagerListener listener : listeners) {
            listener.onPageChanged(pageNumber);
        }
        invalidate();
    }

    void dispatchStateChanged(int state) {
        for (PagerListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * A page changes only if the view was dragged more than a third of the width past the current
     * one: with width 900 on page 0, scrollX 350 moves to page 1 and 250 stays.
     */
    private void snapToDestination() {
        final int screenWidth = getWidth();
        int whichScreen = dualMode ? 0 : currentScreen;
        int scrollX = getScrollX() - (currentScreen * screenWidth);

        if (scrollX < 0 && currentScreen != 0 && screenWidth / 3 < -scrollX) {
            whichScreen--;
        } else if (scrollX > 0 && (currentScreen + 1) != getChildCount() &&
                screenWidth / 3 < scrollX) {
            whichScreen++;
        }

        snapToScreen(whichScreen);
    }

    public void snapToScreen(int whichScreen) {
        snapToScreen(whichScreen, -1);
    }

    /**
     * Does nothing in dual mode; a negative duration means the 500ms default.
     */
    void snapToScreen(int whichScreen, int duration) {
        if (!dualMode) {
            pendingScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
            int newX = pendingScreen * getWidth() - getScrollX();

            // When already on the target, no scroll starts and the state stays as it was, so no
            // settle is reported.
            if (newX != 0) {
                if (duration < 0) {
                    scroller.startScroll(getScrollX(), 0, newX, 0, 500);
                } else {
                    scroller.startScroll(getScrollX(), 0, newX, 0, duration);
                }
                // Marks settling and invalidates so computeScroll runs and drives the Scroller.
                setScrollState(-2);
                invalidate();
            }
        }
    }

    private void enableHardwareLayer(boolean enable) {
        // Acts only when the requested state differs from the one recorded.
        if (enable != hardwareLayerEnabled) {
            SELog.v("Pager HW layer: " + enable);
            hardwareLayerEnabled = enable;

            int count = getChildCount();
            for (int index = 0; index < count; index++) {
            }
        }
    }

    /**
     * Leaving idle cancels a pending hide and fades the dots in; returning to idle schedules the
     * fade-out after one second; listeners hear each real change.
     */
    private void setScrollState(int newState) {
        if (scrollState != newState) {
            if (scrollState == 0) {
                removeCallbacks(hideIndicatorTask);
                animateIndicator(true);
            }
            scrollState = newState;
            dispatchStateChanged(scrollState);
            if (scrollState == 0) {
                enableHardwareLayer(false);
                postDelayed(hideIndicatorTask, 1000);
            } else if (scrollState == -1) {
                enableHardwareLayer(true);
            }
        }
    }

    public boolean isInDualMode() {
        return dualMode;
    }

    public void setDualModeEnabled(boolean dualMode) {
        this.dualMode = dualMode;
    }

    /**
     * Receives scroll fraction in pages, the new current page, and the scroll state as 0 idle, -1
     * dragging or -2 settling.
     */
    public static interface PagerListener {

        public void onPageScrolled(float percentage);

        public void onPageChanged(int pageNumber);

        public void onStateChanged(int scrollState);

    }

    /**
     * Empty implementations so a listener can override only the callbacks it needs.
     */
    public static class PagerListenerAdapter implements PagerListener {

        @Override
        public void onPageScrolled(float percentage) {
        }

        @Override
        public void onPageChanged(int pageNumber) {
        }

        @Override
        public void onStateChanged(int scrollState) {
        }

    }
}
