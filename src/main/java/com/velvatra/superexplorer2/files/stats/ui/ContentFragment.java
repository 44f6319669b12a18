/*
 * Shows folder, file, hidden-folder, hidden-file and total-size figures for the walked tree as
 * label/value rows. Until the walk ends it shows a single calculating row; onWalkerFinished stores
 * the walker and redraws. onViewCreated and the end of the walk may come in either order, and fill
 * does nothing while there is no grid.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.os.Bundle;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.files.stats.FileTreeWalker;
import com.velvatra.superexplorer2.files.stats.WalkerVisitor;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

/**
 * "Directory content" page: counts of folders and files (and hidden ones) and their total size,
 * from the tree walk.
 */
public class ContentFragment extends GridPropertiesFragment {

	/**
	 * Null until the walk ends; its root info holds the totals shown.
	 */
	private FileTreeWalker walker;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fill();
	}

	@Override
	public void onFileSystemReady(SEFile file, FileSystem fs) {
	}

	@Override
	public void onWalkerFinished(FileTreeWalker walker) {
		this.walker = walker;
		fill();
	}

	private void fill() {
		// No view yet, or it was destroyed; the walker is kept, so onViewCreated draws it later.
		if (grid == null) {
			return;
		}
		grid.clear();
		if (walker == null) {
			grid.addRow(ResUtils.getString(R.string.fs_calculating));
		} else {
			FileTreeWalker.Info info = walker.getRootInfo();
			grid.addRow(ResUtils.getString(R.string.folders), String.valueOf(info.getDirCount()));
			grid.addRow(ResUtils.getString(R.string.fs_files), String.valueOf(info.getFileCount()));
			grid.addRow(ResUtils.getString(R.string.hidden_folders), String.valueOf(info.getHiddenDirCount()));
			grid.addRow(ResUtils.getString(R.string.hidden_files), String.valueOf(info.getHiddenFileCount()));
			grid.addRow(ResUtils.getString(R.string.fs_total_size), Utils.formatSize(info.getTotalSize()));
		}
		// Posted, so the padding is measured after the new rows are laid out.
		refreshScrollViewPadding(true);
	}

	@Override
	public WalkerVisitor getWalkerWatcher() {
		// Null: this page reads only the walker's root totals and adds no visitor of its own.
		return null;
	}
}
