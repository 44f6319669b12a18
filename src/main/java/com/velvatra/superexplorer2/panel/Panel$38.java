package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.panel.explorer.Explorer;

class Panel$38 implements AsyncReturn<Explorer>
{
	final Panel panel;
	final String path;

	Panel$38(Panel panel, String path)
	{
		this.panel = panel;
		this.path = path;
	}

	@Override
	public void onReturn(Explorer explorer)
	{
		// The explorer is opened on the path before insert, so the panel receives it already
		// pointing there.
		explorer.open(panel, path);
		panel.insert(explorer);
	}
}
