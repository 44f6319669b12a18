package com.velvatra.superexplorer2.panel;

class Panel$6 implements Runnable
{
	final Panel panel;
	final Runnable runnable;

	Panel$6(Panel panel, Runnable runnable)
	{
		this.panel = panel;
		this.runnable = runnable;
	}

	@Override
	public void run()
	{
		// Reapplies the list type stored in appliedListType, passing the runnable on unchanged.
		panel.onListTypeChanged(panel.appliedListType, runnable);
	}
}
