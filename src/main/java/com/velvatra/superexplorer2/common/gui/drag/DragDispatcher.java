/*
 * Simulates drag and drop inside a container. Touch events are fed into onTouchEvent, and
 * synthetic DragEvents from one reused DragEventWrapper are dispatched to the container. startDrag
 * begins at the last touch position seen, so a touch event must arrive first. During a drag, a
 * move updates the shadow and dispatches DRAG_LOCATION, while up or cancel dispatches DROP and
 * then DRAG_ENDED. The dropped flag records whether a drop method was called since the last
 * startDrag.
 */
package com.velvatra.superexplorer2.common.gui.drag;

import android.animation.Animator;
import android.content.ClipData;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DragDispatcher {
    private boolean dragging;
    private DragEventWrapper eventWrapper = new DragEventWrapper();
    private DragShadowBuilder shadowBuilder;
    private ViewGroup container;
    private boolean dropped;
    /**
     * These hold the latest touch coordinates and are updated even when no drag is running, so
     * startDrag can place the shadow and the first event there.
     */
    float lastX, lastY;

    public DragDispatcher(ViewGroup container) {
        this.container = container;
    }

    public boolean isDropped() {
        return dropped;
    }

    public void startDrag(DragShadowBuilder shadowBuilder, ClipData clipData, Object localState) {
        this.shadowBuilder = shadowBuilder;
        this.shadowBuilder.build(lastX, lastY);
        eventWrapper.obtainNew(lastX, lastY, clipData, localState);
        // The wrapper has just set the action to ACTION_DRAG_STARTED, so the container receives
        // the start event before any location events.
        container.dispatchDragEvent(eventWrapper.event);
        dragging = true;
        dropped = false;
    }

    /** Drops the shadow back to its sources, or onto no target */
    public void dropShadow(boolean animate, Animator.AnimatorListener endLister) {
        if (shadowBuilder != null) {
            if (animate)
                shadowBuilder.dropToSources(endLister);
            else
                dropShadowOnto(null, endLister);
        }
        // The flag is set even when no shadow exists.
        dropped = true;
    }

    /** Drops the drag shadow onto the target */
    public void dropShadowOnto(View target, Animator.AnimatorListener endLister) {
        // The target may be null, which is how dropShadow drops the shadow without animating it
        // back to its sources.
        shadowBuilder.dropOnto(target, endLister);
        dropped = true;
    }

    void updateShadowPosition() {
        shadowBuilder.update(lastX, lastY);
    }

    void dispatchDragEnd() {
        // A drop is dispatched before the drag ends
        dispatchDrop();

        eventWrapper.setAction(DragEvent.ACTION_DRAG_ENDED);
        container.dispatchDragEvent(eventWrapper.event);
        dragging = false;
        shadowBuilder = null;
    }

    void dispatchDrop() {
        // A drop is always reported as successful.
        eventWrapper.setResult(true);
        eventWrapper.setAction(DragEvent.ACTION_DROP);
        container.dispatchDragEvent(eventWrapper.event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();

        if (dragging) {
            eventWrapper.setX(lastX);
            eventWrapper.setY(lastY);

            switch (event.getAction() ) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dispatchDragEnd();
                    break;

                case MotionEvent.ACTION_MOVE:
                    updateShadowPosition();
                    eventWrapper.setAction(DragEvent.ACTION_DRAG_LOCATION);
                    container.dispatchDragEvent(eventWrapper.event);
            }
        }
        // This returns false on the up or cancel event that ends a drag, because dispatchDragEnd
        // has already cleared dragging.
        return dragging;
    }
}
