/*
 * Shows a dialog with five checkboxes, and the positive button runs ClearTask with their states to
 * delete the temp and cache directory contents and to clear three database tables. Static helpers
 * do the same kind of deletion on their own threads for a given directory or for the temp copies
 * of given files. Deletion lists a folder's direct children and deletes each one, removing it from
 * the MediaScanner. A failure on one file is logged and does not stop the rest.
 */
package com.velvatra.superexplorer2.preferences;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.files.MediaScanner;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.util.SELog;

import java.util.ArrayList;
import java.util.List;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.files.opening.FileAssociationTable;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.panel.search.SearchSuggestionsTable;
import com.velvatra.superexplorer2.plugins.recents.RecentFilesTable;
import com.velvatra.superexplorer2.util.ResUtils;
public class CacheCleaner extends DialogFragment
{
	/**
	 * Kept in a field so the click listener can read the checkbox states after the dialog is
	 * built.
	 */
	View dialogView;

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (view.getId() == R.id.button1)
			{
				// The booleans are passed in a fixed order (temp, thumbnails, associations,
				// suggestions, recent files) that must match the indices ClearTask reads.
				new CacheCleaner.ClearTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				                                  ((Checkable) dialogView.findViewById(R.id.cb_temp)).isChecked(),
				                                  ((Checkable) dialogView.findViewById(R.id.cb_thumbs)).isChecked(),
				                                  ((Checkable) dialogView.findViewById(R.id.cb_associations)).isChecked(),
				                                  ((Checkable) dialogView.findViewById(R.id.cb_suggestions)).isChecked(),
				                                  ((Checkable) dialogView.findViewById(R.id.cb_recent_files)).isChecked());
			}

			// Runs for both buttons, so Cancel just closes the dialog.
			CacheCleaner.this.dismiss();
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_clear_cache, null);

		SEDialogBuilder builder = new SEDialogBuilder(getActivity());

		builder.setView(dialogView)
		       .setTitle(R.string.clear_cache)
		       .setNegativeButton(clickListener)
		       .setPositiveButton(R.string.clear, clickListener).promotePositiveButton();

		return builder.buildDialog();
	}

	/**
	 * Runs the deletion on a new thread and returns at once, without any notice when it is done.
	 */
	public static void clearDirectory(final SEFile folder, final FileSystem fs)
	{
		Thread thread = new Thread("cache-cleaner")
		{
			@Override
			public void run()
			{
				clear(folder, fs);
			}
		};

		thread.start();
	}

	public static void clearTempFiles(final List<SEFile> files)
	{
		Thread thread = new Thread("temp-cleaner")
		{
			@Override
			public void run()
			{
				List<SEFile> temps = new ArrayList<>();
				TempManager manager = TempManager.getInstance();
				for (SEFile file : files)
				{
					// Each file is matched to its temp copy by name alone, and only copies that
					// exist are queued for deletion in the temp file system.
					LocalFile temp = manager.getTempFile(file.getName(), true);

					if (temp.exists())
						temps.add(temp);
				}

				clear(temps, manager.getTempFileSystem());
			}
		};

		thread.start();
	}

	static void clear(SEFile folder, FileSystem fs)
	{
		try
		{
			// If listing the folder fails, the error is logged and nothing is deleted.
			clear(fs.list(folder), fs);
		}
		catch (SEException e)
		{
			SELog.w(e);
		}
	}

	private static void clear(List<SEFile> files, FileSystem fs)
	{
		MediaScanner scanner = MediaScanner.getInstance();
		for (SEFile file : files)
		{
			try
			{
				fs.delete(file);
				// Reached only if delete did not throw, so the media scanner entry is removed only
				// after the file is deleted.
				scanner.remove(file);
			}
			catch (Exception e)
			{
				SELog.w(e);
			}
		}
	}

	static class ClearTask extends AsyncTask<Boolean, Void, Void>
			{
				@Override
				protected Void doInBackground(Boolean... params)
				{
					LocalFileSystem fs = new LocalFileSystem();

					// Each checked box runs its own step, and the steps run one after another on
					// this background thread.
					if (params[0])
						remove(new LocalFile(SEApp.get().getExternalTempDir()), fs);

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
					// Shown after every run, even when some deletions failed and were only logged.
					SEApp.toast(ResUtils.getString(R.string.cache_cleared));
				}
			}
}
