/*
 * Runs a plain copy of the selected items and only sets the progress and result texts to
 * decryption wording. Each text uses a files-only phrasing when no folders are involved and a
 * folders-and-files phrasing otherwise.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.operations.FileGroupInfo;
import com.velvatra.superexplorer2.operations.impl.CopyOperation;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.Collection;

/**
 * Decrypt operation itself.
 *
 * Works like {@link CopyOperation}, with its own progress and result texts.
 */
public class DecryptOperation extends CopyOperation {

    public DecryptOperation(FileSystem sourceFileSystem, Collection<SEFile> files,
                            FileSystem targetFileSystem, SEFile targetDirectory) {
        super(sourceFileSystem, files, targetFileSystem, targetDirectory);
    }

    @Override
    protected void prepareOperation() throws Exception {
        super.prepareOperation();

        FileGroupInfo info = getFilesInfo();
        // With no folders, for example 3 files, only the file count is formatted; with 1 folder
        // and 3 files, both counts go into the text.
        if(info.dirCount == 0) {
            mSummary.progressText = ResUtils.formatStringAndQuantity(R.string.decrypting_x,
                    R.plurals.files_count, info.fileCount);
        }
        else {
            mSummary.progressText = ResUtils.getFoldersAndFilesString(R.string.decrypting_x,
                    info.dirCount, info.fileCount);
        }
    }

    @Override
    protected void doOperation() throws Exception {
        // The result text is set only after the copy returns normally; an exception from the
        // parent leaves it unset.
        super.doOperation();

        FileGroupInfo info = getFilesInfo();
        if(info.dirCount == 0) {
            mSummary.resultText = ResUtils.formatQuantityAwareString(
                    R.plurals.x_decrypted, R.plurals.files_count, info.fileCount);
        }
        else {
            mSummary.resultText = ResUtils.getFoldersAndFilesQuantityString(
                    R.plurals.x_decrypted, info.dirCount, info.fileCount);
        }
    }
}
