package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.panel.explorer.Explorer.CloseCallback;

class Panel$36 implements Explorer.CloseCallback
{
	final Panel panel;

	Panel$36(Panel panel)
	{
		this.panel = panel;
	}

	@Override
	public void onClosed(Explorer explorer)
	{
		// Only the current explorer is handled.
		if (explorer == panel.explorer)
		{
			// Posted through the handler so the restore runs after this callback returns; closes
			// of other explorers are ignored.
			panel.handler.post(new Panel$36$1(this));
		}
	}
}
