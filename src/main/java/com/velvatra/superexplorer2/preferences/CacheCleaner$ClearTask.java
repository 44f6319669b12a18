package com.velvatra.superexplorer2.preferences;

import android.os.AsyncTask;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.files.opening.FileAssociationTable;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.panel.search.SearchSuggestionsTable;
import com.velvatra.superexplorer2.plugins.recents.RecentFilesTable;
import com.velvatra.superexplorer2.util.ResUtils;

/**
 * Expects exactly five flags, in order: temp dir, external cache dir, associations, search
 * suggestions, recent files.
 */
class CacheCleaner$ClearTask extends AsyncTask<Boolean, Void, Void>
		{
			@Override
			protected Void doInBackground(Boolean... params)
			{
				LocalFileSystem fs = new LocalFileSystem();

				if (params[0])
					remove(new LocalFile(SEApp.get().getExternalTempDir()), fs);

				// params[1] comes from the thumbnails checkbox and empties the external cache
				// directory.
				if (params[1])
					remove(new LocalFile(SEApp.get().getExternalCacheDir()), fs);

				if (params[2])
					((FileAssociationTable) SEDatabase.getInstance().getTable("associations")).clear();

				if (params[3])
					((SearchSuggestionsTable) SEDatabase.getInstance().getTable("search_suggestions")).clear();

				if (params[4])
					((RecentFilesTable) SEDatabase.getInstance().getTable("recent_files")).clear();

				return null;
			}

			private void remove(LocalFile dir, LocalFileSystem fs)
			{
				CacheCleaner.clear(dir, fs);
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// Always shown, even if some deletions failed, because clear only logs errors.
				SEApp.toast(ResUtils.getString(R.string.cache_cleared));
			}
		}
