package com.velvatra.superexplorer2.panel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class Panel$9$1 extends AnimatorListenerAdapter
{
	final Panel$9 outer;
	final View view;

	Panel$9$1(Panel$9 outer, View view)
	{
		super();
		this.outer = outer;
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
		// 0 is View.VISIBLE; the view, hidden before animating, appears as it starts sliding in.
		view.setVisibility(0);
	}
}
