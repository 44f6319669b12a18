/*
 * Wraps a java.io.File as an SEFile for the local file system, filling the shared SEFile fields
 * from disk once at construction and tagging it with the storage device that holds it. The id and
 * path are the absolute path, and the linked path is the canonical one, falling back to the path
 * when resolution fails. Parceling writes only the absolute path, and unparceling rebuilds through
 * the path constructor, which looks the storage up again.
 */
package com.velvatra.superexplorer2.filesystem.local;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.IOException;

public class LocalFile extends SEFile {
    public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
        @Override
        public LocalFile createFromParcel(Parcel source) {
            return new LocalFile(source);
        }

        @Override
        public LocalFile[] newArray(int size) {
            return new LocalFile[size];
        }
    };

    private File mFile;
    private LocalStorage mStorage;

    private LocalFile(Parcel source) {
        this(source.readString());
    }

    public LocalFile(File file) {
        // Finds the owning storage device for the path through the StorageManager singleton.
        this(file, StorageManager.getInstance().getStorageDeviceForPath(file.getPath()));
    }

    public LocalFile(File file, LocalStorage storage) {
        mFile = file;
        mStorage = storage;

        mId = file.getAbsolutePath();
        mParentId = file.getParent();
        mPath = mId;

        mName = file.getName();
        // Directories report size 0 rather than File.length().
        mSize = file.isDirectory() ? 0 : file.length();
        mLastModified = file.lastModified();
        mType = resolveFileType(file);
        mLocationType = LocationType.LOCAL;

        try {
            mLinkedPath = file.getCanonicalPath();
        } catch (IOException e) {
            mLinkedPath = mPath;
            SELog.i(e);
        }
    }

    public LocalFile(String path) {
        this(new File(path));
    }

    public LocalFile(String path, LocalStorage storage) {
        this(new File(path), storage);
    }

    @Override
    public SEFile copyFrom(SEFile other) {
        SEFile result = super.copyFrom(other);
        // super.copyFrom may change the path, so the File is rebuilt from it to keep both in step.
        mFile = new File(getPath());
        return result;
    }

    /**
     * Re-reads size and modified time only; name, type and linked path keep their construction
     * values.
     */
    public void refresh() {
        mFile = new File(getPath());
        mSize = mFile.isDirectory() ? 0 : mFile.length();
        mLastModified = mFile.lastModified();
    }

    @Override
    public Uri uri() {
        // From Nougat on, a content URI comes from the FileProvider; earlier versions get a plain
        // file URI.
        return Utils.isNougat() ? FileProvider.getUri(
                LocalStorage.LOCAL_DESCRIPTOR, this) : Uri.fromFile(mFile);
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public boolean canRead() {
        return mFile.canRead();
    }

    @Override
    public boolean canWrite() {
        // A file not yet created counts as writable when its parent directory is.
        return mFile.exists() ? mFile.canWrite() : mFile.getParentFile().canWrite();
    }

    @Override
    public boolean isStorageRoot() {
        return mPath.equals(mStorage.getPath());
    }

    public File getFile() {
        return mFile;
    }

    public LocalStorage getStorage() {
        return mStorage;
    }

    public LocalFile setStorage(LocalStorage storage) {
        mStorage = storage;
        return this;
    }

    /**
     * isDirectory follows links, so a symlink is typed by what its target is.
     */
    private static Type resolveFileType(File file) {
        Type type;

        if (isSymlink(file)) {
            if (file.isDirectory()) {
                type = Type.DIRECTORY_LINK;
            } else {
                type = Type.FILE_LINK;
            }
        } else if (file.isDirectory()) {
            type = Type.DIRECTORY;
        } else {
            type = Type.FILE;
        }

        return type;
    }

    private static boolean isSymlink(File file) {
        boolean res = false;
        try {
            // Resolve the parent so only the last path element can differ
            if (file.getParent() != null) {
                File parent = file.getParentFile();
                File canon = parent.getCanonicalFile();
                file = new File(canon, file.getName());
            }
            // Example: /a/b/link pointing to /a/b/real has parent /a/b, canonical path /a/b/real,
            // which differs, so it is a link. An IOException leaves the result false.
            res = !file.getCanonicalPath().equals(file.getAbsolutePath());
        } catch (IOException e) {}
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads this path back and re-derives every other field from disk.
        dest.writeString(mFile.getAbsolutePath());
    }
}
