/*
 * Turns a single tap on an item's image into a check: the tap point is mapped to an adapter
 * position through the owning SolidListViewCommon, that child's image is hit-tested, and a hit
 * calls the check listener and bounces the image. Returning true lets the common touch handler
 * cancel the list's pending click and long-press callbacks.
 */
package com.velvatra.superexplorer2.common.gui.lists;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.ViewUtils;

class SolidListViewGestureListener implements GestureDetector.OnGestureListener {

    final SolidListViewCommon outer;

    SolidListViewGestureListener(SolidListViewCommon common) {
        outer = common;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (outer.checkListener != null) {
            int x = (int) e.getX();
            int y = (int) e.getY();
            int position = outer.pointToPosition(x, y);
            // A tap outside every child gives position -1, so the index is negative and getChildAt
            // yields null.
            View child = outer.listView.getChildAt(position - outer.listView.getFirstVisiblePosition());
            if (child != null) {

                View image = child.findViewById(R.id.image);

                if (image != null) {
                    // Bounds are in list coordinates and the zone reaches left over the child's
                    // padding, e.g. child left 0, padding 16, image 16 to 64 accepts x from 1 to
                    // 63.
                    int imageLeft = image.getLeft() - child.getPaddingLeft() + child.getLeft();
                    int imageRight = image.getRight() + child.getLeft();
                    if (x > imageLeft && x < imageRight) {
                        outer.checkListener.onChecked(position);
                        ViewUtils.bounce(image);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
