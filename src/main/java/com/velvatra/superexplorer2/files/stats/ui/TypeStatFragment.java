/*
 * Shows a summary of file types for a walked tree. A FileTypeStat acts as the walker's visitor,
 * and when the walk finishes its stats are turned into a StatAdapter. The stats are kept in the
 * activity's state under "typestat", with the watcher cleared first, so results survive
 * recreation. Until then, a loading adapter fills the list.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.LoadingAdapter;
import com.velvatra.superexplorer2.files.stats.FileTreeWalker;
import com.velvatra.superexplorer2.files.stats.FileTypeStat;
import com.velvatra.superexplorer2.files.stats.WalkerVisitor;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;

public class TypeStatFragment extends PropertiesFragment {

	FileTypeStat stats;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reuses the stats kept by the activity from an earlier instance. Otherwise a new, empty
		// FileTypeStat is created.
		stats = (FileTypeStat) ((FilePropertiesActivity) getActivity())
				.getState("typestat");
		if (stats == null) {
			stats = new FileTypeStat();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		stats.setWatcher(null);
		((FilePropertiesActivity) getActivity()).saveState("typestat", stats);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.properties_fragment_list, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The scroll bar is hidden here, while RankingFragment's list leaves it unchanged.
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(new LoadingAdapter());
	}

	@Override
	public void onFileSystemReady(SEFile dir, FileSystem fileSystem) {
	}

	@Override
	public WalkerVisitor getWalkerWatcher() {
		return stats;
	}

	@Override
	public void onWalkerFinished(FileTreeWalker walker) {
		// Passes the stats array as is; StatAdapter drops any null entries in it.
		setData(stats.getStats());
	}

	void setData(FileTypeStat.Stat[] data) {
		// The walk can end after the fragment has been detached. In that case getActivity() is
		// null and the list is left as it was.
		if (getActivity() != null) {
			listView.setAdapter(new StatAdapter(this, getActivity(), data));
			refreshScrollViewPadding(true);
		}
	}
}
