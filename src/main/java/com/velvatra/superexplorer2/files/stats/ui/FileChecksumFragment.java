/*
 * Computes the MD5 and SHA-1 checksums of one file in a background task once its file system is
 * open, with a calculating placeholder per row until each result arrives. The task writes each
 * result into checksums and publishes its index, and onProgressUpdate copies that one cell into
 * the grid. fill rebuilds all rows from the array when the view is recreated. Only one task starts
 * per fragment instance, and onDestroy asks it to cancel.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.files.stats.FileTreeWalker;
import com.velvatra.superexplorer2.files.stats.WalkerVisitor;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;

/**
 * "Checksums" page: MD5 and SHA-1 of one file, computed in the background.
 */
public class FileChecksumFragment extends GridPropertiesFragment {

	/**
	 * ALGORITHMS and LABELS are parallel arrays; index i also picks row i of the grid and slot i
	 * of checksums.
	 */
	private static final String[] ALGORITHMS = {FileSystem.CHECKSUM_MD5, FileSystem.CHECKSUM_SHA};
	private static final String[] LABELS = {"MD5", "SHA-1"};

	private SEFile file;
	private FileSystem fileSystem;
	/**
	 * Results by algorithm; null while computing.
	 */
	private final String[] checksums = new String[ALGORITHMS.length];
	private AsyncTask<Void, Integer, Void> task;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fill();
	}

	@Override
	public void onFileSystemReady(SEFile file, FileSystem fs) {
		this.file = file;
		this.fileSystem = fs;
		fill();
		// A repeated ready call redraws but does not start a second computation.
		if (task == null) {
			start();
		}
	}

	private void fill() {
		if (grid == null || file == null) {
			return;
		}
		grid.clear();
		for (int i = 0; i < ALGORITHMS.length; i++) {
			grid.addRow(LABELS[i], checksums[i] != null ? checksums[i] : ResUtils.getString(R.string.fs_calculating));
		}
		refreshScrollViewPadding(true);
	}

	private void start() {
		// Copied to locals so the task keeps working on the file and file system it was started
		// with.
		final SEFile file = this.file;
		final FileSystem fileSystem = this.fileSystem;
		task = new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Cancellation is checked only between algorithms, so a checksum already being
				// read runs to its end.
				for (int i = 0; i < ALGORITHMS.length && !isCancelled(); i++) {
					try {
						checksums[i] = fileSystem.getChecksum(file, ALGORITHMS[i]);
					} catch (SEException e) {
						SELog.w(e);
						// On failure the row shows the exception message, or an empty string when
						// there is none, so it never stays on calculating.
						checksums[i] = e.getMessage() != null ? e.getMessage() : "";
					}
					publishProgress(i);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				int i = values[0];
				if (grid != null) {
					// Column 1 is the value cell that fill set to the placeholder.
					grid.updateCell(i, 1, checksums[i]);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			// false: the running read is not interrupted; the loop stops before the next
			// algorithm.
			task.cancel(false);
		}
	}

	@Override
	public WalkerVisitor getWalkerWatcher() {
		return null;
	}

	@Override
	public void onWalkerFinished(FileTreeWalker walker) {
	}
}
