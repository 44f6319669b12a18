/*
 * Caches directory listings by path on top of FileMap and keeps the directory SEFile objects in a
 * second map, which find checks first. Listings are invalidated only while caching is enabled.
 * Disabling empties them but keeps the root entry. Directories that FileMap creates are obtained
 * from the owning FileSystem.
 */
package com.velvatra.superexplorer2.filesystem;

import com.velvatra.superexplorer2.common.exceptions.SEException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FileCache extends FileMap {
    /**
     * Maps each directory path to its SEFile. put fills it, and remove and invalidateCache clear
     * it.
     */
    protected ConcurrentHashMap<String, SEFile> mDirectoryMap;
    private boolean mCacheEnabled;
    private FileSystem mFileSystem;

    public FileCache(FileSystem fileSystem) {
        mDirectoryMap = new ConcurrentHashMap<>();
        mFileSystem = fileSystem;
    }

    public boolean isEnabled() {
        return mCacheEnabled;
    }

    public void setEnabled(boolean state) {
        if(state) {
            if(mMap == null) {
                mMap = new ConcurrentHashMap<>();
            }
        } else {
            mMap.clear();
            // the root list stays, as FileMap starts with it, so add finds it once enabled again
            mMap.put("/", new ArrayList<SEFile>());
        }
        mCacheEnabled = state;
    }

    public void invalidate(String path) {
        // Does nothing while disabled.
        if(mCacheEnabled) {
            mMap.remove(path);
        }
        
    }

    public void invalidate(SEFile file) {
        if(mCacheEnabled) {
            mMap.remove(file.getPath());
        }
    }

    protected void invalidateCache() {
        mMap.clear();
        mMap.put("/", new ArrayList<SEFile>());
        mDirectoryMap.clear();
    }

    public void put(SEFile directory, List<SEFile> array) {
        // Stores a copy, so later changes to the caller's list do not alter the cache.
        mMap.put(directory.getPath(), new ArrayList<>(array));
        mDirectoryMap.put(directory.getPath(), directory);
    }

    @Override
    public SEFile find(String path) {
        SEFile file = mDirectoryMap.get(path);
        // Falls back to FileMap's lookup for paths never passed to put.
        return file != null ? file : super.find(path);
    }
    
    @Override
    public void remove(SEFile file) {
        super.remove(file);
        // Drops the entry from both maps, so find cannot return a removed directory.
        mDirectoryMap.remove(file.getPath());
    }

    @Override
    protected SEFile onCreateDirectory(String path) throws SEException {
        SEFile file = SEFile.fromPath(path).setType(SEFile.Type.DIRECTORY);
        // Lets the file system turn a bare path, marked as a directory, into its own SEFile
        // instance.
        return mFileSystem.getFileInstance(path, file);
    }
}
