package com.velvatra.superexplorer2.panel;

import android.os.AsyncTask;

import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.explorer.Explorer.DirectoryInfo;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.MergeSort;
import com.velvatra.superexplorer2.util.SELog;

import java.util.List;

/**
 * Re-sorts the directory's files in the background and pushes them into the existing sectioned
 * adapter.
 */
class Panel$8 extends AsyncTask<Void, Void, List<SEFile>>
{
	final Panel panel;
	final Explorer.DirectoryInfo info;
	final OrderedComparator comparator;

	Panel$8(Panel panel, Explorer.DirectoryInfo info, OrderedComparator comparator)
	{
		super();
		this.panel = panel;
		this.info = info;
		this.comparator = comparator;
	}

	@Override
	protected void onPreExecute()
	{
		panel.displayController.showLoadingIndicator();
	}

	@Override
	protected List<SEFile> doInBackground(Void... params)
	{
		List files = info.files;
		try
		{
			// If interrupted, null is returned, but onPostExecute still restores history and
			// reverts the display.
			MergeSort.sort(files, comparator);
			// Needs panel.sectionedAdapter to exist already; this task never creates it.
			panel.sectionedAdapter.setItems(files, Preferences.areHeadersEnabled() ? comparator.getSectionCreator() : null);
		}
		catch (InterruptedException e)
		{
			SELog.i(e);
			files = null;
		}
		return files;
	}

	@Override
	protected void onPostExecute(List<SEFile> result)
	{
		panel.restoreHistoryState();
		panel.displayController.revert();
	}
}
