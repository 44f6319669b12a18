/*
 * Immutable record of one change in a FileSystem: the kind of change, plus the file before and
 * after it. Either file may be null, and toString prints a missing file as null.
 */
package com.velvatra.superexplorer2.filesystem;

public class FileSystemEvent {

    public enum Type {
        CREATED,
        MODIFIED,
        DELETED,
        MOVED,
        REOPEN
    }

    private FileSystem mFileSystem;
    private SEFile mOldFile;
    private SEFile mNewFile;
    private Type mType;

    public FileSystemEvent(FileSystem fileSystem, SEFile oldFile, SEFile newFile, Type type) {
        mFileSystem = fileSystem;
        mOldFile = oldFile;
        mNewFile = newFile;
        mType = type;
    }

    public FileSystem getFileSystem() {
        return mFileSystem;
    }

    public SEFile getOldFile() {
        return mOldFile;
    }

    public SEFile getNewFile() {
        return mNewFile;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public String toString() {
        String oldFile = mOldFile == null ? "null" : mOldFile.toString();
        String newFile = mNewFile == null ? "null" : mNewFile.toString();
        // Example output: MODIFIED: old: null, new: followed by the new file's text.
        return String.format("%s: old: %s, new: %s", mType, oldFile, newFile);
    }
}
