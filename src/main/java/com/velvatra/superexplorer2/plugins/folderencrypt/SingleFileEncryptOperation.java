/*
 * Encrypts one file into a sibling container whose name is the file's transfer name plus ".sec".
 * prepareContainer builds that path in the file's parent directory and stores the crypto data
 * under the container's FileProvider URI when there is any. It then opens the container as a
 * SingleCryptFile with a callback that answers every password request with the configured
 * password. The opened file system becomes the target directory, and the SingleCryptFile is
 * returned as the container.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;
import com.velvatra.superexplorer2.common.security.PasswordStorage;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.Utils;

import java.util.Collection;

public class SingleFileEncryptOperation extends EncryptOperation {


    public SingleFileEncryptOperation(FileSystem sourceFileSystem, Collection<SEFile> files, CryptProperties cryptProperties) {
        super(sourceFileSystem, files, cryptProperties);
    }

    @Override
    protected FileSystem prepareContainer() throws SEException {
        SEFile file = mFiles.iterator().next();
        // The container path is the source's parent path joined by Utils.appendPathSegment with
        // the ".sec" name from getFileTransferName, e.g. photo.jpg gives photo.jpg.sec in the same
        // folder.
        String containerPath = Utils.appendPathSegment(file.getParentPath(), getFileTransferName(file));
        mSourceFileSystem.getFileInstance(containerPath, SEFile.fromPath(containerPath).setType(SEFile.Type.FILE).setLocationType(mSourceFileSystem.getLocationType()));

        // The URI is built from the source file system's descriptor id and the container path; it
        // is the key under which the crypto data is saved.
        String cryptUri = FileProvider.getUri(mSourceFileSystem.getDescriptor().getId(), containerPath).toString();
        // When cryptoData is null, nothing is written to PasswordStorage.
        if (mProperties.cryptoData != null) {
            PasswordStorage.getInstance().savePassword(cryptUri, mProperties.cryptoData);
        }

        mTargetDirectory = mSourceFileSystem.getParent(file);
        SingleCryptFile cf = new SingleCryptFile(mSourceFileSystem, null, new FileSystemDescriptor().setPath(containerPath));

        // Both methods return mProperties.password, so opening the container never waits for user
        // input.
        OpenCallback callback = new OpenCallback() {
            @Override
            protected void promptPassword(String fileName, boolean lastTried, SynchronousBrace<Password> brace) {
                brace.sendSuccess(new Password(mProperties.password));
            }

            @Override
            public String getStoredPassword(String fileName, String formatId) throws SEInterruptedException {
                return mProperties.password;
            }
        };
        // The opened file system replaces the parent directory assigned above as the target, so
        // the copied file ends up inside the container.
        mTargetDirectory = cf.openFileSystem(callback);
        return cf;
    }

    @Override
    protected String getFileTransferName(SEFile file) {
        // Appends ".sec" to the full transfer name without removing its existing extension.
        String name = file.getTransferName() + ".sec";
        return name;
    }
}
