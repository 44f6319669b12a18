/*
 * Shows the local files recorded in the "recent_files" database table as a list or grid, and lets
 * the user remove selected entries or open a selected file's folder. onCreate sets mFileSystem;
 * onCreateView builds the view, adapter and action mode helper, then starts the loader.
 * RecentsLoader reads the table on a background thread, keeps entries whose file still exists, and
 * deletes the rest from the table. The adapter and action mode helper are shared by the loader
 * callbacks, the action mode handlers and ClearTask.
 */
package com.velvatra.superexplorer2.plugins.recents;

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
import com.velvatra.superexplorer2.SolidExplorer;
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
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ItemListLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RecentsFragment extends Fragment {

    /**
     * Menu ids for the two action mode items; onActionItemClicked and onPrepareActionMode look
     * items up by these values, so they must differ from each other.
     */
    private static final int CLEAR_ID = 23842354;
    private static final int OPEN_DIR_ID = 23845354;

    private ListItemProvider mItemProvider;

    FileAdapter<SEFile> mAdapter;
    FileSystem mFileSystem;

    ActionModeHelper mActionModeHelper;

    private SolidListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here because onCreateView hands it to the item provider and the action mode helper.
        mFileSystem = new LocalFileSystem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        SolidListView view;
        // The preference picks a single-column list over a grid; both use the DETAILED list type
        // and resizer.
        if (Preferences.get("force_single_column", false)) {
            view = new PanelListView(getActivity());
        } else {
            view = new SEGridView(getActivity(), ListType.DETAILED);
        }
        mItemProvider = new ListItemProvider(view, ListType.DETAILED,
                ListResizer.forList(ListType.DETAILED,
                        getResources().getConfiguration().orientation));
        mItemProvider.setFileSystem(mFileSystem);
        mAdapter = new FileAdapter<SEFile>(mItemProvider);
        view.setAdapter(mAdapter);

        // Called after mAdapter is assigned because onLoadFinished writes into mAdapter. With id
        // 0, initLoader reuses an existing loader for that id instead of starting a new one.
        getLoaderManager().initLoader(0, getArguments(), mLoaderCallbacks);

        mListView = view;
        mActionModeHelper = new ActionModeHelper(view) {
            @Override
            protected FileSystem getFileSystem() {
                return mFileSystem;
            }

            @Override
            public boolean onCreateActionMode(ActionMode am, Menu menu) {
                menu.add(0, CLEAR_ID, 0, R.string.clear).setIcon(R.drawable.ic_close_grey);
                menu.add(0, OPEN_DIR_ID, 0, R.string.open_folder)
                        .setIcon(R.drawable.ic_folder_grey);

                return super.onCreateActionMode(am, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode am, Menu menu) {
                // Open folder is shown only when exactly one item is checked, since its handler
                // acts on the first checked item alone.
                boolean oneItem = mAdapter.getCheckedItemCount() == 1;
                menu.findItem(OPEN_DIR_ID).setVisible(oneItem);

                return super.onPrepareActionMode(am, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case CLEAR_ID:
                        // ClearTask goes to the thread pool executor, so it does not queue behind
                        // other tasks on AsyncTask's default serial executor.
                        new ClearTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return true;
                    case OPEN_DIR_ID:
                        SEFile file = mAdapter.getCheckedItems().first();
                        // The folder opened is the selected file's parent path, wrapped as a
                        // LocalFile.
                        startActivity(SolidExplorer.openFolderIntent(
                                new LocalFile(file.getParentPath())));
                        return true;
                    default:
                        return super.onActionItemClicked(mode, item);
                }
            }
        };

        return (View) view;
    }

    private LoaderManager.LoaderCallbacks<List<SEFile>> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<SEFile>>() {
        @Override
        public Loader<List<SEFile>> onCreateLoader(int id, Bundle args) {
            return new RecentsLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<SEFile>> loader, List<SEFile> files) {
            // On an empty result the adapter is left as it is and the host's empty view is shown;
            // otherwise the loaded list is passed to the adapter.
            if (files.isEmpty()) {
                showEmptyView(true);
            } else {
                mAdapter.setItems(files);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<SEFile>> loader) {
        }
    };

    void showEmptyView(boolean emptyView) {
        // getActivity returns null once the fragment is detached, and the cast requires the host
        // to be a PluginActivity.
        if (getActivity() != null) {
            ((PluginActivity) getActivity()).setEmptyViewVisible(emptyView);
        }
    }

    /**
     * Removes table rows for the given files. Each RecentFile carries only the file's path; its
     * other two constructor values are zero. Runs synchronously, so callers use background
     * threads.
     */
    static void delete(Collection<SEFile> files) {
        RecentFilesTable table = (RecentFilesTable)SEDatabase.getInstance().getTable("recent_files");

        List<RecentFile> dbFiles = new ArrayList<RecentFile>();
        for (SEFile file : files) {
            dbFiles.add(new RecentFile(0L, file.getPath(), 0L));
        }

        table.delete(dbFiles, false);
    }

    static class RecentsLoader extends ItemListLoader<SEFile> {
        public RecentsLoader(Context context) {
            super(context);
        }

        @Override
        public List<SEFile> loadInBackground() {
            RecentFilesTable table = (RecentFilesTable) SEDatabase.getInstance()
                    .getTable("recent_files");

            List<SEFile> files = new ArrayList<SEFile>();
            List<SEFile> deleteFiles = new ArrayList<SEFile>();

            List<RecentFile> entries = table.select();
            // Entries are ordered by the reverse of RecentFile's natural ordering, so whatever its
            // compareTo ranks highest is listed first.
            Collections.sort(entries, Collections.reverseOrder());

            for (RecentFile entry : entries) {
                LocalFile file = new LocalFile(entry.getPath());
                // Missing files are gathered and removed from the table during the same load.
                // Example: three entries with one file gone returns two files and deletes one row.
                if (file.exists()) {
                    files.add(file);
                } else {
                    deleteFiles.add(file);
                }
            }

            if (deleteFiles.size() > 0) {
                RecentsFragment.delete(deleteFiles);
            }

            return files;
        }
    }

    private class ClearTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<SEFile> mFiles;

        @Override
        protected void onPreExecute() {
            // Copies the checked items on the UI thread before the background work, so the same
            // set is deleted from the table and later removed from the adapter even if the
            // selection changes meanwhile.
            mFiles = new ArrayList<SEFile>(mAdapter.getCheckedItems().items);
        }

        @Override
        protected Void doInBackground(Void... params) {
            delete(mFiles);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The entries captured when the task started are removed before the action mode is
            // finished.
            mAdapter.remove(mFiles);
            // Finished only after the adapter update, so the removed items are gone before
            // selection mode ends.
            mActionModeHelper.finishActionMode();

            // Shows the empty view when the cleared items were the last ones.
            if (mAdapter.isEmpty()) {
                showEmptyView(true);
            }
        }
    }
}
