/*
 * Renames every file in a collection on one file system to the name the processor gives it,
 * running as an OperationThread that reports per-file progress and a summary. The constructor
 * fills the summary, prepareOperation rejects a null or empty collection and counts files and
 * folders for the description, and doOperation renames in iteration order before setting the
 * result message. Each rename checks for interruption and pause first and retries once with a
 * unique suffix when the file system returns false. An SEException either ends the operation or,
 * when canRecoverFromException allows it, skips that file.
 */
package com.velvatra.superexplorer2.operations.batch;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.Exceptions;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.operations.FileGroupInfo;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.util.Collection;

public class BatchRenameOperation extends OperationThread {

    private Collection<SEFile> files;
    private FileSystem fileSystem;
    private BatchRenameProcessor processor;

    public BatchRenameOperation(FileSystem fileSystem, Collection<SEFile> files, BatchRenameProcessor processor) {
        this.files = files;
        this.fileSystem = fileSystem;
        this.processor = processor;

        mSummary.icon = new Summary.Icon(R.attr.ic_action_cut, R.drawable.ic_content_cut_white);
        mSummary.sourceLocation = getLocation(this.files);
        // Files keep their parent folder, so the target location is the same as the source.
        mSummary.targetLocation = mSummary.sourceLocation;
        mSummary.title = ResUtils.getString(R.string.batch_rename);
        mSummary.isLocal = (fileSystem.getLocationType() == SEFile.LocationType.LOCAL);
        // Progress counts files rather than bytes: each successful rename adds one.
        mSummary.byteProgress = false;
    }

    @Override
    public void prepareOperation() throws Exception {
        SEApp.sendEvent("File Systems", "Usage", "Batch rename");

        // A null or empty collection fails here before any counting is done.
        if (files == null || files.size() == 0) {
            throw SEException.unknownError(null);
        }

        FileGroupInfo filesInfo = countFiles(fileSystem, files, true);
        if (filesInfo.dirCount == 0) {
            mSummary.description = ResUtils.formatStringAndQuantity(R.string.renaming_x, R.plurals.files_count,
                    filesInfo.fileCount);
        } else {
            mSummary.description = ResUtils.getFoldersAndFilesString(R.string.renaming_x, filesInfo.dirCount,
                    filesInfo.fileCount);
        }

        filesInfo.countsValid = false;
        // Progress becomes determinate only after the counting above has run.
        mSummary.indeterminate = false;
    }

    @Override
    public void doOperation() throws Exception {
        for (SEFile file : files) {
            rename(file);
        }

        FileGroupInfo filesInfo = getFilesInfo();
        // The folders-and-files wording is used only when at least one folder was counted;
        // otherwise only the file count is shown.
        if (filesInfo.dirCount == 0) {
            mSummary.resultMessage = ResUtils.formatQuantityAwareString(R.plurals.x_renamed, R.plurals.files_count,
                    filesInfo.fileCount);
        } else {
            mSummary.resultMessage = ResUtils.getFoldersAndFilesQuantityString(R.plurals.x_renamed, 
                    filesInfo.dirCount, filesInfo.fileCount);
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
        return fileSystem;
    }

    private void rename(SEFile file) throws InterruptedException, SEException {
        // Throwing here ends the loop in doOperation, so a stop takes effect between files.
        if (isInterrupted()) {
            throw new InterruptedException();
        }

        currentStatus(file);
        checkForPause();

        String newName = processor.process(file);
        // The new name is joined to the old parent path, and the parent id is copied so the
        // destination points to the same folder.
        String newPath = Utils.appendPathSegment(file.getParentPath(), newName);
        SEFile dest = SEFile.fromPath(newPath, file.getType(), fileSystem.getLocationType())
                .setParentId(file.getParentId());
        dest = fileSystem.getFileInstance(newPath, dest);

        try {
            // When the rename returns false, appendUniqueSuffix derives a new destination from the
            // previous one and the rename is retried once; a second failure is an error, as the
            // name was free.
            if (!doActualRename(file, dest)) {
                // dest is reassigned before the second try, so the error message names the
                // suffixed destination.
                if (!doActualRename(file, dest = appendUniqueSuffix(fileSystem, dest))) {
                    throw Exceptions.renameError(dest.getName(), null);
                }
            }
        } catch (SEException ex) {
            // When the operation can recover, this file's failure is swallowed and the next file
            // is processed with no progress counted for it.
            if (!canRecoverFromException()) {
                throw ex;
            }
        }
    }

    private boolean doActualRename(SEFile source, SEFile dest) throws SEException, InterruptedException {
        boolean done = fileSystem.rename(source, dest);

        // Only a successful rename moves the progress, so files that failed or were skipped never
        // add to it.
        if (done) {
            onProgressUpdateDelta(1);
        }

        return done;
    }

    @Override
    public void onInterrupt() {}
}
