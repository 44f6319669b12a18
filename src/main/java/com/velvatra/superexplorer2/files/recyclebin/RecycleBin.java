package com.velvatra.superexplorer2.files.recyclebin;

import com.velvatra.superexplorer2.common.exceptions.Exceptions;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.util.SELog;

import java.io.File;
import java.io.IOException;

/**
 * Keeps deleted local files so they can be restored. Each storage has its own bin folder
 * {@link #FOLDER_NAME} at its root, so a file is only renamed, never copied. A file goes to
 * "bin/&lt;deletion time&gt;/&lt;its path relative to the storage root&gt;": the folder name holds the time
 * shared by all files of one delete operation, and the path inside it the original location.
 */
public class RecycleBin {

    public static final String FOLDER_NAME = ".recyclebin";

    private static RecycleBin sInstance;

    public static synchronized RecycleBin getInstance() {
        if (sInstance == null) {
            sInstance = new RecycleBin();
        }
        return sInstance;
    }

    private RecycleBin() {
    }

    /**
     * Moves a file or folder into the bin of its storage. Files already inside a bin are deleted
     * for good.
     */
    public synchronized void put(long deletionTime, SEFile file) throws SEException {
        File source = new File(file.getPath());
        File root = getStorageRoot(file.getPath());
        File bin = new File(root, FOLDER_NAME);

        String binPath = bin.getAbsolutePath();
        String sourcePath = source.getAbsolutePath();
        if (sourcePath.equals(binPath) || sourcePath.startsWith(binPath + "/")) {
            if (!source.delete()) {
                throw Exceptions.deleteError(file.getPath(), null);
            }
            return;
        }

        ensureBin(bin);

        String relative = sourcePath.substring(root.getAbsolutePath().length());
        File target = new File(new File(bin, String.valueOf(deletionTime)), relative);

        // The children of a folder are moved before the folder itself; the folder left empty is
        // already present in the bin.
        if (target.isDirectory() && source.isDirectory()) {
            String[] children = source.list();
            if (children != null && children.length == 0) {
                if (!source.delete()) {
                    throw Exceptions.deleteError(file.getPath(), null);
                }
                return;
            }
        }

        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw Exceptions.deleteError(file.getPath(), null);
        }
        if (!source.renameTo(target)) {
            throw Exceptions.deleteError(file.getPath(), null);
        }
    }

    /**
     * The root of the storage holding the path; the root directory when no storage is known.
     */
    private File getStorageRoot(String path) {
        LocalStorage storage = StorageManager.getInstance().getStorageDeviceForPath(path);
        return new File(storage != null ? storage.getPath() : "/");
    }

    /**
     * Creates the bin folder with a ".nomedia" file, so media apps do not show deleted files.
     */
    private void ensureBin(File bin) {
        if (!bin.isDirectory() && !bin.mkdirs()) {
            SELog.w("Unable to create ", bin.getPath());
            return;
        }
        File noMedia = new File(bin, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                SELog.w(e);
            }
        }
    }
}
