package com.velvatra.superexplorer2.plugins.folderencrypt;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.Exceptions;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.common.security.PasswordStorage;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.operations.FileGroupInfo;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.operations.impl.CopyOperation;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.util.Collection;

/**
 * Operation for encrypting files into new folder.
 */
public class EncryptOperation extends CopyOperation {

    protected CryptProperties mProperties;

    /**
     * Initial CipherProvider to use. If null, will use password.
     */
    private CipherProvider mCipher;

    public EncryptOperation(FileSystem fileSystem, Collection<SEFile> files, CryptProperties properties) {
        // The target file system and directory given here are replaced in prepareOperation by the
        // opened container.
        super(fileSystem, files, fileSystem, SEFile.fromPath("/"));

        mSummary.icon = new Summary.Icon(R.attr.ic_action_copy, R.drawable.ic_stat_copy);
        // The container is named after the first file's parent and the common name plus ".sec". An
        // empty collection makes next() throw NoSuchElementException.
        String parentPath = mFiles.iterator().next().getParentPath();
        mSummary.targetPath = Utils.appendPathSegment(parentPath, Utils.getCommonName(mFiles) + ".sec");
        mSummary.title = ResUtils.getString(R.string.file_encryption);
        mSummary.sourceIsLocal = mSourceFileSystem.getLocationType() == SEFile.LocationType.LOCAL;
        mProperties = properties;
    }

    @Override
    protected void prepareOperation() throws Exception {
        super.prepareOperation();
        // The container is created only after the base preparation succeeds, and it becomes the
        // copy target.
        mTargetFileSystem = prepareContainer();

        FileGroupInfo info = getFilesInfo();
        if(info.dirCount == 0) {
            mSummary.progressText = ResUtils.formatStringAndQuantity(R.string.encrypting_x,
                    R.plurals.files_count, info.fileCount);
        }
        else {
            mSummary.progressText = ResUtils.getFoldersAndFilesString(R.string.encrypting_x,
                    info.dirCount, info.fileCount);
        }
    }

    /**
     * Create container and open it to build environment for further work.
     *
     * @return Opened {@link CryptFileSystem} ready to operate in stead target.
     * @throws SEException If creating or opening operation failed.
     */
    protected FileSystem prepareContainer() throws SEException {
        // Create new encrypted folder and open new CryptFileSystem on it.
        // The folder is created directly in the source filesystem.
        SEFile container = mSourceFileSystem.getFileInstance(mSummary.targetPath,
                SEFile.fromPath(mSummary.targetPath, SEFile.Type.DIRECTORY, mSourceFileSystem.getLocationType()));
        // If mkdir fails, a unique suffix is appended and creation is retried once; a second
        // failure means the folder cannot be created at all. targetPath always follows the final
        // name.
        if(!mSourceFileSystem.mkdir(container)) {
            container = appendUniqueSuffix(mSourceFileSystem, container);
            mSummary.targetPath = container.getPath();
            if(!mSourceFileSystem.mkdir(container)) {
                throw Exceptions.mkdirError(container.getParentPath(), null);
            }
        }

        // This runs after the naming step, so the fingerprint data is stored under the URI of the
        // folder actually created.
        if(mProperties.cryptoData != null) {
            String uriString = FileProvider.getUri(mSourceFileSystem.getDescriptor(), container).toString();
            PasswordStorage.getInstance().savePassword(uriString, mProperties.cryptoData);
        }

        CryptFileSystem cryptFileSystem = new CryptFileSystem(mSourceFileSystem,  new FileSystemDescriptor()
                .setPath(container.getPath()));
        // Both callbacks answer with the chosen password, so opening the new container never
        // prompts the user.
        mTargetDirectory = cryptFileSystem.openFileSystem(new OpenCallback() {
            @Override
            protected void promptPassword(String displayName, boolean noMatch,
                                                  SynchronousBrace<Password> responseCallback) {
                responseCallback.sendSuccess(new Password(mProperties.password));
            }

            @Override
            public String getStoredPassword(String path, String displayName) throws SEInterruptedException {
                return mProperties.password;
            }
        });

        // One cipher from the opened container is reused for every file; getInput falls back to
        // the password only if it is null.
        mCipher = cryptFileSystem.getCipher();
        return cryptFileSystem;
    }

    @Override
    protected void doOperation() throws Exception {
        SEFile file = mFiles.iterator().next();
        boolean deleteAfter = false;
        // A single selected folder is not nested: its children are copied into the container root.
        // The folder itself is deleted only afterwards, and only when deleteSource is set.
        if(mFiles.size() == 1 && file.isDirectory()) {
            // Encrypting only sub content, delete in end
            mFiles = mSourceFileSystem.list(file);
            deleteAfter = mProperties.deleteSource;
        }

        super.doOperation();
        if(deleteAfter) {
            // Deletion follows the full copy, so the source folder stays if copying throws.
            mSourceFileSystem.delete(file);
        }

        FileGroupInfo info = getFilesInfo();
        if(info.dirCount == 0) {
            mSummary.resultText = ResUtils.formatQuantityAwareString(
                    R.plurals.x_encrypted, R.plurals.files_count, info.fileCount);
        }
        else {
            mSummary.resultText = ResUtils.getFoldersAndFilesQuantityString(
                    R.plurals.x_encrypted, info.dirCount, info.fileCount);
        }
    }

    @Override
    protected SEInputStream getInput(SEFile file) throws SEException {
        SEInputStream sourceInput = SEInputStreamWrapper.create(file, mSourceFileSystem, mInputStreamCallback);
        // Every file is wrapped in encrypt mode, so its output starts with the 36-byte header.
        return mCipher == null ? new CryptInputStream(file, sourceInput,
                CryptInputStream.MODE_ENCRYPT, mProperties.password) :
                new CryptInputStream(file, sourceInput, CryptInputStream.MODE_ENCRYPT, mCipher);

    }

    @Override
    protected void onCopy(SEFile file, SEFile source) throws SEException {
        // With deleteSource set, each source file is deleted once its copy completes.
        if(mProperties.deleteSource) {
            mSourceFileSystem.delete(file);
        }
    }



}
