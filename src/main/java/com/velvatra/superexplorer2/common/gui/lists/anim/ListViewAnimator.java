/*
 * Removes an item from a ListView with an animation. The item's visible row fades and shrinks to
 * nothing over 250 ms, and then the callbacks delete the adapter item. The add button is disabled
 * through the callbacks for the duration and re-enabled after the delete. The row is found by
 * matching item ids among the visible children. An item whose row is not on screen is deleted at
 * once, without animation.
 */
package com.velvatra.superexplorer2.common.gui.lists.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Animates list rows away: the row fades and collapses, then the callbacks remove the item from
 * the adapter.
 */
public class ListViewAnimator {

    public interface ListViewAnimatorCallbacks {
        void deleteAdapterItemCallback(int position);

        void undoCallback();

        void addButtonSetEnabledCallback(boolean enabled);

        /**
         * Id of the item at an adapter position; it is compared with the list adapter's ids to
         * find the item's row.
         */
        long getItemIdForAnimation(int position);
    }

    private static final long DURATION = 250;

    private final ListView listView;
    private final ListViewAnimatorCallbacks callbacks;

    public ListViewAnimator(ListView listView, ListViewAnimatorCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /** Collapses the row of the adapter position, then deletes the item. */
    public void animateRemoval(final int position) {
        final View row = findRow(position);
        // The button is disabled on both paths and re-enabled only after the delete callback has
        // run.
        callbacks.addButtonSetEnabledCallback(false);
        if (row == null) {
            callbacks.deleteAdapterItemCallback(position);
            callbacks.addButtonSetEnabledCallback(true);
            return;
        }
        // The starting height is captured once, and each frame scales it: 120 px at value 0.5
        // gives 60 px.
        final int height = row.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                row.setAlpha(value);
                ViewGroup.LayoutParams lp = row.getLayoutParams();
                // The height never drops below 1 px during the collapse.
                lp.height = Math.max(1, (int) (height * value));
                row.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // the row is recycled: give it back its size
                row.setAlpha(1f);
                ViewGroup.LayoutParams lp = row.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                row.setLayoutParams(lp);
                callbacks.deleteAdapterItemCallback(position);
                callbacks.addButtonSetEnabledCallback(true);
            }
        });
        animator.start();
    }

    private View findRow(int position) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return null;
        }
        long id = callbacks.getItemIdForAnimation(position);
        // Child i shows list position first + i; the bound check keeps getItemId within the
        // adapter's count.
        int first = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); i++) {
            int p = first + i;
            if (p < adapter.getCount() && adapter.getItemId(p) == id) {
                return listView.getChildAt(i);
            }
        }
        return null;
    }
}
