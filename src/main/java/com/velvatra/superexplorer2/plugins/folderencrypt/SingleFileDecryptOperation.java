/*
 * Decrypts files into the folder that holds the first selected file, reading and writing through
 * the same file system. Each source is read through a CryptInputStream keyed by a password that is
 * asked for once and then reused for every later file of the operation.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class SingleFileDecryptOperation extends DecryptOperation {

    private String mPassword;

    /**
     * The target directory passed here is replaced in prepareOperation, so for the base class it
     * only fills the parameter.
     */
    public SingleFileDecryptOperation(FileSystem sourceFileSystem, Collection<SEFile> files, SEFile targetDirectory) {
        super(sourceFileSystem, files, sourceFileSystem, targetDirectory);
    }

    @Override
    protected void prepareOperation() throws Exception {
        // Requires a non-empty collection, and only the first file decides the target folder.
        SEFile file = mFiles.iterator().next();
        mTargetDirectory = mSourceFileSystem.getParent(file);

        // The target must be set first so the base preparation works with the parent folder.
        super.prepareOperation();
    }

    @Override
    protected String getFileTransferName(SEFile file) {
        String name = Utils.cutExtension(file.getTransferName());
        return name;
    }

    @Override
    protected boolean isQuickCopySupported(SEFile sourceFile, SEFile targetFile) {
        // Returns false because the bytes must pass through decryption, and a plain copy would
        // keep them encrypted.
        return false;
    }

    @Override
    protected SEInputStream getInput(SEFile file) throws SEException {
        InputStream raw = mSourceFileSystem.read(file);
        SEInputStream is;
        if (raw instanceof SEInputStream) {
            is = (SEInputStream) raw;
        } else {
            is = SEInputStreamWrapper.create(file, mSourceFileSystem, raw, null);
        }

        // Tracks whether the stream was handed to the returned CryptInputStream; if it was not,
        // the finally block closes the raw stream.
        boolean opened = false;
        try {
            // The password is asked for only once, so every later file reuses the first answer.
            if (mPassword == null) {
                mPassword = requestInput(ResUtils.getString(R.string.please_enter_the_password));
            }

            CryptInputStream result = new CryptInputStream(file, is, 0, mPassword);
            opened = true;
            return result;
        } catch (InterruptedException e) {
            throw new SEInterruptedException();
        } finally {
            if (!opened) {
                try {
                    raw.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
