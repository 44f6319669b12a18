package com.velvatra.superexplorer2.common.gui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;

/**
 * Smart overlay manager - control over floating overlay view over
 * SolidListView object. The overlay view is any kind of view (typically some kind of toolbar)
 * that moves up/down based on scrolling state of underlying list and manual user input
 * (swiping up/down on a list). Also supports locking overlay in hidden/shown state.
 *
 */
public class SmartListOverlay{
	boolean bottomAligned;
	View overlayView;
	View placeholderView;
	private SolidListView listView;
	private int overlayHeight;
	boolean atListEnd;
	/**
	 * The topmost point that overlay can obtain. When calculating placeholder offset this point
	 * is used as a base (and basically a lower threshold).
	 */
	private int baseTop;

	/** Lower bound of the overlay translation */
	int hiddenTranslation;
	/** Upper bound of the overlay translation */
	int shownTranslation = 0;

	/**
	 * Stores the Animator from the last overlay (re)position request. Needed for
	 * stopping old jobs prior scheduling new ones so that two animations never modify the same
	 * View at the same time.
	 */
	Animator animator;

	/**
	 * Used to measure user gestures
	 */
	int touchSlop;
	/**
	 * True if placeholder view was visible at the last touch event
	 */
	boolean placeholderShownOnTouch;
	/**
	 * Positive if user is swiping overlay up, otherwise negative or zero
	 */
	float swipeDirection;

	/*
	 * Scroll control
	 */
	int scrollState;
	/**
	 * Header views count before the placeholder view was added.
	 */
	int headerViewCount;

	/*
	 * User input tracking
	 */
	float touchStartY;
	float lastTouchY;

	/**
	 * Interacts with user gestures to determine overlay position. Also stores the previous touch
	 * event points.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Read on every event before the switch, so each branch sees visibility as of this
			// event.
			placeholderShownOnTouch = isPlaceholderVisible();

			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartY = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					// Lifts within touchSlop of the start count as taps and leave the overlay
					// where it is.
					if(Math.abs(event.getY() - touchStartY) > touchSlop) {
						if(placeholderShownOnTouch) {
							if(placeholderView == null && isSwipeUp()) {
								if (isVisible()) {
									swipeDirection = 1;
									position(true);
								} else if (!isLocked()) {
									restore(true);
								}
							}
						}
						else
							position(true);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					//Check and store swipe direction
					swipeDirection = lastTouchY - event.getY();
					if(Math.abs(event.getY() - touchStartY) > touchSlop) {
						// Moving the start to -touchSlop makes the slop test pass for every later
						// positive Y. Once past the slop, each move and the final lift is handled
						// as a swipe.
						touchStartY = -touchSlop;

						if(!placeholderShownOnTouch) {
								// A top overlay follows the finger 1:1 against the swipe, while a
								// bottom overlay moves at half speed with it. A 10 px upward move
								// gives -10 and +5.
								float newOverlayTransY = overlayView.getTranslationY() + (bottomAligned ? swipeDirection / 2f : -swipeDirection);
							// A step that would leave the bounds is dropped, not clamped, so a
							// fast move can stop short of a bound. Locked bounds reject every
							// step.
							if(newOverlayTransY <= shownTranslation && newOverlayTransY >= hiddenTranslation) {
								overlayView.setTranslationY(newOverlayTransY);
								if((newOverlayTransY <= shownTranslation && !bottomAligned || newOverlayTransY >= shownTranslation && bottomAligned))
									;
							}
						}
					}
					break;
			}

			// Updated for every action, so the first MOVE is measured from the DOWN point.
			lastTouchY = event.getY();
			// Returning false leaves the event to the list so it still scrolls.
			return false;
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			SmartListOverlay.this.scrollState = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Also true for an empty list (0 + 0 == 0).
			atListEnd = firstVisibleItem + visibleItemCount == totalItemCount;

			//Reposition overlay when over header placeholder
			if (!bottomAligned && firstVisibleItem <= headerViewCount) {
				// Swiping up pins the overlay to the placeholder top; otherwise it may stay lower
				// but never above it. The next line keeps it at or above hiddenTranslation.
				float overlayTranslationY = isSwipeUp() ? calculateHeaderPlaceholderTop(true) : Math.max(overlayView.getTranslationY(), calculateHeaderPlaceholderTop(true));
				overlayTranslationY = Math.max(overlayTranslationY, hiddenTranslation);
				// A running animation would otherwise overwrite the translation set below on its
				// next frame.
				if(animator != null)
					animator.cancel();
				overlayView.setTranslationY(overlayTranslationY);
			}

			//Reposition overlay when over footer placeholder
			if(bottomAligned && isPlaceholderVisible() && isSwipeUp()) {
				float y = Math.min(overlayView.getTranslationY(), calculateFooterPlaceholderTop());
				y = Math.max(y, 0);
				if(animator != null)
					animator.cancel();
				overlayView.setTranslationY(y);
			}
		}
	};

	/**
	 * @param listView underlying list view object controlled by this manager (overlay view is moved
	 *                 counter to scroll offset of this object)
	 * @param overlayView target view to move in theory anywhere but in practice works best with some
	 *                    kind of toolbar view
	 * @param overlayHeight overlay height used to determine fully shown and fully hidden states
	 * @param addPlaceholder true if a header (or footer, for bottom aligned overlays) placeholder view
	 *                       must be added to list view (true by default
	 *                       by falling back to {@link #SmartListOverlay(com.velvatra.superexplorer2.common.interfaces.SolidListView,
	 *                       android.view.View)}
	 */
	public SmartListOverlay(SolidListView listView, View overlayView, int overlayHeight, boolean addPlaceholder) {
		this.listView = listView;
		this.overlayView = overlayView;
		this.overlayHeight = overlayHeight;
		
		// The overlay must sit in a FrameLayout; layout params of any other parent type fail this
		// cast.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.overlayView.getLayoutParams();
		// FrameLayout leaves gravity at -1 when it is unset, and -1 has every bit set, so the > 0
		// test keeps an unset gravity from counting as bottom aligned.
		bottomAligned = params.gravity > 0 && (params.gravity & Gravity.BOTTOM) == Gravity.BOTTOM;

		View listParent = (View) ((View) listView).getParent();
		//TODO Code path for special handling of SwipeRefreshLayout (prevents list top margin to be ignored)
		if(listParent instanceof SwipeRefreshLayout)
			baseTop = listParent.getTop();
		else
			baseTop = params.topMargin;

		// Bounds keep hiddenTranslation <= shownTranslation. For a height of 56 a top overlay
		// moves in [-56, 0] and a bottom one in [0, 56].
		shownTranslation = bottomAligned ? overlayHeight : 0;
		hiddenTranslation = bottomAligned ? 0 : -overlayHeight;

		if(addPlaceholder) {
			placeholderView = new View(this.overlayView.getContext());
			AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(params);
			//Used to position list items at correct offset from the edge using verticalSpacing
			lparams.height = overlayHeight - listView.getVerticalSpacing();
			placeholderView.setLayoutParams(lparams);

			if(bottomAligned)
				this.listView.addFooterView(placeholderView, null, false);
			else {
				// Read before adding, so it counts only the headers ahead of the placeholder,
				// which then sits at header position headerViewCount.
				headerViewCount = listView.getHeaderViewsCount();
				this.listView.addHeaderView(placeholderView, null, false);
			}

			// Without a placeholder no scroll listener is set, so atListEnd stays false and
			// scrolling never repositions the overlay.
			this.listView.setOnScrollListener(scrollListener);
		}
		this.listView.setOnTouchListener(touchListener);
		touchSlop = ViewConfiguration.get(this.listView.getContext()).getScaledTouchSlop();

		if(!this.overlayView.isShown())
			this.overlayView.setVisibility(View.VISIBLE);

		//Recover running animations and pending destroyers (views scheduled for removal)
		this.animator = (Animator) this.overlayView.getTag(R.id.animation);
		Runnable viewDestroyerCallback = (Runnable) this.overlayView.getTag(R.id.callback_tag);
		// Cancelling the pending GONE from an earlier destroy() keeps the overlay from vanishing
		// 500 ms after this instance takes it over.
		if(viewDestroyerCallback != null)
			this.overlayView.removeCallbacks(viewDestroyerCallback);
	}

	public SmartListOverlay(SolidListView listView, View overlayView) {
		this(listView, overlayView, true);
	}

	public SmartListOverlay(SolidListView listView, View overlayView, boolean addPlaceholder) {
		//TODO Use only view height (remove all params support), maybe it's worth also using
		//TODO settable variables to override height for potential entrance/exit animations

		//Layout params are more reliable for retrieving height before layout has passed
		this(listView, overlayView, Math.max(overlayView.getLayoutParams().height, overlayView.getHeight()), addPlaceholder);
	}

	/**
	 * Lock or unlock the overlay translation bounds.
	 *
	 * @param hidden true to lock both bounds at the lower translation bound, false at the upper one
	 * @param instant true to lock, false to reset both bounds to their unlocked values
	 */
	void lock(boolean hidden, boolean instant) {
		// These locals shadow the fields and hold the unlocked bounds. With instant false both
		// fields are reset whatever hidden is; with true both collapse to one value.
		int shownTranslation = bottomAligned ? overlayHeight : 0;
		int hiddenTranslation = bottomAligned ? 0 : -overlayHeight;

		if(!instant) {
			this.shownTranslation = shownTranslation;
			this.hiddenTranslation = hiddenTranslation;
		}
		else {
			if(hidden) {
				this.hiddenTranslation = hiddenTranslation;
				this.shownTranslation = hiddenTranslation;
			}
			else {
				this.shownTranslation = shownTranslation;
				this.hiddenTranslation = shownTranslation;
			}
		}
	}

	/**
	 * @return true if overlay was locked to hidden or shown state
	 */
	public boolean isLocked() {
		// Also true when overlayHeight is 0, since both bounds are then 0.
		return shownTranslation == hiddenTranslation;
	}

	/**
	 * @return true if overlay is fully in shown state
	 */
	public boolean isVisible() {
		return getCurrentTranslation() == 0;
	}

	/**
	 * Restore overlay in shown state
	 *
	 * @param animate false to move it immediately w/o animation
	 */
	public void restore(boolean animate) {
		restore(animate, false);
	}

	/**
	 * Hide overlay, must call {@link #restore(boolean)} to recover view back from hidden state
	 *
	 * @param animate false to move it immediately w/o animation
	 */
	public void hide(boolean animate) {
		hide(animate, false);
	}

	/**
	 * Restore overlay in shown state and optionally lock it in this state.
	 *
	 * @param animate false to move it immediately w/o animation
	 * @param lock true to lock overlay in shown state (must unlock with {@link #hide(boolean, boolean)})
	 */
	public void restore(boolean animate, boolean lock) {
		lock(bottomAligned, lock);
		swipeDirection = -1;
		position(animate);
	}

	/**
	 * Hide overlay and optionally lock it in this state.
	 * Does nothing if placeholder view is visible therefore, do this only if overlay is past header
	 * offset or lock it with second argument being set to true.
	 *
	 * @param animate false to move it immediately w/o animation
	 * @param lock true to lock overlay in hidden state (must unlock with {@link #restore(boolean, boolean)})
	 */
	public void hide(boolean animate, boolean lock) {
		lock(!bottomAligned, lock);

		// An unlocked hide is skipped while the placeholder is on screen.
		if(lock || !isPlaceholderVisible()) {
			swipeDirection = 1;
			position(animate);
		}
	}

	/**
	 * Reposition overlay. The direction being used is taken from swipeDirection field.
	 *
	 * @param animate true to animate transition
	 */
	final void position(boolean animate) {
		int targetTranslation;

		// A bottom overlay goes to shownTranslation on an upward swipe, a top overlay goes to
		// hiddenTranslation. With locked bounds both targets are equal, so direction no longer
		// matters.
		if(bottomAligned) {
			if(!isSwipeUp())
				targetTranslation = hiddenTranslation;
			else
				targetTranslation = shownTranslation;
		}
		else {
			if(isSwipeUp())
				targetTranslation = hiddenTranslation;
			else
				targetTranslation = shownTranslation;
		}

		if(animate) {
			if(animator != null) {
				// Two animators must never drive TRANSLATION_Y at once.
				animator.cancel();
			}
			animator = ObjectAnimator.ofFloat(overlayView, View.TRANSLATION_Y, targetTranslation);
			// 500 ms matches the delay in destroy(), so GONE lands as the hide animation ends.
			animator.setDuration(500).setInterpolator(new DecelerateInterpolator(2f));
			animator.start();
			// Kept on the view so a later instance on the same overlay can cancel it.
			overlayView.setTag(R.id.animation, animator);

			if (!bottomAligned) {}
		}
		else {
			overlayView.setTranslationY(targetTranslation);
			if (!bottomAligned) {}
		}
	}

	/**
	 * @return true if swipe direction is up
	 */
	final boolean isSwipeUp() {
		return swipeDirection > 0;
	}

	/**
	 * @return [base] overlay top coordinate in frame of reference of list view
	 */
	int getViewTop() {
		int viewTop = overlayView.getTop();
		// 0 is taken as not yet laid out; a view truly at top 0 also gets baseTop.
		if(viewTop == 0) viewTop = baseTop;
		return viewTop;
	}

	/**
	 * Calculates translation amount up to which overlay view can be moved
	 * before its top edge will meet header placeholder's top edge.
	 * Takes into account the base top offset and, optionally, list spacing.
	 *
	 * @param apply true to subtract the list's vertical spacing when other header views are present
	 * @return max overlay translation
	 */
	final int calculateHeaderPlaceholderTop(boolean apply) {
		int placeholderOffset = 0;
		// Returns 0 when there is no placeholder.
		if(placeholderView != null) {
			//placeholderView.getTop() returns unscrolled view top while being the view which is subject to scroll
			placeholderOffset = placeholderView.getTop() + baseTop - getViewTop();

			if(headerViewCount > 0 && apply)
				placeholderOffset -= listView.getVerticalSpacing();
		}
		return placeholderOffset;
	}

	/**
	 * Calculates minimum distance between top edge of the overlay and top edge of footer
	 * placeholder view so down swipe is stopped before footer gets covered in overlay.
	 *
	 * @return difference between top of the footer placeholder and top of the overlay view
	 * @see #calculateHeaderPlaceholderTop(boolean)
	 */
	final int calculateFooterPlaceholderTop() {
		int placeholderOffset = 0;

		if(placeholderView != null) {
			//placeholderView.getTop() returns unscrolled view top while being the view which is subject to scroll
			placeholderOffset = placeholderView.getTop() + baseTop - overlayView.getTop();

			//Add vertical spacing unless the list is at its end with the placeholder in the last row
			int lastRowChildIndex = listView.getChildCount() - listView.getNumColumns();
			if(!atListEnd || listView.getChildAt(lastRowChildIndex) != placeholderView)
				placeholderOffset += listView.getVerticalSpacing();
		}

		return placeholderOffset;
	}

	/**
	 * @return current overlay view translation Y
	 */
	public float getCurrentTranslation() {
		return overlayView.getTranslationY();
	}

	/**
	 * @return true if placeholder view is visible
	 */
	final boolean isPlaceholderVisible() {
		if(placeholderView != null) {
			int numColumns = listView.getNumColumns();

			if(bottomAligned) {
				int childCount = listView.getChildCount();
				int footerViewsCount = listView.getFooterViewsCount();
				// Walks back one row at a time from the end, up to the footer count. With one
				// column and two footers it checks the last two children.
				for(int i = numColumns; i <= footerViewsCount; i += numColumns)
					if(listView.getChildAt(childCount - i) == placeholderView)
						return true;
			}
			else { //Search among header views
				int headerViewsCount = listView.getHeaderViewsCount();
				// Child indices match header positions only while the list is at its top; once
				// scrolled past, this returns false.
				for (int i = 0; i < headerViewsCount; i++)
					if (listView.getChildAt(i) == placeholderView)
						return true;
			}
		}
		//A simple test if list scroll is at end if no placeholder is present
		else {
			// Without a placeholder this is true when the last visible child ends above the list's
			// bottom edge. An empty list gives null and false.
			View list_last_item = listView.getChildAt(listView.getChildCount() - 1);
			if(list_last_item != null && list_last_item.getBottom() < listView.getHeight())
				return true;
		}
		return false;
	}

	/**
	 * Removes the placeholder view, detaches listeners and hides the overlay. Next time
	 * {@link #SmartListOverlay(com.velvatra.superexplorer2.common.interfaces.SolidListView, android.view.View)}
	 * is instantiated, both panel and list will be ready to be managed.
	 */
	public void destroy() {
		if (placeholderView != null) {
			if (bottomAligned) listView.removeFooterView(placeholderView);
			else listView.removeHeaderView(placeholderView);
		}
		listView.removeOnScrollListener(scrollListener);
		listView.removeOnTouchListener(touchListener);

		//Allow animated disappearing
		if(overlayView.getVisibility() == View.VISIBLE) {
			hide(true);
			Runnable destroyerCallback = new Runnable() {
				@Override
				public void run() {
					overlayView.setVisibility(View.GONE);
				}
			};
			overlayView.postDelayed(destroyerCallback, 500);
			// Stored so a new instance on this overlay can cancel the pending GONE.
			overlayView.setTag(R.id.callback_tag, destroyerCallback);
		}
	}

	public View getView() {
		return overlayView;
	}
}
