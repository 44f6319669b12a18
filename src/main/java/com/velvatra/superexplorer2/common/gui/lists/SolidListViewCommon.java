package com.velvatra.superexplorer2.common.gui.lists;

import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EdgeEffect;

import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.common.interfaces.SolidListView.OnCheckListener;
import com.velvatra.superexplorer2.common.interfaces.SolidListView.OnItemLongLongClickListener;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.Reflection;
import com.velvatra.superexplorer2.util.Utils;

/**
 * This is the common part of the solid list views, that handles
 * common touch events, such as long long press or tapping on the item's image.
 */
public class SolidListViewCommon {

    SolidListView listView;

    OnCheckListener checkListener;


    /**
     * A common way of setting the correct callback and register for a long press event
     * here so it can be used by every list
     */
    private OnItemLongLongClickListener longPressListener;

    /**
     * A {@link android.view.GestureDetector} instance that detects single taps on an item's image.
     */
    private GestureDetector gestureDetector;

    /**
     * A gesture listener that checks for single taps on an item's image to check the item
     */
    private GestureDetector.OnGestureListener gestureListener = new SolidListViewGestureListener(this);


    /**
     * Runnable that check if the view has been pressed for long time and the suggessed action should
     * be taken
     */
    private LongLongPressCheck longPressCheck;

    /**
     * A reusable rect that is used to detect in which child view of the list the user
     * touched
     */
    private Rect hitRect;

    /**
     * On touch events, this variable will hold the x-coordinate
     */
    private float downX;

    /**
     * On touch events, this variable will hold the y-coordinate
     */
    private float downY;

    /**
     * This variable holds a boolean stating if the view has been moved with
     * the previous touch action, to determine if we should start or cancel
     * a userInput interaction
     */
    private boolean moved;

    /**
     * The touch touchSlop value which represents the distance that the finger has to go
     * for the triggered action handled to be considered as moving
     */
    private float touchSlop;


    /**
     * Default constructor
     *
     * @param view The view which the touch events are handled
     */
    public SolidListViewCommon(SolidListView view) {
        // keep the reference to the view that the touch events are handled
        listView = view;

        // calculate the touchSlop
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

        // initialize the tap gesture detector
        gestureDetector = new GestureDetector(view.getContext(), gestureListener);

        //for Marshmellow
        if (Utils.isM()) {
            //set the accent color on the overscroll edge glows
            EdgeEffect mEdgeGlowTop = (EdgeEffect) Reflection.getField(view, "mEdgeGlowTop");
            // Both glow fields are read by name through reflection and cast to EdgeEffect on API
            // 23 and later.
            EdgeEffect mEdgeGlowBottom = (EdgeEffect) Reflection.getField(view, "mEdgeGlowBottom");

            // The glow color is applied once, here; later changes to the main color do not reach
            // an existing list.
            mEdgeGlowTop.setColor(SEResources.getMainColor());
            mEdgeGlowBottom.setColor(SEResources.getMainColor());
        }
    }


    /**
     * The implementation of {@link android.view.View#onTouchEvent(MotionEvent)} for common
     * {@link android.widget.ListView} and {@link android.widget.ExpandableListView}
     *
     * @param event The {@link MotionEvent} to be handled
     * @return Always true
     */
    public boolean onTouchEvent(MotionEvent event) {
        // tap gesture detector for checking items
        if (gestureDetector.onTouchEvent(event)) {
            // remove all pending callbacks
            cancelInputEvents();
        }
        // do the normal stuff
        else {
            // Coordinates are truncated to whole pixels, so downX and downY hold the same
            // truncated values that the move check compares against.
            int x = (int) event.getX();
            int y = (int) event.getY();

            // handle the userInput for the userInput and long touch logic
            switch (event.getAction()) {

                // when the view is at down, find the position that this is happening, and post a
                // runnable that will check if the view has a long press action
                case MotionEvent.ACTION_DOWN:
                    // Reset on every down, so each new gesture can trigger the slop cancel again.
                    moved = false;
                    downX = x;
                    downY = y;
                    int position = pointToPosition(x, y);

                    // if a view was found
                    if (position != AdapterView.INVALID_POSITION) {
                        // get the view that the down event happened
                        View v = listView.getChildAt(position - listView.getFirstVisiblePosition());

                        // post the runnable
                        longPressCheck = new LongLongPressCheck((AdapterView) listView, v, position, longPressListener);
                        // The long long press fires after 1500 ms unless an up, a cancel, a move
                        // past the slop or a detected tap removes it first.
                        listView.postDelayed(longPressCheck, 1500L);
                    }
                    break;


                // if the view has been released or canceled, remove the pending long press callback
                case MotionEvent.ACTION_UP:
                // Up and cancel both end the gesture, so both drop the pending long long press.
                case MotionEvent.ACTION_CANCEL:
                    cancelInputEvents();
                    break;

                // if the touch has been moved more than a touchSlop value, remove the callback, cause
                // the view is now scrolling
                case MotionEvent.ACTION_MOVE:
                    // Once the slop is crossed, later moves are ignored until the next down.
                    if (!moved) {
                        // Each axis is checked on its own, not by diagonal distance. With a slop
                        // of 8 px, a move of 6 px in x and 6 px in y does not count as moving.
                        if ((Math.abs(x - downX) > touchSlop) ||
                                (Math.abs(y - downY) > touchSlop)) {
                            cancelInputEvents();
                            moved = true;
                        }
                    }
                    break;
            }
        }
        // the event is always consumed
        return true;
    }

    /**
     * Convert from a point to the ListView to an adapter position
     *
     * @param x The x-coordinate
     * @param y The y-coordinate
     * @return The position on the list
     */
    public int pointToPosition(int x, int y) {
        // The rect is created on first use and then reused for every touch.
        Rect frame = hitRect;
        if (frame == null) {
            hitRect = new Rect();
            frame = hitRect;
        }

        final int count = listView.getChildCount();
        // Children are scanned from last to first, so where hit rects overlap, the child drawn on
        // top wins. If the first visible position is 10 and child 3 is hit, 13 is returned.
        for (int i = count - 1; i >= 0; i--) {
            final View child = listView.getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return listView.getFirstVisiblePosition() + i;
            }
        }
        // -1 equals AdapterView.INVALID_POSITION, which the down handler checks against.
        return -1;
    }


    /**
     * Sets the listener of on long press click on a list item
     *
     * @param listener The {@link OnItemLongLongClickListener}
     */
    public void setOnItemLongLongClickListener(OnItemLongLongClickListener listener) {
        longPressListener = listener;
    }

    /**
     * Drops the list's own pending click, tap and long press callbacks and the long long press
     * check. A tap taken by the gesture detector, or a scroll, then triggers nothing else.
     */
    public void cancelInputEvents() {

        // From KitKat on, a public call exists. Older versions remove the same runnables by
        // reading the list's internal fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((AbsListView) listView).cancelPendingInputEvents();
        } else {
            String[] listViewFields = {
                    "mPerformClick", "mPendingCheckForTap", "mPendingCheckForLongPress", "mPendingCheckForKeyLongPress"
            };

            for (String f : listViewFields) {
                Runnable r = (Runnable) Reflection.getField(listView, f);
                // A field is null when no such callback is pending.
                if (r != null) {
                    listView.removeCallbacks(r);
                }
            }
        }
        listView.removeCallbacks(longPressCheck);
    }

    /**
     * Read by the gesture listener; while null, tapping an item's image checks nothing.
     */
    public void setOnCheckListener(OnCheckListener checkListener) {
        this.checkListener = checkListener;
    }
}
