/*
 * Models one file or directory entry from any storage location (local, archive, network, USB or
 * virtual) as a mutable value whose setters return the object so calls can be chained. Static
 * factories build the root, path-based entries and an empty stub, and the copy methods move
 * attributes between instances. Identity rests on the path plus the optional id, and exists()
 * depends only on the id. Free-form extras live in a Bundle. The Parcelable methods must read
 * fields in exactly the order they are written.
 */
package com.velvatra.superexplorer2.filesystem;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

/**
 * Represents an abstract file. File can be a local file or
 * file from a remote server etc.
 */
public class SEFile implements Parcelable, StringIdentity {

    public static enum LocationType {
        LOCAL, ARCHIVE, NETWORK, USB, VIRTUAL
    }

    public static enum Type {
        FILE, DIRECTORY, FILE_LINK, DIRECTORY_LINK
    }

    public static final String EXTRA_CHILDREN_COUNT = "children_count";
    public static final String TRANSFER_NAME = "transfer_name";

    /**
     * Builds the "/" entry for a location. The id is also "/", so exists() and isStorageRoot() are
     * both true. NETWORK gets the "my files" label and every other location gets the
     * root-directory label.
     */
    public static SEFile root(LocationType locationType) {
        final SEFile root = new SEFile();
        if (locationType != LocationType.NETWORK) {
            root.setDisplayName(ResUtils.getString(R.string.root_directory));
        } else {
            root.setDisplayName(ResUtils.getString(R.string.my_files));
        }
        return root
                .setId("/")
                .setPath("/")
                .setType(Type.DIRECTORY)
                .setLocationType(locationType);
    }

    /**
     * Creates {@link SEFile} object from a path
     * @param path an absolute path
     */
    public static SEFile fromPath(String path) {
        // The type and location stay null here. isDirectory() is therefore false, and such an
        // entry counts as a file until setType is called.
        String name = Utils.getNameFromPath(path);
        return new SEFile()
                .setPath(path)
                .setName(name);
    }

    /**
     * Creates {@link SEFile} object from a path
     * @param path an absolute path
     */
    public static SEFile fromPath(String path, Type type, LocationType locationType) {
        return fromPath(path)
                .setType(type)
                .setLocationType(locationType);
    }

    /**
     * Creates empty placeholder object
     */
    public static SEFile stub() {
        // The id stays null, so exists() is false for a stub, and the empty name keeps isHidden()
        // from indexing into it.
        return new SEFile().setPath("").setName("").setType(Type.FILE);
	}

    /**
     * Lazily cached label used by getFormattedSize, so the resource is looked up once per process.
     */
    private static String EMPTY;

    protected Type mType;
    protected String mId;
    protected String mParentId;
    protected String mPath;
    /**
     * Cache filled on demand by getParentPath or set directly by setParentAndName.
     */
    protected String mParentPath;
    protected String mLinkedPath;
    protected String mName;
    protected long mSize;
    protected LocationType mLocationType;
    protected long mLastModified;
    private String mDisplayName;
    private boolean mHideExtension;
    /**
     * Replaced wholesale by copyFrom, copyAttributesFrom and readFromParcel rather than merged.
     */
    private Bundle mExtras = new Bundle();
    private boolean mIsHidden;

    public SEFile() {}

    private SEFile(Parcel p) {
		readFromParcel(p);
	}


    public SEFile(SEFile another) {
        copyFrom(another);
    }

    /**
     * Copy all file attributes
     * @param another Source file
     * @return This file
     */
    public SEFile copyFrom(SEFile another) {
       // The parent path cache is not copied, so this object derives it again from the copied
       // path.
       mId = another.getIdentity();
       mParentId = another.getParentId();
       mPath = another.getPath();
       mLinkedPath = another.getLinkedPath();
       mName = another.getName();
       mSize = another.getSize();
       mLastModified = another.getTimestamp();
       mType = another.getType();
       mLocationType = another.getLocationType();
       mDisplayName = another.getDisplayName();
       mHideExtension = another.mHideExtension;
       // The Bundle is shared, not cloned, so later putExtra calls on either object are visible
       // through both.
       mExtras = another.mExtras;
       mIsHidden = another.mIsHidden;

       return this;
    }

    /**
     * Copy attributes from another file
     * @param another Source file
     * @return This file
     */
    public SEFile copyAttributesFrom(SEFile another) {
        // Only size, timestamp and extras are taken; path, name, id and type stay as they were.
        // The extras Bundle is shared as in copyFrom.
        setSize(another.mSize)
            .setTimestamp(another.getTimestamp());
        mExtras = another.mExtras;
        return this;
     }

    /**
     * Get Unique ID
     * @return String represents ID or null
     */
    @Override
    public String getIdentity() {
        return mId;
    }
    
    public SEFile setId(String id) {
        mId = id;
        return this;
    }

    /**
     * Get Parent UID
     * @return String represents ID of parent directory or null
     */
    public String getParentId() {
        return mParentId;
    }

    public SEFile setParentId(String parentId) {
        this.mParentId = parentId;
        return this;
    }

    public String getPath() {
        return mPath;
    }

    public SEFile setPath(String path) {
        mPath = path;
        return this;
    }

    public void setLinkedPath(String linkedPath) {
        mLinkedPath = linkedPath;

        // The link type is chosen from the current type. A null type counts as a file, so it
        // becomes FILE_LINK.
        if(isFile()) {
            setType(Type.FILE_LINK);
        } else {
            setType(Type.DIRECTORY_LINK);
        }
    }

    public SEFile setPathAndName(String path) {
        mPath = path;
        mName = Utils.getNameFromPath(path);
        // The display name is overwritten with the plain name, which drops any label set earlier
        // or any hidden extension.
        mDisplayName = mName;
        return this;
    }

    public SEFile setParentAndName(String parent, String name) {
        mName = name;
        mParentPath = parent;
        // The parent path is stored directly, so getParentPath returns it without deriving it from
        // the joined path.
        mPath = Utils.appendPathSegment(parent, name);
        return this;
    }


    /**
     * Gets absolute path of the parent
     */
    public String getParentPath() {
        // Derived once from the last slash and then cached. For example, "/sdcard/a.txt" gives
        // "/sdcard" and "/a" gives "/". A path without any slash leaves the result null and is
        // derived again on each call.
        if (mParentPath == null) {
            final int lastSlashLocation = mPath.lastIndexOf('/');
            if (lastSlashLocation == 0) {
                mParentPath = "/";
            } else if (lastSlashLocation > 0) {
                mParentPath = mPath.substring(0, lastSlashLocation);
            }
        }
        return mParentPath;
    }

    public boolean isStorageRoot() {
		return "/".equals(mPath);
	}

    public boolean isSecure() {
        // Depends on mName, so it needs a name to be set.
        return getName().endsWith(".sec");
    }

    /**
     * Gets file name
     */
    public String getName() {
        return mName;
    }

    public SEFile setName(String name) {
        mName = name;
        return this;
    }

    public SEFile setDisplayName(String displayName) {
        this.mDisplayName = displayName;
        return this;
    }

    /**
     * Gets file size
     */
    public long getSize() {
		return mSize;
	}

    public SEFile setSize(long size) {
        mSize = size;
        return this;
    }

    /**
     * Get formatted size
     */
    public String getFormattedSize() {

        String content;

        // Content info extra
        if (mExtras.getString("content_info") != null) {
            content = mExtras.getString("content_info");

        // Empty
        } else if (mSize < 0) {
            if (EMPTY == null) {
                EMPTY = ResUtils.getString(R.string.empty);
            }
            content = EMPTY;

        // Directory
        } else if (isDirectory() && mSize == 0){
            content = ResUtils.getString(R.string.directory);

        // File size
        } else {
            content = Utils.formatSize(mSize);
        }

        return content;
    }

    public long getTimestamp() {
        return mLastModified;
    }

    public SEFile setTimestamp(long timestamp) {
        mLastModified = timestamp;
        return this;
    }
    public Type getType() {
		return mType;
    }

    public LocationType getLocationType() {
        return mLocationType;
    }

    public boolean exists() {
        // Existence means only that an id has been assigned, for example by root() or setId.
        // Entries built from a path alone report false.
        return mId != null;
    }

    public SEFile setType(Type type) {
        mType = type;
        return this;
    }

    public SEFile setLocationType(LocationType type) {
        mLocationType = type;
        return this;
    }

    public SEFile putExtra(String key, String value) {
        mExtras.putString(key, value);
        return this;
    }

    public String getExtra(String key, String defaultValue) {
        return mExtras.getString(key, defaultValue);
    }

    public SEFile putExtra(String key, long value) {
        mExtras.putLong(key, value);
        return this;
    }

    public long getExtra(String key, long defaultValue) {
        return mExtras.getLong(key, defaultValue);
    }


    public SEFile putExtra(String key, Parcelable parcelable) {
        mExtras.putParcelable(key, parcelable);
        return this;
    }

    public <T extends Parcelable> T getExtra(String key) {
        return mExtras.getParcelable(key);
    }

    /**
     * Whether the file is a directory, even if it's a link
     * @see #isDirectoryLink()
     */
    public boolean isDirectory() {
        return mType == Type.DIRECTORY || mType == Type.DIRECTORY_LINK;
    }

    /**
     * Whether the file is a real file, even if it's a link
     * @see #isFileLink()
     */
    public boolean isFile() {
        return !isDirectory();
    }

    /**
     * Whether the file is a shortcut
     * @see #isFile(), #isDirectory()
     */
    public boolean isLink() {
        return mType == Type.DIRECTORY_LINK || mType == Type.FILE_LINK;
    }

    public String getLinkedPath() {
        return mLinkedPath;
    }

    public boolean isFileLink() {
        return mType == Type.FILE_LINK;
    }

    public boolean isDirectoryLink() {
        return mType == Type.DIRECTORY_LINK;
    }

    public boolean isHidden() {
        // && binds tighter than ||, so an entry is hidden if the flag is set or its name starts
        // with a dot. For example, ".nomedia" is hidden even when the flag is false.
        return mIsHidden || !Utils.isStringEmpty(mName) && mName.charAt(0) == '.';
    }

    public SEFile setIsHidden(boolean hidden) {
        mIsHidden = hidden;
        return this;
    }

    public boolean hasHiddenParent() {
        String parentPath = getParentPath();
        // Any parent segment starting with a dot counts, e.g. "/sdcard/.docs" as the parent.
        return parentPath != null && (parentPath.startsWith(".") || parentPath.contains("/."));
    }

    public boolean isLocal() {
        return mLocationType == LocationType.LOCAL;
    }

    public boolean isTemporary() {
        return TempManager.getInstance().isTempFile(this);
    }

    public boolean isNetworkFile() {
        return mLocationType == LocationType.NETWORK;
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    public SEFile hideExtension(boolean hide) {
        mHideExtension = hide;
        if (mHideExtension) {
            // Turning hiding off does not restore the earlier display name.
            mDisplayName = Utils.cutExtension(this);
        }
        return this;
    }

    public String getDisplayName() {
       return mDisplayName != null ? mDisplayName : getName();
    }

    public String getTransferName() {
       // An explicit TRANSFER_NAME extra overrides the display name, which itself falls back to
       // the name.
       return mExtras.getString(TRANSFER_NAME, getDisplayName());
    }

    public static final String BLOCK_THUMBNAILS = "block_thumbnails";
    /**
     * Whether icons for this file must not be loaded
     */
    public SEFile blockThumbnails(boolean block) {
        mExtras.putBoolean(BLOCK_THUMBNAILS, block);
        return this;
    }

    /**
     * Whether icons for this file must not be loaded
     */
    public boolean areThumbnailsBlocked() {
        return mExtras.getBoolean(BLOCK_THUMBNAILS, false);
    }

    @Override
    public boolean equals (Object o) {
        boolean result = false;
        if (o instanceof SEFile) {
            SEFile file = (SEFile) o;
            // Two entries are equal when their paths match and their ids match, where two null ids
            // count as equal.
            result = mPath.equals(file.mPath) && Utils.equals(mId, file.mId);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hashCode = mPath.hashCode();
        // Adds the path hash and the id hash, or zero for a null id, so entries that are equal
        // under equals() get the same hash.
        return hashCode + (mId == null ? 0 : mId.hashCode());
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", mPath, mType);
    }

    /**
     * Returns {@link Uri} instance to this file
     */
    public Uri uri() {
        return Uri.parse("file://" + Uri.encode(mPath, "/."));
    }

    public static final Parcelable.Creator<SEFile> CREATOR  = new Parcelable.Creator<SEFile>() {
        public SEFile createFromParcel(Parcel p) {
            return new SEFile(p);
        }

        public SEFile[] newArray(int size) {
            return new SEFile[size];
        }

    };

    protected void readFromParcel(Parcel p) {
        // This read order must mirror writeToParcel field by field, or later values land in the
        // wrong fields.
        mId = p.readString();
        mParentId = p.readString();
        mPath = p.readString();
        mLinkedPath = p.readString();
        mName = p.readString();
        mDisplayName = p.readString();
        mSize = p.readLong();
        mLastModified = p.readLong();
        // -1 is written for a missing type
        int type = p.readInt();
        // The ordinal is mapped back through values(), so reordering the enum constants breaks
        // parcels written before the change.
        mType = type >= 0 ? Type.values()[type] : null;
        int locationType = p.readInt();
        mLocationType = locationType >= 0 ? LocationType.values()[locationType] : null;
        // Runs after the name and display name are restored, because it may overwrite mDisplayName
        // when true.
        hideExtension(p.readByte() == 1);
        mExtras = p.readBundle();
        mIsHidden = p.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mParentId);
        dest.writeString(mPath);
        dest.writeString(mLinkedPath);
        dest.writeString(mName);
        dest.writeString(mDisplayName);
        dest.writeLong(mSize);
        dest.writeLong(mLastModified);
        // -1 marks a null enum, and readFromParcel maps it back to null.
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        dest.writeInt(mLocationType != null ? mLocationType.ordinal() : -1);
        dest.writeByte((byte) (mHideExtension ? 1 : 0));
        dest.writeBundle(mExtras);
        dest.writeByte((byte) (mIsHidden ? 1 : 0));
    }
}
