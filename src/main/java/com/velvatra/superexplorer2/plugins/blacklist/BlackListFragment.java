/*
 * Shows the hidden local folders as a detailed list. This is a single-column list when the
 * force_single_column preference is set, and otherwise a grid. A loader reads the blacklist
 * entries in the background and turns each row's file id into a local directory for the adapter.
 * Checking items starts an action mode that has an extra unhide action. UnhideTask then writes
 * back the matching rows with the hidden flag cleared, removes the items from the adapter, ends
 * the action mode, and shows the empty view once the adapter is empty. The hosting activity must
 * be a PluginActivity, because the empty view is toggled through it.
 */
package com.velvatra.superexplorer2.plugins.blacklist;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.gui.lists.PanelListView;
import com.velvatra.superexplorer2.common.gui.lists.SEGridView;
import com.velvatra.superexplorer2.common.gui.lists.resizer.ListResizer;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.common.plugin.PluginActivity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.panel.ActionModeHelper;
import com.velvatra.superexplorer2.panel.FileAdapter;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadata;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadataTable;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ItemListLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the local folders hidden through the blacklist ({@link BlackList#getEntries()}). Checked
 * entries can be shown again, which clears their hidden flag in the "dirinfo" table.
 */
public class BlackListFragment extends Fragment {

	/**
	 * Id of the action-mode item added below; must not collide with the helper's own items.
	 */
	private static final int UNHIDE_ID = 23846354;

	private ListItemProvider mItemProvider;

	FileAdapter<SEFile> mAdapter;
	/**
	 * The local file system is given to both the item provider and the action-mode helper. It is
	 * not opened in this class.
	 */
	FileSystem mFileSystem;

	ActionModeHelper mActionModeHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hidden entries are all rows of the local file system
		mFileSystem = new LocalFileSystem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SolidListView view;
		// The preference defaults to false, so the grid is used unless single-column is set.
		if (Preferences.get("force_single_column", false)) {
			view = new PanelListView(getActivity());
		} else {
			view = new SEGridView(getActivity(), ListType.DETAILED);
		}
		mItemProvider = new ListItemProvider(view, ListType.DETAILED,
				ListResizer.forList(ListType.DETAILED, getResources().getConfiguration().orientation));
		mItemProvider.setFileSystem(mFileSystem);
		mAdapter = new FileAdapter<SEFile>(mItemProvider);
		view.setAdapter(mAdapter);

		// Loader id 0 is used. The fragment's arguments are passed on, but HiddenFoldersLoader
		// does not read them.
		getLoaderManager().initLoader(0, getArguments(), mLoaderCallbacks);

		mActionModeHelper = new ActionModeHelper(view) {
			@Override
			protected FileSystem getFileSystem() {
				return mFileSystem;
			}

			@Override
			public boolean onCreateActionMode(ActionMode am, Menu menu) {
				// The unhide item is added before the helper fills in its own items.
				menu.add(0, UNHIDE_ID, 0, R.string.unhide).setIcon(R.drawable.ic_flip_grey);
				return super.onCreateActionMode(am, menu);
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				if (item.getItemId() == UNHIDE_ID) {
					// The task gets a snapshot of the checked items taken at click time. The
					// action mode stays open until the task's onPostExecute ends it.
					new UnhideTask(mAdapter.getCheckedItems().snapshot()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return true;
				}
				return super.onActionItemClicked(mode, item);
			}
		};

		return (View) view;
	}

	private LoaderManager.LoaderCallbacks<List<SEFile>> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<SEFile>>() {
		@Override
		public Loader<List<SEFile>> onCreateLoader(int id, Bundle args) {
			return new HiddenFoldersLoader(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<List<SEFile>> loader, List<SEFile> files) {
			// The loaded list replaces the adapter's items, and an empty result shows the empty
			// view.
			mAdapter.setItems(files);
			showEmptyView(files.isEmpty());
		}

		@Override
		public void onLoaderReset(Loader<List<SEFile>> loader) {
		}
	};

	void showEmptyView(boolean emptyView) {
		// Nothing happens while the fragment is detached
		if (getActivity() != null) {
			((PluginActivity) getActivity()).setEmptyViewVisible(emptyView);
		}
	}

	/**
	 * Loads the hidden folders as local directories, one per "dirinfo" row.
	 */
	static class HiddenFoldersLoader extends ItemListLoader<SEFile> {
		public HiddenFoldersLoader(Context context) {
			super(context);
		}

		@Override
		public List<SEFile> loadInBackground() {
			List<SEFile> files = new ArrayList<SEFile>();
			for (DirectoryMetadata entry : BlackList.getEntries()) {
				// Each row's file id becomes the path of a LocalFile. The type is set to DIRECTORY
				// so the item is treated as a folder.
				LocalFile file = new LocalFile(entry.getFileId());
				file.setType(SEFile.Type.DIRECTORY);
				files.add(file);
			}
			return files;
		}
	}

	/**
	 * Clears the hidden flag of the given folders' rows, then drops them from the list.
	 */
	private class UnhideTask extends AsyncTask<Void, Void, Void> {
		private final Collection<SEFile> mFiles;

		UnhideTask(Collection<SEFile> files) {
			mFiles = files;
		}

		@Override
		protected Void doInBackground(Void... params) {
			DirectoryMetadataTable table = (DirectoryMetadataTable) SEDatabase.getInstance().getTable("dirinfo");
			// The rows are read again in the background rather than taken from the loader, so the
			// update starts from the current entries.
			List<DirectoryMetadata> rows = BlackList.getEntries();
			List<DirectoryMetadata> changed = new ArrayList<DirectoryMetadata>();
			for (DirectoryMetadata row : rows) {
				for (SEFile file : mFiles) {
					// Rows with a null file id are skipped. The break stops at the first matching
					// file, so each row is added to the changed list at most once.
					if (row.getFileId() != null && row.getFileId().equals(file.getIdentity())) {
						changed.add(row.setHidden(false));
						break;
					}
				}
			}
			// Only matched rows are written, and nothing is written when no row matched.
			if (!changed.isEmpty()) {
				table.update(changed, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This runs on the main thread and removes all the checked files from the adapter,
			// including any that had no matching row.
			mAdapter.remove(mFiles);
			mActionModeHelper.finishActionMode();

			// The empty view is shown once the last hidden folder has been unhidden.
			if (mAdapter.isEmpty()) {
				showEmptyView(true);
			}
		}
	}
}
