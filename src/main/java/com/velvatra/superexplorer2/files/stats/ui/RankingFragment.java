/*
 * Shows the files gathered by a FileRanking during a file tree walk as a checkable list, with an
 * action mode that can open the parent folder of a single checked file. The ranking is handed to
 * the walker through getWalkerWatcher, and onWalkerFinished records the root's total size and then
 * builds the list adapter from the ranking's result. Across recreation, the ranking is kept in the
 * activity's state under "ranking" and the adapter under "ranking_adapter", so showData can build
 * its new adapter from the previous one. The file system comes in through onFileSystemReady and is
 * read by the action mode helper and the item provider.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.gui.lists.LoadingAdapter;
import com.velvatra.superexplorer2.common.gui.lists.PanelListView;
import com.velvatra.superexplorer2.files.stats.FileRanking;
import com.velvatra.superexplorer2.files.stats.FileTreeWalker;
import com.velvatra.superexplorer2.files.stats.WalkerVisitor;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.panel.ActionModeHelper;
import com.velvatra.superexplorer2.panel.FileAdapter;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;

import java.util.List;

public class RankingFragment extends PropertiesFragment {

	ActionModeHelper actionModeHelper;
	FileAdapter<SEFile> adapter;
	FileSystem fileSystem;
	/**
	 * Total size of the walked root, set in onWalkerFinished; RankingItemProvider divides each
	 * file's size by it to get the percentage column.
	 */
	long totalSize;
	private FileRanking ranking;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reuses a ranking kept by the activity from an earlier instance, so an earlier walk's
		// results survive recreation; otherwise a fresh FileRanking(20) is made.
		ranking = (FileRanking) ((FilePropertiesActivity) getActivity())
				.getState("ranking");
		if (ranking == null) {
			ranking = new FileRanking(20);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The watcher is cleared before the ranking goes into the activity's state, so the stored
		// object keeps no link to a watcher.
		ranking.setWatcher(null);
		((FilePropertiesActivity) getActivity()).saveState("ranking", ranking);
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

		PanelListView listView = (PanelListView) this.listView;
		// The loading adapter stays in place until showData swaps in the real adapter once the
		// walk has finished.
		listView.setAdapter(new LoadingAdapter());
		actionModeHelper = new ActionModeHelper(listView) {
			@Override
			protected FileSystem getFileSystem() {
				return fileSystem;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// 23845354 is the id of the "open folder" menu item
				menu.add(0, 23845354, 0, R.string.open_folder)
						.setIcon(R.drawable.ic_folder_grey)
						.setShowAsActionFlags(0);

				return super.onCreateActionMode(mode, menu);
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				((BaseActivity) RankingFragment.this.getActivity()).getSupportActionBar().hide();
				boolean single = adapter.getCheckedItemCount() == 1;
				// Open folder is offered only when exactly one item is checked, because the click
				// handler acts on the first checked item alone.
				menu.findItem(23845354).setVisible(single);

				return super.onPrepareActionMode(mode, menu);
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean result = true;

				if (item.getItemId() == 23845354) {
					// The parent path is always wrapped in a LocalFile, whatever file system the
					// list came from.
					SEFile f = adapter.getCheckedItems().first();
					RankingFragment.this.startActivity(SolidExplorer.openFolderIntent(new LocalFile(f
							.getParentPath())));
				}

				else {
					result = super.onActionItemClicked(mode, item);
				}
				return result;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				super.onDestroyActionMode(mode);
				((BaseActivity) RankingFragment.this.getActivity()).getSupportActionBar().show();
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the thumbnails of the ranked files, then stores the adapter so a later showData
		// can build on it.
		ThumbnailManager.getInstance().clear(ranking.getRanking());
		((BaseActivity) getActivity()).saveState("ranking_adapter", adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onFileSystemReady(SEFile dir, FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	@Override
	public WalkerVisitor getWalkerWatcher() {
		return ranking;
	}

	@Override
	public void onWalkerFinished(FileTreeWalker walker) {
		// totalSize must be set before showData, because the item provider reads it when each
		// row's percentage is bound.
		totalSize = walker.getRootInfo().getTotalSize();
		showData(ranking.getRanking());
	}

	void showData(List<SEFile> ranking) {
		// This local adapter shadows the field. It holds the one saved by an earlier instance, or
		// null on a first run.
		FileAdapter<SEFile> adapter = (FileAdapter) ((BaseActivity) getActivity())
				.getState("ranking_adapter");
		if (adapter == null) {
			this.adapter = new FileAdapter<SEFile>(new RankingItemProvider(this),
					ranking);
		}

		else {
			// When a saved adapter exists, the new adapter is built from it, and the ranking list
			// passed in is not used in this branch.
			this.adapter = new FileAdapter<SEFile>(new RankingItemProvider(this),
					adapter);
		}

		listView.setAdapter(this.adapter);
		refreshScrollViewPadding(true);
		// Restarts the action mode when the adapter already has checked items, for example ones
		// carried over through the saved adapter. The helper is null if the view has not been
		// created yet.
		if (this.adapter.hasCheckedItems() && actionModeHelper != null) {
			actionModeHelper.startActionMode();
		}
	}
}
