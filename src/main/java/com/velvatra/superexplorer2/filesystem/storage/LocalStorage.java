/*
 * Describes one local storage location, such as the filesystem root, internal storage, an external
 * card or a USB device, with its path, label, mount state and access flags. All instances share
 * one local filesystem descriptor. The constructors store the fields and then run initStorage,
 * which derives the access flags from the type and probes the disk for external and USB storage.
 * Variants copy a parent's type, state and name under another path and return the parent from
 * getReal. Instances cross a Parcel, which carries the write flag, while the read flag is probed
 * again.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.local.root.Console;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;

public class LocalStorage implements StorageDevice {
    /**
     * Every LocalStorage returns this same descriptor from getDescriptor, so all local storages
     * map to one filesystem rooted at "/".
     */
    public static final FileSystemDescriptor LOCAL_DESCRIPTOR = new FileSystemDescriptor()
            .setId(1L)
            .setPath("/")
            .setPluginIdentifier(Identifier.decode("local:0:0"))
            .setDisplayName(SEApp.get().getOriginalResources().getString(R.string.my_files));
    /**
     * Covers the whole device tree; initStorage makes it writable only when root access is
     * available.
     */
    public static final LocalStorage ROOT = new LocalStorage("/", StorageDevice.Type.ROOT, Environment.MEDIA_MOUNTED, SEApp.get().getOriginalResources().getString(R.string.storage_root));

    private String mPath;
    private Type mType;
    String mName;
    /**
     * Compared case-insensitively with MEDIA_MOUNTED by isMounted; null counts as unmounted.
     */
    String mState;
    private boolean mCanWrite;

    /**
     * Starts true and is changed only for EXTERNAL and USB storage, which probe the path with
     * File.canRead.
     */
    private boolean mCanRead = true;

    public LocalStorage(String path, Type type, String state, String name) {
        mPath = path;
        mType = type;
        mName = name;
        mState = state;
        initStorage();
    }

    public LocalStorage(String path, Type type, String state, int stringRes) {
        this(path, type, state, ResUtils.getString(stringRes));
    }

    /**
     * set some props based on storage properties
     */
    private void initStorage() {
        // Needs mPath and mType already set, since both probes read them. INTERNAL is taken as
        // writable without a check.
        switch(mType) {
            case INTERNAL:
                mCanWrite = true;
                break;
            case EXTERNAL:
            case USB:
                mCanWrite = checkWriteAccess();
                mCanRead = new File(mPath).canRead();
                break;
            case ROOT:
                mCanWrite = Console.rootAccessAvailable();
                break;
        }
    }

    private boolean checkWriteAccess() {
        // An unmounted storage is never reported writable.
        if(!isMounted()) return false;

        // When Utils.isKitKat is true, write access is tested by really creating and removing a
        // directory; otherwise a mounted storage is taken as writable.
        if(Utils.isKitKat()) {
            //probe write access by creating a temporary directory
            File test = new File(mPath, String.valueOf(System.nanoTime()));
            while(test.exists()) {
                test = new File(mPath, String.valueOf(System.nanoTime()));
            }
            if(test.mkdir()) {
                // The delete result is ignored; whether mkdir succeeded alone decides the answer.
                test.delete();
                return true;
            }
            return false;
        }
       return true;
    }

    /**
     * Rerunning initStorage keeps the access flags in step with the new type.
     */
    void setType(Type type) {
        mType = type;
        initStorage();
    }

    void setName(String name) {
        mName = name;
    }

    public boolean canWrite() {
        return mCanWrite;
    }

    public boolean canRead() {
        return mCanRead;
    }

    /**
     * @param path storage path
     * @return storage variant with specified path, of the same type
     */
    public LocalStorage variant(String path) {
        // StorageVariant is an inner class, so the variant also keeps this instance as its
        // enclosing object. Its flags are computed again for the new path by the LocalStorage
        // constructor.
        return new StorageVariant(this, path);
    }

    /**
     * @return self, or parent if this is a variant
     */
    public LocalStorage getReal() {
        return this;
    }

    public boolean isMounted() {
        return mState != null && mState.toLowerCase().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * @param storage some storage
     * @return true if and only if this storage is under given storage
     */
    public boolean isAccessibleFrom(LocalStorage storage) {
        // This is a string-prefix test on the paths that stops at a separator, so every storage
        // counts as under ROOT "/".
        return Utils.isSameOrUnder(mPath, storage.mPath);
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public String getLabel() {
        return mName;
    }

    /**
     * @return always -1
     */
    @Override
    public long getId() {
        return -1;
    }

    /**
     * @return Integer.MAX_VALUE
     */
    @Override
    public int getUsageCount() {
        return Integer.MAX_VALUE;
    }

    /**
     * @return always -1
     */
    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public Drawable getIcon(MenuInterface.Variant variant) {
        // Stays 0 for any type not listed in the switch, and then null is returned instead of a
        // drawable.
        int resId = 0;
        switch(mType) {
            case ROOT:
                resId = variant == MenuInterface.Variant.DARK ? R.drawable.ic_lock_white : R.drawable.ic_lock_grey;
                break;
            case INTERNAL:
                resId = variant == MenuInterface.Variant.DARK ? R.drawable.ic_phone_white : R.drawable.ic_phone_grey;
                break;
            case EXTERNAL:
                resId = variant == MenuInterface.Variant.DARK ? R.drawable.ic_sd_storage_white : R.drawable.ic_sd_storage_grey;
                break;
            case USB:
                resId = variant == MenuInterface.Variant.DARK ? R.drawable.ic_usb_white : R.drawable.ic_usb_grey;
                break;
        }
        return resId != 0 ? SEApp.getRes().getDrawable(resId) : null;
    }

    @Override
    public Quota getQuota() {
        return LocalFileSystem.getQuotaForPath(mPath);
    }

    @Override
    public Type getType() {
        return mType;
    }

    @Override
    public FileSystemDescriptor getDescriptor() {
        return LOCAL_DESCRIPTOR;
    }

    /**
     * @return true if the mount points exists on the filesystem
     */
    public boolean exists() {
        return new File(mPath).exists();
    }

    @Override
    public String toString() {
        return String.format("%s [%s][%s][%s]", mName, mPath, mType, mState);
    }

    /**
     * Fields are read in the order writeToParcel writes them. initStorage is not rerun, so
     * mCanWrite comes from the parcel, and mCanRead is probed again for EXTERNAL and USB.
     */
    LocalStorage(Parcel source) {
        mPath = source.readString();
        mName = source.readString();
        int ordinal = source.readInt();
        // -1 marks a null type, as writeToParcel writes it. Any other value indexes Type.values(),
        // so both sides need the same constant order.
        mType = ordinal == -1 ? null : LocalStorage.Type.values()[ordinal];
        mState = source.readString();
        mCanWrite = source.readByte() == 1;
        if(mType == Type.EXTERNAL || mType == Type.USB) {
            mCanRead = new File(mPath).canRead();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
        dest.writeString(mName);
        // Written as an ordinal, so reordering the Type constants changes what existing parcels
        // decode to.
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        dest.writeString(mState);
        dest.writeByte((byte)(mCanWrite ? 1 : 0));
    }

    public class StorageVariant extends LocalStorage {
        private LocalStorage mParent;

        public StorageVariant(LocalStorage parent, String path) {
            // Reads the parent's fields before mParent is assigned, and the super constructor runs
            // initStorage against the variant's own path.
            super(path, parent.getType(), parent.mState, parent.mName);
            mParent = parent;
        }

        @Override
        public LocalStorage getReal() {
            return mParent;
        }

        public LocalStorage getParent() {
            return mParent;
        }

        @Override
        public Drawable getIcon(MenuInterface.Variant variant) {
            // Uses the parent's icon rather than deriving one from the copied type.
            return mParent.getIcon(variant);
        }
    }

    public static final Creator<LocalStorage> CREATOR = new Creator<LocalStorage>() {
        @Override
        public LocalStorage createFromParcel(Parcel source) {
            return new LocalStorage(source);
        }

        @Override
        public LocalStorage[] newArray(int size) {
            return new LocalStorage[size];
        }
    };
}
