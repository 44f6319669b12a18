/*
 * Moves a collection of files and directories into one target directory. It prefers the source
 * file system's own move and otherwise writes the data to the target and deletes the source.
 * prepareOperation asks canMove about the first entry only, and uses the answer to choose how
 * entries are counted and whether the summary reports that a copy is needed. move resolves the
 * target and handles conflicts, while doActualMove chooses between a native move,
 * write-then-delete for files, and per-child recursion for directories. verifyOperation always
 * returns true, so nothing is compared after a move.
 */
package com.velvatra.superexplorer2.operations.impl;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SUDeniedException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.operations.FileGroupInfo;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.operations.Summary.Icon;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.Collection;
import java.util.List;

public class MoveOperation extends OperationThread {
	private Collection<SEFile> files;
	private SEFile targetDirectory;
	private FileSystem sourceFileSystem;
	private FileSystem targetFileSystem;

	public MoveOperation(FileSystem sourceFileSystem, Collection<SEFile> sources,
						 FileSystem targetFileSystem, SEFile targetDirectory) {
		super();
		files = sources;
		this.targetDirectory = targetDirectory;
		this.sourceFileSystem = sourceFileSystem;
		this.targetFileSystem = targetFileSystem;

		mSummary.icon = new Icon(R.attr.ic_action_cut,
				R.drawable.ic_content_cut_white);
		mSummary.targetPath = targetDirectory.getPath();
		mSummary.title = ResUtils.getString(R.string.file_move);
		mSummary.localOnly = sourceFileSystem.getLocationType() == LocationType.LOCAL
				&& this.sourceFileSystem.getLocationType()
				== this.targetFileSystem.getLocationType();
	}

	@Override
	public void prepareOperation() throws Exception {
		SEApp.sendEvent("File Systems", "Usage", "Move");
		if (files == null || files.size() == 0 || targetDirectory == null) {
			throw SEException.unknownError(null);
		}
		mSummary.location = getLocation(files);
		// The first entry's answer is applied to the whole collection.
		boolean canMove = sourceFileSystem.canMove(targetFileSystem, files.iterator().next(),
				targetDirectory);
		FileGroupInfo info = countFiles(sourceFileSystem, files, canMove);
		if(info.dirCount == 0) {
			mSummary.statusText = ResUtils.formatStringAndQuantity(R.string.moving_x,
					R.plurals.files_count, info.fileCount);
		} else {
			mSummary.statusText = ResUtils.getFoldersAndFilesString(R.string.moving_x,
					info.dirCount, info.fileCount);
		}
		// Counts are marked valid, and a copy reported as required, only when a native move is not
		// possible.
		info.countsValid = !canMove;
		mSummary.requiresCopy = info.countsValid;
	}

	@Override
	public void doOperation() throws Exception {
		for (SEFile file : files) {
			move(file, targetDirectory);
		}
		FileGroupInfo info = getFilesInfo();
		if(info.dirCount == 0) {
			mSummary.completedText = ResUtils.formatQuantityAwareString(R.plurals.x_moved,
					R.plurals.files_count, info.fileCount);
		} else {
			mSummary.completedText = ResUtils.getFoldersAndFilesQuantityString(R.plurals.x_moved,
					info.dirCount, info.fileCount);
		}
	}

	@Override
	protected boolean verifyOperation() throws Exception {
		return true;
	}

	@Override
	public FileSystem getSourceFileSystem() {
		return sourceFileSystem;
	}

	@Override
	public FileSystem getTargetFileSystem() {
		return targetFileSystem;
	}

	private void move(SEFile file, SEFile targetDirectory)
			throws InterruptedException, SEException {
		if(isInterrupted()) throw new InterruptedException();

		currentStatus(file);
		checkForPause();
		// Unlike the copy operation, the transfer name is taken directly, with no overridable
		// hook.
		String targetPath = Utils.appendPathSegment(targetDirectory.getPath(), file.getTransferName());
		SEFile targetFile = SEFile.fromPath(targetPath,file.getType(), targetDirectory.getLocationType()).
				setParentId(targetDirectory.getIdentity());
		SEFile targetInstance = targetFileSystem.getFileInstance(targetPath, targetFile);

		if(isRecursive(sourceFileSystem, targetFileSystem, file, targetInstance)) {
			throw new SEException(R.string.operation_not_allowed);
		}
		try {
			if(doActualMove(file, targetInstance, false) == false) {
				// Any false result from a non-overwriting attempt goes to fileExists, which
				// decides the conflict handling.
				ConflictMode handling = fileExists(file,targetInstance);
				switch (handling) {
					case KEEP_BOTH:
						do {
							// Generates a new name and retries without overwrite until a move
							// succeeds.
							targetInstance = appendUniqueSuffix(targetFileSystem, targetInstance);
						} while (doActualMove(file, targetInstance, false) == false);
						break;
					case SKIP:
						skipFiles(file);
						break;
					case OVERWRITE:
						if (!doActualMove(file, targetInstance, true)) {
							// overwrite failed: delete the target and try again
							targetFileSystem.deleteWithoutEvent(targetInstance);
							if (!doActualMove(file, targetInstance, true)) {
								throw SEException.unknownError(null);
							}
						}
						break;
				}
			}
		} catch (SEException ex) {
			// The target file is deleted on every SEException, even when the error is recoverable
			// and the loop continues.
			if (file.isFile()) {
				try {
					targetFileSystem.delete(targetInstance);
				} catch (Exception ex1) {
					SELog.w(ex1);
				}
			}
			if (canRecoverFromException() == false) {
				throw ex;
			}
		}
	}

	private boolean doActualMove(SEFile source, SEFile target, boolean overwrite)
			throws SEException, InterruptedException {
		boolean result = true;
		// Files and links go here; a link is moved as one entry and never traversed.
		if (!source.isDirectory() || source.isLink()) {
			if (sourceFileSystem.canMove(targetFileSystem, source, target)) {
				try {
					boolean moved = sourceFileSystem.move(source, target, overwrite);
					if (moved) {
						// Progress is reported only on a native move; the written fallback reports
						// none here.
						onProgressUpdateDelta(source.getSize());
					}
					return moved;
				} catch (SUDeniedException ex) {
					// fall back to writing the data and deleting the source
				}
			}
			SEInputStream inputStream = SEInputStreamWrapper.create(source, sourceFileSystem, mInputStreamCallback);
			result = targetFileSystem.write(inputStream, target, overwrite);
			if (!result)
				return result;
			// The source is deleted only after the write reports success, so a failed write leaves
			// it in place.
			sourceFileSystem.delete(source);
		} else {
			if (sourceFileSystem.canMove(targetFileSystem, source, target)) {
				// With overwrite the target directory already exists, so children are merged one
				// by one and the source directory is removed only if nothing was skipped or left
				// behind.
				if (overwrite) {
					List<SEFile> files = sourceFileSystem.list(source);
					countSizeOneLevel(files);
					for (SEFile file : files) {
						move(file, target);
					}
					if (sourceFileSystem.list(source).isEmpty()) {
						sourceFileSystem.delete(source);
					}
					return true;
				} else {
					// Without a conflict the whole directory moves in one call, and no children
					// are visited.
					return sourceFileSystem.move(source, target);
				}
			}

			// Without a native move, the target directory is created (or reused when overwriting)
			// and each child is moved separately.
			if (overwrite || targetFileSystem.mkdir(target)) {
				result = true;
			} else {
				result = false;
			}
			if (result) {
				List<SEFile> files = sourceFileSystem.list(source);
				for (SEFile file : files) {
					move(file, target);
				}
				// Entries that were skipped or failed keep the source directory alive, yet the
				// method still returns true.
				if (sourceFileSystem.list(source).isEmpty()) {
					sourceFileSystem.delete(source);
				}
				return true;
			}
		}
		// Reached only when mkdir fails without overwrite, which lets move apply its conflict
		// handling.
		return result;
	}

	@Override
	public void onInterrupt() {

	}
}
