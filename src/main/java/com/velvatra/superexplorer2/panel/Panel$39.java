package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;

class Panel$39 extends ScheduledRunnable
{
	final Panel panel;

	Panel$39(Panel panel, long delay)
	{
		super(delay);
		this.panel = panel;
	}

	@Override
	protected void runBitchRun()
	{
		// panel.explorer is read at run time, so the explorer current after the delay is
		// invalidated.
		panel.explorer.invalidate();
	}
}
