/*
 * Root-backed file system built on InternalFileSystem. Listing, creating, copying, moving,
 * renaming and deleting run through RootUtils shell helpers. After most changes, the affected
 * SEFile is refreshed by copying from a new RootFile built for the same path. Reads and writes use
 * the parent's plain file access when the app can already read or write the file. Otherwise they
 * go through RootFileInputStream, RootFileOutputStream or dd. Disk quota comes from StatFs, and
 * search and thumbnail reads return null.
 */
package com.velvatra.superexplorer2.filesystem.local.root;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SUDeniedException;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.local.InternalFileSystem;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.filesystem.storage.StorageDevice;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RootFileSystem extends InternalFileSystem {

    /**
     * Needs a local RootFile whose storage device is of type ROOT; for a directory link, the
     * device is taken from the link target. An explicit busybox-unavailable answer returns false.
     * If that check throws, the error is only logged and the storage check still decides.
     */
    public static boolean isRootFile(SEFile file) {
        if (file != null &&
                file.getLocationType() == LocationType.LOCAL &&
                file instanceof RootFile) {
            try {
                if (!Console.getInstance().busyboxAvailable()) {
                    return false;
                }
            } catch (SEException e){
                SELog.e(e);
            }


            return StorageManager.getInstance()
                    .getStorageDeviceForPath(file.isDirectoryLink() ?
                            file.getLinkedPath() : file.getPath()).getType()
                    == StorageDevice.Type.ROOT;
        }

        return false;
    }

    @Override
    public List<SEFile> listImpl(SEFile root, FileFilter filter) throws SEException {
        return listRoot(root, filter);
    }

    /**
     * When the root folder is not readable, this tries to get superuser. A denial is only logged,
     * and the listing is attempted anyway.
     */
    public static List<SEFile> listRoot(SEFile root, FileFilter filter) throws SEException {
        List<SEFile> projectFolders = new ArrayList<SEFile>();

        String rootPath = root.getPath();

        if (!root.canRead()) {
            try {
                Console.getInstance().su();
            } catch (SUDeniedException e) {
                SELog.i(e);
            }
        }

        String[] dirs = RootUtils.getDirListing(rootPath);

        // A null listing gives an empty list rather than null.
        if(dirs != null) {
            for (String dir : dirs) {
                // Entries that RootUtils.isValid rejects are skipped before the filter runs. With
                // a null filter, every valid entry is kept.
                if (RootUtils.isValid(dir)) {
                    LSEntry f = new LSEntry(rootPath, dir);
                    SEFile file = new RootFile(f);
                    if (filter != null) {
                        if (filter.accept(file)) {
                            projectFolders.add(file);
                        }
                    } else {
                        projectFolders.add(file);
                    }
                }
            }
        }

        return projectFolders;
    }

    @Override
    protected StorageDevice.Type getStorageType() {
        return StorageDevice.Type.ROOT;
    }

    @Override
    public boolean mkdirImpl(SEFile dir) throws SEException {
        // Returns false without touching the disk when the directory already exists.
        if (dir.exists()) {
            return false;
        }

        RootUtils.mkdir(dir.getPath());
        // The new RootFile is built after mkdir, so the refreshed attributes come from the created
        // directory.
        dir.setType(Type.DIRECTORY);
        dir.copyFrom(new RootFile(dir.getPath()));

        return true;
    }

    @Override
    public boolean mkfileImpl(SEFile file) throws SEException {
        if (file.exists()) {
            return false;
        }

        RootUtils.mkfile(file.getPath());
        file.copyFrom(new RootFile(file.getPath()));

        return true;
    }

    @Override
    public boolean copyImpl(SEFile src, SEFile dst, boolean overwriteIfExists) throws SEException {
        // Copies are always recursive here.
        return copy(src, dst, overwriteIfExists, true);
    }

    private boolean copy(SEFile src, SEFile dst, boolean overwriteIfExists, boolean recursive) throws SEException {
        // Returns false, copying nothing, when dst exists and overwriting is not allowed.
        if (!overwriteIfExists && dst.exists()) {
            return false;
        }

        RootUtils.copy(src, dst, recursive);
        dst.copyFrom(new RootFile(dst.getPath()));

        return true;
    }

    @Override
    public boolean moveImpl(SEFile src, SEFile dst, boolean overwriteIfExists) throws SEException {
        if (!overwriteIfExists && dst.exists()) {
            return false;
        }

        RootUtils.move(src.getPath(), dst.getPath());
        dst.copyFrom(new RootFile(dst.getPath()));

        return true;
    }

    @Override
    public void renameFile(SEFile src, SEFile newFile, boolean overwriteIfExists) throws SEException {
        // Unlike moveImpl, this runs no existence check. Attributes are copied from src rather
        // than re-read from the renamed path.
        RootUtils.rename(src.getPath(), newFile.getPath());

        newFile.copyAttributesFrom(src);
    }

    @Override
    public void deleteImpl(SEFile fileToDelete) throws SEException {
        RootUtils.deleteFile(fileToDelete.getPath());
    }

    @Override
    public boolean isFeatureSupported(int requestedFeature) {
        // Every requested feature is reported as supported.
        return true;
    }

    @Override
    public void onIterrupt() {

    }

    @Override
    public SEFile openFileSystemImpl(OpenCallback callback) throws SEException {
        return new RootFile("/");
    }

    @Override
    public void closeImpl() {

    }

    @Override
    public InputStream readImpl(SEFile src, long startPos) throws SEException {
        try {
            // Unreadable files are streamed through RootFileInputStream, which is not given
            // startPos. Readable files use the parent's reader with the offset.
            if (!src.canRead()) {
                return new RootFileInputStream(src);
            }

            return super.readImpl(src, startPos);
        } catch (IOException | CommandFailedException e) {
            throw SEException.wrap(e);
        }
    }

    @Override
    public InputStream readThumbnail(SEFile file) throws SEException {
        return null;
    }

    @Override
    public boolean writeImpl(SEInputStream is, SEFile file, boolean overwrite) throws SEException {
        // Fast path: a writable target under the app's cache directory is written directly by the
        // parent.
        if (file.canWrite() && file.getPath().startsWith(SEApp.get().getCacheDir().getAbsolutePath())) {
            return super.writeImpl(is, file, overwrite);
        }

        try {
            // When Utils.isM() holds and the console reports enforcing mode, the data is copied
            // from a file path with dd instead of through a pipe.
            boolean needsCopy = Utils.isM() && Console.getInstance().isEnforcing();
            if (needsCopy) {
                SEFile sourceFile = is.getFile();

                try {
                    // dd needs a local path to read from. A non-local source is first downloaded
                    // to a temporary file. A local source at the same path as the target is first
                    // copied to the internal cache, so dd never reads and writes the same file.
                    if (!(sourceFile instanceof LocalFile)) {
                        sourceFile = TempManager.getInstance().downloadSync(is);
                    } else if (sourceFile.getPath().equals(file.getPath())) {
                        sourceFile = TempManager.getInstance().copyToInternalCache(is);
                    }

                    RootUtils.dd(sourceFile.getPath(), file.getPath());
                } finally {
                    is.close();

                    if (sourceFile.isTemporary()) {
                        TempManager.getInstance().delete(sourceFile);
                    } else if (is.getCallback() != null) {
                        long size = is.length();
                        is.getCallback().onRead((int) size, size);
                    }
                }

                return true;
            }

            // Otherwise the data goes through the FIFO. Closing this stream waits for dd to
            // finish, so the refresh below sees the written file.
            OutputStream os = new RootFileOutputStream(file);
            copyStreamAndClose(is, os);
            file.copyFrom(new RootFile(file.getPath()));

            return true;
        } catch (IOException | CommandFailedException e) {
            throw SEException.wrap(e);
        }
    }

    @Override
    public OutputStream getOutputStream(SEFile file) throws SEException {
        try {
            return new RootFileOutputStream(file);
        } catch (IOException | CommandFailedException e) {
            throw SEException.wrap(e);
        }
    }

    @Override
    public SEFile getFileInstanceImpl(String path, SEFile parent) throws SEException {
        return new RootFile(path);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public Quota getQuotaImpl(String path) throws SEException {
        // Before JELLY_BEAN_MR2, only the int StatFs getters exist. Sizes are block counts times
        // block size: for example, 1000 total blocks of 4096 bytes give 4,096,000; with 250
        // available blocks, used is 4,096,000 − 1,024,000 = 3,072,000.
        StatFs stat = new StatFs(path);

        long blockSize;
        long availableBlocks;
        long totalBlocks;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            totalBlocks = stat.getBlockCount();
        } else {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
            totalBlocks = stat.getBlockCountLong();
        }

        long total = totalBlocks * blockSize;
        long available = availableBlocks * blockSize;
        long used = total - available;

        return new Quota(total, used);
    }

    @Override
    public boolean isStreamSkippingSupported() {
        // Callers cannot skip within streams from this file system.
        return false;
    }

    @Override
    public ResultsChunk search(Criteria criteria, ResultsChunk parentResults) throws SEException {
        return null;
    }

    @Override
    public List<FileMetadata> extractMetadata(SEFile file) {
        // Metadata is extracted only for files the app can read directly; otherwise this returns
        // null.
        if (file.canRead()) {
            return super.extractMetadata(file);
        }

        return null;
    }
}
