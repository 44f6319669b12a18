package com.velvatra.superexplorer2.filesystem;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.util.Utils;

/**
 * Entry of a virtual (media) tree that stands for a real local file. The virtual path is the
 * virtual parent plus the real file's name; size, time and type come from the real file.
 */
public class VirtualFile extends SEFile {

    public static final Parcelable.Creator<VirtualFile> CREATOR = new Parcelable.Creator<VirtualFile>() {
        @Override
        public VirtualFile createFromParcel(Parcel source) {
            return new VirtualFile(source);
        }

        @Override
        public VirtualFile[] newArray(int size) {
            return new VirtualFile[size];
        }
    };

    private LocalFile mRealFile;

    public VirtualFile(String virtualParentPath, String realPath) {
        mRealFile = new LocalFile(realPath);

        setParentAndName(virtualParentPath, Utils.getNameFromPath(realPath));
        // The real path identifies the file until the owner sets another id.
        mId = mRealFile.getPath();
        mParentId = virtualParentPath;
        mSize = mRealFile.getSize();
        mLastModified = mRealFile.getTimestamp();
        mType = mRealFile.getType();
        mLocationType = LocationType.VIRTUAL;
    }

    private VirtualFile(Parcel source) {
        readFromParcel(source);
        mRealFile = new LocalFile(source.readString());
    }

    public LocalFile getRealFile() {
        return mRealFile;
    }

    @Override
    public boolean exists() {
        return mRealFile.exists();
    }

    @Override
    public boolean canRead() {
        return mRealFile.canRead();
    }

    @Override
    public boolean canWrite() {
        return mRealFile.canWrite();
    }

    @Override
    public Uri uri() {
        return mRealFile.uri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mRealFile.getPath());
    }
}
