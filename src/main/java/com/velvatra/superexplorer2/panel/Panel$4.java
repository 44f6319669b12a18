package com.velvatra.superexplorer2.panel;

import android.view.View;

class Panel$4 implements View.OnClickListener
{
	final Panel panel;

	Panel$4(Panel panel)
	{
		this.panel = panel;
	}

	@Override
	public void onClick(View v)
	{
		// A click only collapses an expanded FAB menu; otherwise it does nothing.
		if (panel.fabMenu.isExpanded())
		{
			panel.collapseFab();
		}
	}
}
