/*
 * Deletes a set of files and folders on one file system as a background operation, and counts
 * progress by entries removed rather than bytes. prepareOperation checks the list and writes the
 * status text. doOperation then runs a depth-first delete on each selected item and writes the
 * completed text from getFilesInfo. verifyOperation always reports success, and there is no target
 * file system.
 */
package com.velvatra.superexplorer2.operations.impl;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.dialogs.ConfirmDialog;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.operations.FileGroupInfo;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.operations.Summary.Icon;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.Collection;
import java.util.List;

public class DeleteOperation extends OperationThread {
	private Collection<SEFile> files;
	private FileSystem fileSystem;

	public DeleteOperation(FileSystem fileSystem, Collection<SEFile> files) {
		super();
		this.files = files;
		this.fileSystem = fileSystem;
		// Location is taken only when there are files, and a null or empty list is rejected later
		// in prepareOperation.
		if (files != null && files.size() > 0) {
			mSummary.location = getLocation(this.files);
			mSummary.targetPath = null ;
		}
		// Marked local-only whatever kind of file system is passed in.
		mSummary.localOnly = true;
		// progress counts removed entries, not bytes
		mSummary.byteProgress = false;
		mSummary.title = ResUtils.getString(R.string.file_delete);
		mSummary.icon = new Icon(R.attr.ic_action_delete, R.drawable
				.ic_delete_white);
	}

	@Override
	public void prepareOperation() throws Exception {
		SEApp.sendEvent("File Systems", "Usage", "Delete");
		if (files == null || files.size() == 0) {
			throw SEException.unknownError(null);
		}

		FileGroupInfo info = countFiles(fileSystem, files, false);
		// The counts from countFiles are flagged as not valid, and the status text is still built
		// from them.
		info.countsValid = false;

		if(info.dirCount == 0) {
			mSummary.statusText = ResUtils.formatStringAndQuantity(R.string.deleting_x,
					R.plurals.files_count, info.fileCount);
		} else {
			mSummary.statusText = ResUtils.getFoldersAndFilesString(R.string.deleting_x,
					info.dirCount,info.fileCount);
		}
		mSummary.indeterminate = false;
	}

	@Override
	public void doOperation() throws Exception {
		for (SEFile file : files) {
			delete(file);
		}
		FileGroupInfo info = getFilesInfo();
		if(info.dirCount == 0) {
			mSummary.completedText = ResUtils.formatQuantityAwareString(R.plurals.x_deleted,
					R.plurals.files_count, info.fileCount);
		} else {
			mSummary.completedText = ResUtils.getFoldersAndFilesQuantityString(R.plurals.x_deleted,
					info.dirCount, info.fileCount);
		}
	}

	@Override
	protected boolean verifyOperation() throws Exception {
		return true;
	}

	@Override
	public FileSystem getSourceFileSystem() {
		return fileSystem;
	}

	@Override
	public FileSystem getTargetFileSystem() {
		return null;
	}

	private void delete(SEFile file) throws InterruptedException, SEException {
		// Items whose display name ends in .sec need confirmation. Cancelling returns before
		// anything is removed, so a cancelled .sec folder keeps all its children.
		if (file.getDisplayName().endsWith(".sec")){
			if (!ConfirmDialog.show(R.string.encrypted_file_delete_confirmation,
					ResUtils.getString(R.string.encrypted_file_delete_confirmation),
					ResUtils.getString(R.string.delete), ResUtils.getString(R.string.cancel))) {
				return;
			}
		}
		// Children are removed first, so each folder is already empty when it is deleted. Links to
		// folders are deleted as entries without listing their contents.
		if (file.isDirectory() && !file.isLink()) {
			List<SEFile> files = fileSystem.list(file);
			if (files != null) {
				for (SEFile childFile : files) {
					delete(childFile);
				}
			}
		}
		currentStatus(file);
		fileSystem.delete(file);
		// One unit of progress per entry, so a folder holding 3 files adds 4.
		onProgressUpdateDelta(1);
		// The interrupt is checked only after a deletion, so the current entry is gone before the
		// operation stops.
		if (isInterrupted())
			throw new InterruptedException();
	}
}
