/*
 * Copies a collection of files and directories into one target directory, possibly between two
 * different file systems. prepareOperation checks the input and counts entries for the status
 * text. doOperation sends each entry through copy, which resolves the target and handles
 * conflicts, while doActualCopy writes the data and recurses back into copy for directory
 * children. Each non-directory written successfully is recorded in mVerifyMap, so
 * verifyOperation's MD5 comparison only means something after doOperation has run. Subclasses can
 * change the transfer name, the quick-copy test, the input stream and the per-copy hook.
 */
package com.velvatra.superexplorer2.operations.impl;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CopyOperation extends OperationThread {
	protected Collection<SEFile> mFiles;
	protected SEFile mTargetDirectory;
	protected FileSystem mSourceFileSystem;
	protected FileSystem mTargetFileSystem;
	/**
	 * Maps each copied source non-directory to its written target; directories are never added,
	 * since their content is covered through their children.
	 */
	protected Map<SEFile, SEFile> mVerifyMap;

	public CopyOperation(FileSystem sourceFileSystem, Collection<SEFile> source,
						 FileSystem targetFileSystem, SEFile targetDirectory) {
		super();
		mFiles = source;
		mTargetDirectory = targetDirectory;
		mSourceFileSystem = sourceFileSystem;
		mTargetFileSystem = targetFileSystem;

		mSummary.icon = new Icon(R.attr.ic_action_copy, R.drawable.ic_stat_copy);
		mSummary.location = getLocation(mFiles);
		mSummary.targetPath = targetDirectory.getPath();
		mSummary.title = ResUtils.getString(R.string.file_copy);
		// Local-only only when the source is LOCAL and the target has the same location type.
		mSummary.localOnly= mSourceFileSystem.getLocationType() == LocationType.LOCAL
				&& mSourceFileSystem.getLocationType()
				== mTargetFileSystem.getLocationType();
		mVerifyMap = new HashMap<>();
	}

	@Override
	protected void prepareOperation() throws Exception {
		SEApp.sendEvent("File Systems", "Usage", "Copy");
		if (mFiles == null || mFiles.size() == 0 || mTargetDirectory == null) {
			throw SEException.unknownError(null);
		}
		FileGroupInfo info = countFiles(mSourceFileSystem, mFiles, false);
		if(info.dirCount == 0) {
			mSummary.statusText = ResUtils.formatStringAndQuantity(R.string.copying_x, R.plurals
					.files_count, info.fileCount);
		} else {
			mSummary.statusText = ResUtils.getFoldersAndFilesString(R.string.copying_x,
					info.dirCount, info.fileCount);
		}
	}

	@Override
	protected void doOperation() throws Exception {
		for (SEFile file : mFiles) {
			copy(file, mTargetDirectory);
		}
		FileGroupInfo info = getFilesInfo();
		if(info.dirCount == 0) {
			mSummary.completedText = ResUtils.formatQuantityAwareString(R.plurals.x_copied,
					R.plurals.files_count, info.fileCount);
		} else {
			mSummary.completedText = ResUtils.getFoldersAndFilesQuantityString(R.plurals.x_copied,
					info.dirCount, info.fileCount);
		}
	}

	@Override
	protected boolean verifyOperation() throws Exception {
		boolean verified = true;
		for (Map.Entry<SEFile, SEFile> entry : mVerifyMap.entrySet()) {
			String sourceChecksum = mSourceFileSystem.getChecksum(entry.getKey(), "MD5");
			String targetChecksum = mTargetFileSystem.getChecksum(entry.getValue(), "MD5");
			// A missing checksum on either side fails the whole check at once instead of skipping
			// that pair.
			if (sourceChecksum == null || targetChecksum == null) {
				verified = false;
				break;
			}
			// A mismatch clears the flag but the loop keeps going; only a null checksum stops it
			// early.
			verified &= sourceChecksum.equals(targetChecksum);
		}
		return verified;
	}

	@Override
	public FileSystem getSourceFileSystem() {
		return mSourceFileSystem;
	}

	@Override
	public FileSystem getTargetFileSystem() {
		return mTargetFileSystem;
	}

	private void copy(SEFile file, SEFile targetDirectory)
			throws InterruptedException, SEException {
		// Checked for every entry, including recursive children, so a cancel takes effect at the
		// next file.
		if(isInterrupted()) throw new InterruptedException();
		currentStatus(file);
		checkForPause();
		String targetPath = Utils.appendPathSegment(targetDirectory.getPath(),getFileTransferName(file));
		// The target is described by the target directory's location type and identity, then
		// resolved to a concrete instance by the target file system.
		SEFile targetFile = SEFile.fromPath(targetPath,file.getType(), targetDirectory.getLocationType())
				.setParentId(targetDirectory.getIdentity());
		SEFile targetInstance = mTargetFileSystem.getFileInstance(targetPath, targetFile);
		// Refuses a copy that isRecursive reports, such as placing a directory inside its own
		// target.
		if(isRecursive(mSourceFileSystem, mTargetFileSystem, file, targetInstance)) {
			throw new SEException(R.string.operation_not_allowed);
		}

		try {
			// Any false result from a non-overwriting attempt goes to fileExists, which returns
			// the conflict choice.
			if (doActualCopy(file, targetInstance, false) == false) {
				ConflictMode handling = fileExists(file,targetInstance);
				switch (handling) {
					case KEEP_BOTH:
						// Keeps generating a new name and retrying without overwrite until one
						// attempt succeeds.
						do {
							targetInstance = appendUniqueSuffix(mTargetFileSystem, targetInstance);
						} while (doActualCopy(file, targetInstance, false) == false);
						break;
					case SKIP:
						skipFiles(file);
						break;
					case OVERWRITE:
						// Overwrite is tried once, then the target is deleted without an event and
						// the copy is retried once; a second failure becomes an unknown error.
						if (!doActualCopy(file, targetInstance, true)) {
							mTargetFileSystem.deleteWithoutEvent(targetInstance);
							if (!doActualCopy(file, targetInstance, true)) {
								throw SEException.unknownError(null);
							}
						}
						break;
				}
			}
		} catch (SEException ex) {
			// If unrecoverable, a partly written target file is removed before rethrowing, and
			// directories are left as they are; if recoverable, this entry is dropped and the
			// caller moves on to the next sibling.
			if (canRecoverFromException() == false) {
				if (file.isFile()) {
					try {
						mTargetFileSystem.delete(targetInstance);
					} catch (Exception ex1) {
						SELog.w(ex1);
					}
				}
				throw ex;
			} else {
				return;
			}
		}
	}

	protected String getFileTransferName(SEFile file) {
		return file.getTransferName();
	}

	private boolean doActualCopy(SEFile source, SEFile targetFile, boolean overwrite)
			throws SEException, InterruptedException {
		boolean result = false;
		// A link is copied as a single entry even if it points to a directory, so its target is
		// never traversed.
		if(source.isDirectory() && !source.isLink()) {
			// When overwriting, the existing directory is reused and each child gets its own
			// conflict handling.
			if(overwrite || mTargetFileSystem.mkdir(targetFile)) {
				result = true;
			}
			if(result) {
				List<SEFile> files = mSourceFileSystem.list(source);
				for (SEFile file : files) {
					copy(file, targetFile);
				}
			}
		} else {
			if(isQuickCopySupported(source, targetFile)) {
				result = mTargetFileSystem.copy(source, targetFile, overwrite);
				if(result) {
					// Only the quick path reports progress here, by the file's full size in one
					// step.
					onProgressUpdateDelta(source.getSize());
				}
			} else {
				SEInputStream inputStream = getInput(source);
				result = mTargetFileSystem.write(inputStream, targetFile, overwrite);
			}
			if (result) {
				mVerifyMap.put(source, targetFile);
			}
		}
		if(result) {
			// Runs for both directories and files once they succeed, before the method returns
			// true.
			onCopy(source, targetFile);
		}
		return result;
	}

	protected boolean isQuickCopySupported(SEFile source, SEFile targetFile) {
		return mSourceFileSystem.canCopy(mTargetFileSystem, source, targetFile);
	}

	protected SEInputStream getInput(SEFile file) throws SEException {
		return SEInputStreamWrapper.create(file, mSourceFileSystem, mInputStreamCallback);
	}

	/**
	 * Empty hook for subclasses; an SEException thrown here propagates through copy's catch.
	 */
	protected void onCopy(SEFile sourceFile, SEFile targetFile) throws SEException {

	}

	@Override
	public void onInterrupt() {

	}
}
