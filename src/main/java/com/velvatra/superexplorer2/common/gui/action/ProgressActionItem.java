/*
 * Wraps a menu icon and a circular progress button in one frame and switches them among idle (0),
 * busy (1), complete (2) and failed (3). The two children are not looked up by id; a hierarchy
 * listener registered at construction grabs them as they are added, so setMenuItem and setState
 * work only once both children exist. The state field is what getState, isFailed and isIdle read.
 * Tapping the progress circle while failed resets the item to idle.
 */
package com.velvatra.superexplorer2.common.gui.action;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dd.CircularProgressButton;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.BezierInterpolator;
import com.velvatra.superexplorer2.util.ViewUtils;

public class ProgressActionItem extends FrameLayout {

	public ProgressActionItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProgressActionItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressActionItem(Context context) {
		super(context);
		init();
	}

	/**
	 * Every constructor calls this before any child is added, so XML children inflated later are
	 * caught as they arrive and the icon and progressButton fields get filled.
	 */
	void init() {
		setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				// Children are matched only by id; any other child is ignored and leaves both
				// fields untouched.
				if (child.getId() == R.id.progressCircle) {
					progressButton = (CircularProgressButton)child;
					progressButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Only the failed state reacts to a tap, which clears it to idle. Taps
							// while busy, complete or idle do nothing.
							if(isFailed()) {
								setState(0);
							}
						}
					});
				}
				else if (child.getId() == R.id.icon) {
					icon = (ImageView)child;
				}
			}
		});
	}

	ImageView icon;
	CircularProgressButton progressButton;
	private MenuItem menuItem;
	private int state;
	
	/**
	 * Needs the icon child to be present already, because the menu item's icon is copied into it
	 * at once.
	 */
	public void setMenuItem(MenuItem item) {
		this.menuItem = item;
		icon.setImageDrawable(menuItem.getIcon());
	}
	
	public void setState(int state) {
		// Stored before the switch, so any value outside 1 to 3 is kept as given but still shown
		// as idle. isIdle is true only for exactly 0, so setState(5) hides the circle while isIdle
		// returns false.
		this.state = state;
		switch (state) {
		
			// busy
			case 1: {
				// The icon bounces each time busy is entered, before the indeterminate spin
				// starts.
				ViewUtils.bounce(icon);
				ensureProgressVisibility();
				progressButton.startIndeterminate();
				break;
			}
			
			// complete
			case 2: {
				ensureProgressVisibility();
				setComplete();
				break;
			}
			
			// failed
			case 3: {
				ensureProgressVisibility();
				// Failure uses the value -1, outside the 1 to 100 range that completion animates
				// through.
				progressButton.setProgress(-1);
				break;
			}
			
			// idle
			default: {
				// INVISIBLE rather than GONE, so the circle keeps its space in the frame while
				// hidden.
				progressButton.setVisibility(INVISIBLE);
				break;
			}
			
		}
	}
	
	/**
	 * Stops the indeterminate spin, then drives progress from 1 to 100 over 1000 ms on a Bezier
	 * curve. Each animation frame pushes the current integer into the button.
	 */
	void setComplete() {
		progressButton.stopIndeterminate(false);
		ValueAnimator animator = ValueAnimator.ofInt(1, 100);
		animator.setInterpolator(new BezierInterpolator());
		animator.setDuration(1000);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(final ValueAnimator valueAnimator) {
				progressButton.setProgress((Integer)valueAnimator.getAnimatedValue());
			}
		});
		animator.start();
		
	}
	
	public int getState() {
		return state;
	}
	
	public boolean isFailed() {
		return state == 3;
	}
	
	public boolean isIdle() {
		return state == 0;
	}
	
	void ensureProgressVisibility() {
		// Visibility is set only when it differs, so repeated busy, complete or failed calls leave
		// it alone.
		if(progressButton.getVisibility() != VISIBLE)
			progressButton.setVisibility(VISIBLE);
	}
}
