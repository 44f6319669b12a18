/*
 * Presents one encrypted container file from a wrapped file system as a crypt file system whose
 * only entry is the decrypted payload. Opening resolves the container, builds that single entry
 * and a root, then unlocks with a stored password. Listing, reading and writing all route back to
 * the container file on the wrapped file system.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import android.content.Intent;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SingleCryptFile extends CryptFileSystem
{
    private SEFile mEncryptedFile;

    public SingleCryptFile(FileSystem cont, SEFile containerRoot, FileSystemDescriptor desc)
    {
        super(cont, desc);
        mContainerRoot = containerRoot;
        mKeyFile = containerRoot;
    }

    @Override
    protected SEFile openFileSystemImpl(OpenCallback callback) throws SEException
    {
        String path = getDescriptor().getPath();
        mContainerPath = path;

        // The constructor may be given a null container, so it is resolved here from the
        // descriptor path as a plain file.
        if(mContainerRoot == null)
            mContainerRoot = mContainer.getFileInstance(path, SEFile.fromPath(path).setType(SEFile.Type.FILE).setLocationType(mContainer.getLocationType()));

        mEncryptedFile = new SEFile(mContainerRoot).setType(SEFile.Type.FILE).setLocationType(mContainer.getLocationType());
        // the encrypted container carries a 36-byte header in front of the payload
        mEncryptedFile.setSize(mContainerRoot.getSize() - 36L);
        // The plaintext entry takes the container's path with its extension cut.
        mEncryptedFile.setPathAndName(Utils.cutExtension(mEncryptedFile.getPath()));

        mRoot = SEFile.root(mContainer.getLocationType())
                .setDisplayName(Utils.cutExtension(mContainerRoot.getName()))
                .setTimestamp(mContainerRoot.getTimestamp())
                .setId(mContainerRoot.getIdentity());

        String reason = ResUtils.getString(R.string.use_fingerprint_to_open_file);
        // The password is looked up by the container's content URI on the wrapped file system,
        // with a fingerprint prompt reason. Unlocking here sets up the keys that decrypt and write
        // rely on.
        String passString = callback.getStoredPassword(FileProvider.getUri(mContainer.getDescriptor().getId(), path).toString(), reason);
        unlock(passString);

        return mRoot;
    }

    /**
     * Returns the container file on the wrapped file system, not the plaintext entry.
     */
    public SEFile getEncryptedFile()
    {
        return mContainerRoot;
    }

    @Override
    protected List<SEFile> listImpl(SEFile parent, FileFilter filter) throws SEException
    {
        // Parent and filter are ignored, so every listing holds only the plaintext entry.
        List<SEFile> files = new ArrayList<>();
        files.add(mEncryptedFile);
        return files;
    }

    @Override
    public InputStream readImpl(SEFile file, long from) throws SEException
    {
        // The requested file is ignored, and the container is always decrypted from offset from.
        return decrypt(mContainerRoot, null, from);
    }

    @Override
    protected boolean writeImpl(SEInputStream in, SEFile container, boolean overwrite) throws SEException
    {
        // A stream that is already a CryptInputStream is passed on unchanged, while any other is
        // wrapped with a copy of the cipher provider. Either way the result is written over the
        // container, whatever target was passed.
        SEInputStream is = in instanceof CryptInputStream ?
                in :
                new CryptInputStream(in.getFile(), in, 1, mCipherProvider.copy());

        return mContainer.write(is, mContainerRoot, overwrite);
    }

    @Override
    protected SEFile getFileInstanceImpl(String path, SEFile knownParent) throws SEException
    {
        // Both the container path and the plaintext entry path resolve to the container, and any
        // other path goes to the wrapped file system.
        if(path.equals(mContainerRoot.getPath()) || path.equals(mEncryptedFile.getPath()))
            return mContainerRoot;
        else
            return mContainer.getFileInstance(path, knownParent);
    }

    @Override
    protected void onNewKeyCreated(CipherProvider provider) throws SEException
    {

    }

    @Override
    public boolean canCopy(FileSystem source, SEFile sourceFile, SEFile targetParent)
    {
        // Copying into this file system is always refused.
        return false;
    }

    @Override
    public Intent getOpenIntent(SEFile file)
    {
        // Whatever file is passed, the open intent is built for the plaintext entry.
        return super.getOpenIntent(mEncryptedFile);
    }
}
