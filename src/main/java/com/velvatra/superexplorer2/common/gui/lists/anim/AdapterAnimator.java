package com.velvatra.superexplorer2.common.gui.lists.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;

/**
 * This is a helper class that animates view when shown.
 */
public class AdapterAnimator implements AbsListView.OnScrollListener {

    /**
     * This is the delay between each item's animation
     */
    private int animationDelay;

    /**
     * The absolute time (in milliseconds) when the animation was started for
     * the first item. Each item's delay is counted from this time.
     */
    private long animationStartTime = -1;

    /**
     * The position of the first animated item. The delay of every other item
     * is counted from it.
     */
    private int firstIndex = -1;


    /**
     * The index of the last animated view. This is used to prevent views from
     * being animated several times when scrolling up or down. Note that with view
     * recycling, when the view scrolling is beyond the last animated item,
     * only newly seen items will get animated.
     */
    private int lastIndex = -1;

    /**
     * The value holders for the animation object(s).
     */
    PropertyValuesHolder[] valuesHolders;

    /**
     * The current scroll state of the list
     */
    private int scrollState;

    /**
     * The current animation level. Animations run only while it's 0 or greater.
     */
    private int animationLevel = 0;

    /**
     * A sparse value of all the animation information of the views, keyed by the
     * view's hash code. Each entry carries the animated position and its animator.
     */
    private SparseArray<AnimationInfo> animationInfos = new SparseArray<>();


    private static final PropertyValuesHolder[][] ANIMS = new PropertyValuesHolder[][]{
            {PropertyValuesHolder.ofFloat("translationY", 50f, 0f)},
            {PropertyValuesHolder.ofFloat("scaleX", 1.2f, 1f), PropertyValuesHolder.ofFloat("scaleY", 1.2f, 1f)},
            {PropertyValuesHolder.ofFloat("scaleX", .8f, 1f), PropertyValuesHolder.ofFloat("scaleY", .8f, 1f)},
            {PropertyValuesHolder.ofFloat("translationX", 50f, 0f)},
            {PropertyValuesHolder.ofFloat("translationX", -50f, 0f)},
    };


    /**
     * Default constructor. This creates the object initializing the animator.
     *
     */
    public AdapterAnimator() {
        // Each item slides up from 20 dp below its place while fading in.
        int y = ResUtils.convertDpToPx(20);
        valuesHolders = new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, y, 0),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1)};
        animationDelay = SEResources.get().getInteger(R.integer.list_animation_delay);
    }

    /**
     * @return whether the animations are enabled
     */
    public boolean animationEnabled() {
        return animationLevel >= 0;
    }

    /**
     * Indicates to the animation engine how many views have been removed from
     * its list.
     *
     * @param removeCount how many items have been removed
     */
    public void onItemsRemoved(int removeCount) {
        // Keeps positions that shift down after a removal from being animated again. With
        // lastIndex 20 and 3 items removed, it becomes 17.
        lastIndex -= removeCount;
    }

    /**
     * Resets the animator, cancelling all running animations and forgetting
     * which items were already animated.
     */
    public void reset() {
        lastIndex = -1;
        animationStartTime = -1;
        firstIndex = -1;

        //cancel the animations
        for (int i = 0; i < animationInfos.size(); i++) {
            int id = animationInfos.keyAt(i);
            AnimationInfo ai = animationInfos.get(id);
            ai.animator.cancel();
        }
        // Cleared after cancelling, so recycled views get a fresh AnimationInfo.
        animationInfos.clear();
    }

    /**
     * Animates a given view in the list.
     *
     * @param position the item's position
     * @param v        the view that contains the item
     * @param parent   the view group
     */
    public void animateView(int position, View v, ViewGroup parent) {
        // Only positions past the last animated one run, and never while scrolling. A scroll sets
        // lastIndex to Integer.MAX_VALUE, so nothing animates again until reset.
        if (animationEnabled() && position > lastIndex && !isListScrolling()) {
            if (firstIndex < 0) {
                firstIndex = position;
            }
            animateView(position, parent, v);
            lastIndex = position;
        }
    }

    /**
     * A helper method to animate the view in case the previous condition are
     * satisfied. Called by {@link #animateView(int,android.view.View, android.view.ViewGroup)}
     *
     * @param position the position in the list
     * @param parent   the parent ViewGroup
     * @param v        the actual view
     */
    private void animateView(final int position, final ViewGroup parent, final View v) {
        // Set once per reset; every later item's delay counts from this time.
        if (animationStartTime == -1) {
            animationStartTime = System.currentTimeMillis();
        }
        // Keyed by the view's hash code, so a recycled view reuses its own animator.
        int id = v.hashCode();
        AnimationInfo ai = animationInfos.get(id);
        ObjectAnimator animator = null;
        if (ai != null) {
            // Rebinding the same view to the same position must not restart its animation.
            if (ai.position == position) {
                // already animated this view before, no need to do it again
                return;
            }
            // end() jumps to the final values before the animator is started again for the new
            // position.
            ai.animator.end();
            animator = (ObjectAnimator) ai.animator;
        }
        // Hidden now, so the view is not shown at full opacity during its start delay.
        hideView(v);
        // The hardware layer lasts only while animating and is removed in onAnimationEnd, which
        // also runs after a cancel.
        setHWLayerType(v);

        if (animator == null) {
            animator = ObjectAnimator.ofPropertyValuesHolder(v, valuesHolders);
            animator.setDuration(getAnimationDurationMillis());
            animator.setInterpolator(new DecelerateInterpolator(1.5f));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setNoneLayerType(v);
                }
            });
            animationInfos.put(id, new AnimationInfo(this, position, animator));
        } else {
            ai.position = position;
        }
        animator.setStartDelay(calculateAnimationDelay());
        animator.start();
    }

    private void setHWLayerType(final View v) {
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    final void setNoneLayerType(final View v) {
        // A failure while dropping the layer at animation end is logged rather than thrown.
        try {
            v.setLayerType(View.LAYER_TYPE_NONE, null);
        } catch (RuntimeException r) {
            SELog.e(r);
        }
    }

    private void hideView(final View v) {
        v.setAlpha(0);
    }

    /**
     * Calculates how much delay this animation should have, from the item's index
     * since the first animated item and the time passed since the first animation.
     *
     * @return the delay in millis
     */
    private long calculateAnimationDelay() {
        // lastIndex still holds the previously animated position here. With start 1000, delay 50,
        // index 4 and now 1120, the result is max(0, 1000 + 200 - 1120) = 80 ms.
        return Math.max(0, animationStartTime + getLastAnimatedIndex() * getAnimationDelayMillis() - System.currentTimeMillis());
    }

    int getLastAnimatedIndex() {
        return lastIndex - firstIndex;
    }

    /**
     * @return the delay between the animations of two consecutive items
     */
    protected long getAnimationDelayMillis() {
        return animationDelay;
    }

    /**
     * @return how much the animation would last.
     */
    protected long getAnimationDurationMillis() {
        return 500;
    }

    /**
     * @return whether the list is currently scrolling.
     */
    boolean isListScrolling() {
        return scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (isListScrolling()) {
            // Any non-idle state stops all further animation until reset.
            lastIndex = Integer.MAX_VALUE;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
