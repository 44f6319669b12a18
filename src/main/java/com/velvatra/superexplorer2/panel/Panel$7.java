package com.velvatra.superexplorer2.panel;

import android.os.AsyncTask;

import com.velvatra.superexplorer2.common.interfaces.StatePersister;
import com.velvatra.superexplorer2.common.ordering.sections.SectionedAdapter;
import com.velvatra.superexplorer2.common.ordering.sections.SectionedAdapter.SectionedAdapterBuilder;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.SELog;

/**
 * Rebuilds the sectioned adapter. AsyncTask runs setup and attach on the UI thread and only
 * create() in the background.
 */
class Panel$7 extends AsyncTask<Void, Void, SectionedAdapter>
{
	private SectionedAdapter.SectionedAdapterBuilder builder;
	final Panel panel;
	final Runnable callback;

	Panel$7(Panel panel, Runnable callback)
	{
		super();
		this.panel = panel;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute()
	{
		panel.displayController.showLoadingIndicator();
		// Reuses the wrapped adapter of an existing sectioned adapter, if one exists.
		FileAdapter adapter = panel.sectionedAdapter == null
				? new FileAdapter(panel.listItemProvider)
				: new FileAdapter(panel.listItemProvider, panel.sectionedAdapter.getWrappedAdapter());

		// The section builder is null when headers are disabled.
		builder = SectionedAdapter.newAdapter().forThisList(panel.listView)
				.wrapAdapter(adapter)
				.withSectionBuilder(Preferences.areHeadersEnabled() ? panel.explorer.getComparator().getSectionCreator() : null)
				.withObjectMatcher(panel.sectionMatcher);
	}

	@Override
	protected SectionedAdapter<SEFile> doInBackground(Void... params)
	{
		return builder.create();
	}

	@Override
	protected void onPostExecute(SectionedAdapter result)
	{
		SELog.v();
		panel.sectionedAdapter = result;
		panel.sectionedAdapter.setDataCheckListener(panel.dataCheckListener);
		panel.listView.setAdapter(panel.sectionedAdapter);
		panel.listFilter.setFilterable(panel.sectionedAdapter);

		// State is restored only after the new adapter is attached, so it applies to the new list.
		panel.restoreStateAfterRecreate((StatePersister) panel.activity);

		// Without a callback, the loading indicator shown in onPreExecute is reverted here; a
		// callback replaces that step.
		if (callback != null)
		{
			callback.run();
		}
		else
		{
			panel.displayController.revert();
		}
	}
}
