package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.util.SELog;

class Panel$36$1 implements Runnable
{
	final Panel$36 outer;

	Panel$36$1(Panel$36 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		// pop is only called when the stack holds an entry; an empty stack is logged as an error
		// instead.
		if (!outer.panel.explorerStack.isEmpty())
		{
			// Pop the previous explorer and show it again
			outer.panel.insert(outer.panel.explorerStack.pop());
		}
		else
		{
			SELog.e("Explorer stack must not be empty in this case!");
		}
	}
}
