package com.velvatra.superexplorer2.panel;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

class Panel$9 implements ViewTreeObserver.OnPreDrawListener
{
	final Panel panel;

	Panel$9(Panel panel)
	{
		this.panel = panel;
	}

	/**
	 * Slides the visible action views up from the bottom, one after another.
	 */
	@Override
	public boolean onPreDraw()
	{
		ViewGroup actionsView = panel.bottomActionBar.getView();
		// Layout transitions are removed so they do not compete with the manual slide animations.
		actionsView.setLayoutTransition(null);
		// The listener removes itself, so the slide-in runs only on the first pre-draw.
		actionsView.getViewTreeObserver().removeOnPreDrawListener(this);
		int parentHeight = actionsView.getHeight();
		int actionsNumber = 0;
		for (int i = 0; i < actionsView.getChildCount(); i++)
		{
			View view = actionsView.getChildAt(i);
			if (view.getVisibility() == View.VISIBLE)
			{
				// Kept invisible until its animator starts, so it is not seen at rest during its
				// start delay.
				view.setVisibility(View.INVISIBLE);
				ObjectAnimator positionXAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
						PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, new float[]{(float)parentHeight, 0.0F})
						);
				positionXAnimator.setDuration(500L);
				// Staggered by 15 ms per visible action: the third one starts at 30 ms.
				positionXAnimator.setStartDelay(actionsNumber * 15);
				positionXAnimator.setInterpolator(new DecelerateInterpolator(2.0F));
				positionXAnimator.addListener(new Panel$9$1(this, view));
				positionXAnimator.start();
				actionsNumber++;
			}
		}
		// Returning true lets this frame draw.
		return true;
	}
}
