package com.velvatra.superexplorer2.panel;

import android.support.v4.widget.SwipeRefreshLayout;

import com.velvatra.superexplorer2.SEApp;

class Panel$37 implements SwipeRefreshLayout.OnRefreshListener
{
	final Panel panel;

	Panel$37(Panel panel)
	{
		this.panel = panel;
	}

	@Override
	public void onRefresh()
	{
		// The first visible position is saved before refresh, which may change the list contents.
		panel.explorer.saveCurrentState(panel.listView.getFirstVisiblePosition());
		panel.explorer.refresh();
		SEApp.sendBehaviorEvent("Refresh");
	}
}
