/*
 * Saves a group of files on one file system as bookmarks in a background task and reports the
 * outcome with a toast. doInBackground turns each SEFile into a Bookmark and inserts the whole
 * list through the bookmarks table in one call. onPostExecute picks the message from that call's
 * boolean result.
 */
package com.velvatra.superexplorer2.filesystem.bookmarks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BookmarkInsertTask extends AsyncTask<Void, Void, Boolean> {

	private Collection<SEFile> mFiles;
	private FileSystemDescriptor mFileSystem;

	public BookmarkInsertTask(Collection<SEFile> files, FileSystemDescriptor fileSystem) {
		mFiles = files;
		mFileSystem = fileSystem;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		SEDatabase db = SEDatabase.getInstance();
		BookmarkTable table = (BookmarkTable) db.getTable("bookmarks");

		List<Bookmark> bookmarks = new ArrayList<>(mFiles.size());
		for (SEFile item : mFiles) {

			// Id, position and usage count keep their default of zero. Only the file data and the
			// shared file system descriptor are set.
			Bookmark bookmark = new Bookmark()
					.setFileSystem(mFileSystem)
					.setName(item.getName())
					.setPath(item.getPath())
					.setFileId(item.getIdentity())
					.setParentId(item.getParentId());

			bookmarks.add(bookmark);
		}

		return table.insert(bookmarks);
	}

	@Override
	protected void onPostExecute(Boolean success) {

		SEApp app = SEApp.get();

		if (success) {

			String msg;
			// With exactly one file, the message names the bookmark. Any other count, including
			// zero, uses the plural text with the count.
			if (mFiles.size() == 1) {
				String name = mFiles.iterator().next().getName();
				msg = ResUtils.getString(R.string.bookmark_x_created_successfully, name);
			} else {
				msg = ResUtils.getQuantity(R.plurals.x_bookmarks_inserted, mFiles.size());
			}
			Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();

		} else {

			String msg = ResUtils.getString(R.string.there_was_a_problem_with_completing_this_operation);
			Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
