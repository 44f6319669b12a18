package com.velvatra.superexplorer2.panel;

class Panel$5 implements Runnable
{
	final Panel panel;

	Panel$5(Panel panel)
	{
		this.panel = panel;
	}

	@Override
	public void run()
	{
		// History state is restored before the display controller reverts from its loading state.
		panel.restoreHistoryState();
		panel.displayController.revert();
	}
}
