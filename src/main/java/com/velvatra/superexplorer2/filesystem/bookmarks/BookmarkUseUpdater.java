/*
 * Background AsyncTask that uses only params[0], raises its in-memory count by one before saving,
 * and logs a warning when BookmarkTable.update reports failure.
 */
package com.velvatra.superexplorer2.filesystem.bookmarks;

import android.os.AsyncTask;

import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.util.SELog;

/* Increments a bookmark's usage count in the database */
public class BookmarkUseUpdater extends AsyncTask<Bookmark, Void, Void>  {

	@Override
	protected Void doInBackground(Bookmark... params) {
		Bookmark b = params[0];
		b.setUsageCount(b.getUsageCount() + 1);
		BookmarkTable bt = (BookmarkTable) SEDatabase.getInstance().getTable(BookmarkTable.NAME);

		if (bt.update(b, false)) {
			SELog.d();
		}
		else {
			SELog.w("Unable to update usage count");
		}

		return null;
	}
}
