/*
 * Presents media locations as a virtual file system with a single fixed root while the files
 * themselves stay on local storage. Read, write, delete, move and rename turn virtual files into
 * local files with castFile, delegate to LocalFileSystem, and then call onFileAdded or
 * onFileDeleted so a subclass can keep its index in step. Creating files or directories and
 * copying are refused, and directories are never deleted or moved. Search returns null and the
 * quota is zero unless a subclass overrides it.
 */
package com.velvatra.superexplorer2.plugins.media;

import android.net.Uri;

import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.util.Utils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Base class to abstract media locations into a <i>virtual</i>
 * filesystem.
 *
 */
public abstract class MediaFileSystem extends LocalFileSystem {

    /**
     * The single root, with id and path "/", returned by openFileSystemImpl and getRoots.
     */
    protected SEFile mRoot;

    /**
     * Whether the path has a valid form defined by the abstracted file
     * system.
     * @param path Path to check
     * @return true if is valid, false otherwise
     */
    public static boolean isValidPath(String path) {
        // For example "/a" is valid, while "/" and "a/b" are not.
        return !Utils.isStringEmpty(path) && path.length() > 1 && path.charAt(0) == '/';
    }

    public MediaFileSystem(FileSystemDescriptor descriptor, String rootName) {
        super(descriptor);

        // Build root node
        mRoot = new SEFile();
        // The root id "/" is what bucket directories use as their parent id.
        mRoot.setId("/")
                .setPath("/")
                .setName(rootName)
                .setLocationType(SEFile.LocationType.VIRTUAL)
                .setType(SEFile.Type.DIRECTORY);
    }

    /**
     * @see {@link FileSystem#getName()}
     */
    public String getName() {
        return mRoot.getName();
    }

    /**
     * Get {@link Uri} that represents the base location to abstract.
     * @return A {@link Uri}, or <code>null</code> if not applicable.
     */
    public abstract Uri getBaseUri();

    /**
     * Rebuild the contents of this file system.
     */
    public abstract void reload();


    @Override
    public SEFile openFileSystemImpl(OpenCallback listener) throws SEException {

        // Subclasses call this to get the root and then build their own index.
        return mRoot;
    }

    @Override
    public List<SEFile> getRoots() {
        // A fixed-size one-element list.
        return Arrays.asList(mRoot);
    }

    @Override
    protected boolean writeImpl(SEInputStream in, SEFile file, boolean overwrite)
            throws SEException {

        // The local write gets the cast file, while the hook gets the virtual file and runs only
        // when the write returns true.
        boolean created = super.writeImpl(in, castFile(file), overwrite);

        if (created) {
            onFileAdded(file);
        }

        return created;
    }

    @Override
    public InputStream readImpl(SEFile file, long offset) throws SEException {

        // Reads go to the real local file behind the virtual one.
        return super.readImpl(castFile(file), offset);
    }

    @Override
    protected boolean mkdirImpl(SEFile dir) throws SEException {
        // Not allowed
        throw SEException.notAllowed();
    }

    @Override
    protected boolean mkfileImpl(SEFile dir) throws SEException {
        // Not allowed
        throw SEException.notAllowed();
    }

    @Override
    protected void deleteImpl(SEFile file) throws SEException {
        // The subclass decides first; a refusal throws before anything on disk is touched.
        if (!canDelete(file)) {
            throw SEException.notAllowed();
        }

        // Directories are not deleted
        if (!file.isDirectory()) {
            // Delete file
            super.deleteImpl(castFile(file));
            // Runs only after the local delete returns; if it throws, the hook is skipped and the
            // index keeps the file, while a directory passes through with no change.
            onFileDeleted(file);
        }
    }

    @Override
    protected boolean moveImpl(SEFile sourceFile, SEFile targetFile,
                               boolean canContainPath) throws SEException {

        // Rejects moves with a directory on either side, so buckets cannot be moved.
        if (sourceFile.isDirectory() || targetFile.isDirectory()) {
            // This filesystem shouldn't move folders
            throw SEException.notAllowed();
        }

        LocalFile localSource = castFile(sourceFile);
        LocalFile localTarget = castFile(targetFile);

        boolean success = super.moveImpl(localSource, localTarget,
                canContainPath);

        if (success) {
            // Copy (replace) file attributes into target file
            String id = localTarget.getIdentity();
            // The target takes the source's attributes but keeps the local target's id, so it
            // identifies its new location; the source entry is removed before the target is added.
            targetFile.copyAttributesFrom(sourceFile).setId(id);
            onFileDeleted(sourceFile);
            onFileAdded(targetFile);
        }

        return success;
    }

    @Override
    protected boolean renameImpl(SEFile file, SEFile newName) throws SEException {

        LocalFile localFile = castFile(file);
        LocalFile localNewName = castFile(newName);

        boolean success = super.renameImpl(localFile, localNewName);

        if (success) {
            // Copy (replace) file attributes into target file
            String id = localNewName.getIdentity();
            // The same attribute copy as in moveImpl, but here the new entry is added before the
            // old one is removed.
            newName.copyAttributesFrom(file).setId(id);
            onFileAdded(newName);
            onFileDeleted(file);
        }

        return success;
    }

    @Override
    public List<FileMetadata> extractMetadata(SEFile file) {

        if (file instanceof VirtualFile) {
            // Metadata is read from the real file; any file that is not a VirtualFile, including
            // the root, gets null.
            return super.extractMetadata(((VirtualFile)file).getRealFile());
        }
        return null;
    }

    @Override
    public ResultsChunk search(Criteria criteria, ResultsChunk chunk) throws SEException {
        // Search is not offered and returns null rather than an empty chunk.
        return null;
    }

    @Override
    public Quota getQuotaImpl(String path) throws SEException {
        // Zero quota by default; BucketFileSystem overrides it with the sum of the local storages.
        return new Quota(0, 0);
    }

    @Override
    public SEFile.LocationType getLocationType() {
        return SEFile.LocationType.VIRTUAL;
    }

    @Override
    public boolean canCopy(FileSystem fileSystem, SEFile source, SEFile target) {
        // Not allowed
        return false;
    }

    @Override
    public boolean canMove(FileSystem fileSystem, SEFile source, SEFile target) {
        // Both sides are unwrapped to their real files so that the local file system judges the
        // move on real locations.
        SEFile sourceLocal = (source instanceof VirtualFile) ?
                ((VirtualFile)source).getRealFile() : source;
        SEFile targetLocal;
        if (target instanceof  VirtualFile) {
            targetLocal = ((VirtualFile)target).getRealFile();
        } else {
            targetLocal = target;
        }
        return super.canMove(fileSystem, sourceLocal, targetLocal);
    }

    /**
     * Called after a successful write, move or rename with the virtual file that now exists.
     */
    protected abstract void onFileAdded(SEFile file);

    /**
     * Called after a successful delete, move or rename with the virtual file that is gone.
     */
    protected abstract void onFileDeleted(SEFile file);

    /**
     * Checked by deleteImpl before any file is removed.
     */
    protected abstract boolean canDelete(SEFile file);
}
