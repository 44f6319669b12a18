/*
 * Lists the name, path, storage location, size, date and MIME type of a single file as label/value
 * rows. The file and file system arrive through onFileSystemReady, and fill draws only once both
 * the grid and the file exist, so view creation and readiness may come in either order. The page
 * takes no part in the tree walk.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.os.Bundle;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.files.stats.FileTreeWalker;
import com.velvatra.superexplorer2.files.stats.WalkerVisitor;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

/**
 * "File information" page: name, location, size, date and type of one file.
 */
public class FilePropertiesFragment extends GridPropertiesFragment {

	private SEFile file;
	private FileSystem fileSystem;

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
	}

	private void fill() {
		if (grid == null || file == null) {
			return;
		}
		grid.clear();
		grid.addRow(ResUtils.getString(R.string.name), file.getName());
		grid.addRow(ResUtils.getString(R.string.path), file.getPath());
		// The location row is left out when no file system was given.
		if (fileSystem != null) {
			grid.addRow(ResUtils.getString(R.string.file_location), fileSystem.getName());
		}
		// Readable size first, then the exact byte count in brackets.
		grid.addRow(ResUtils.getString(R.string.fs_size), Utils.formatSize(file.getSize())
				+ " (" + Utils.formatBytes(file.getSize()) + " B)");
		grid.addRow(ResUtils.getString(R.string.date), Utils.formatDateTime(file.getTimestamp()));
		grid.addRow(ResUtils.getString(R.string.fs_mime_type), MimeTypes.getInstance().getType(file));
		refreshScrollViewPadding(true);
	}

	@Override
	public WalkerVisitor getWalkerWatcher() {
		return null;
	}

	@Override
	public void onWalkerFinished(FileTreeWalker walker) {
	}
}
