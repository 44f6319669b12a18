/*
 * Shows name, path, date, storage location and total size for a folder, or a summary when the
 * hosting FilePropertiesActivity holds more than one selected item. fill redraws from whatever has
 * arrived so far: the file and file system from onFileSystemReady, the walker from
 * onWalkerFinished. Until the walk has ended the size row reads calculating, and afterwards it
 * shows the walker's root total.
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

import java.util.List;

/**
 * "Folder information" page: name, location and date of a folder (or the number of selected
 * items), and the total size once the tree walk has ended.
 */
public class FolderPropertiesFragment extends GridPropertiesFragment {

	private SEFile file;
	private FileSystem fileSystem;
	private FileTreeWalker walker;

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

	@Override
	public void onWalkerFinished(FileTreeWalker walker) {
		this.walker = walker;
		fill();
	}

	private void fill() {
		if (grid == null || file == null) {
			return;
		}
		grid.clear();

		// Under any other host activity the page is drawn as for a single item.
		List<SEFile> selection = getActivity() instanceof FilePropertiesActivity
				? ((FilePropertiesActivity) getActivity()).getFileList() : null;
		// With, e.g., three selected items the name row shows the item count and the path row the
		// parent of file, and no date row is added.
		if (selection != null && selection.size() > 1) {
			grid.addRow(ResUtils.getString(R.string.name), Utils.formatItemCount(selection.size()));
			grid.addRow(ResUtils.getString(R.string.path), file.getParentPath());
		} else {
			grid.addRow(ResUtils.getString(R.string.name), file.getName());
			grid.addRow(ResUtils.getString(R.string.path), file.getPath());
			grid.addRow(ResUtils.getString(R.string.date), Utils.formatDateTime(file.getTimestamp()));
		}
		if (fileSystem != null) {
			grid.addRow(ResUtils.getString(R.string.file_location), fileSystem.getName());
		}

		String size;
		if (walker != null) {
			long total = walker.getRootInfo().getTotalSize();
			// Readable size followed by the exact byte count, as on the file page.
			size = Utils.formatSize(total) + " (" + Utils.formatBytes(total) + " B)";
		} else {
			size = ResUtils.getString(R.string.fs_calculating);
		}
		grid.addRow(ResUtils.getString(R.string.fs_size), size);
		refreshScrollViewPadding(true);
	}

	@Override
	public WalkerVisitor getWalkerWatcher() {
		return null;
	}
}
