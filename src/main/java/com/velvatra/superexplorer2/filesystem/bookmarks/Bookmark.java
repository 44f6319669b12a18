package com.velvatra.superexplorer2.filesystem.bookmarks;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.common.database.TableRow;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;

import java.io.File;

/**
 * Represents a bookmark to a resource.
 */

public class Bookmark implements Parcelable, TableRow {

	/**
	 * mId, mPosition and mUsageCount stay 0 until set, as with bookmarks built by
	 * BookmarkInsertTask.
	 */
	private long mId;
	private FileSystemDescriptor mFileSystem;
	private String mFileId;
	private String mParentId;
	private String mName;
	private String mPath;
	private int mPosition;
	private int mUsageCount;

	/**
	 * Returns a directory instance of SEFile for a bookmark.  The new instance only has
	 * these properties set:
	 *
	 * mName, mFileId, mParentId, mPath, mType
	 *
	 * @param bookmark the bookmark to create the SEFile instance for.
	 * @return An SEFile instance for the bookmarked directory.
	 */
	public static SEFile createDirObject(Bookmark bookmark) {
		// The type is forced to DIRECTORY whatever the path points at. The file system descriptor,
		// position and usage count are not carried over.
		return new SEFile()
				.setPathAndName(bookmark.getPath())
				.setId(bookmark.getFileId())
				.setParentId(bookmark.getParentId())
				.setType(Type.DIRECTORY);
	}

	/**
	 * Default Constructor.
	 */
	public Bookmark() {
	}

	/**
	 * Constructs a Bookmark object, pointed at the passed in path.
	 * @param path the directory for the bookmark to point towards.
	 */
	Bookmark(File path) {
		// Bookmarks built from a File always belong to local storage.
		mFileSystem = LocalStorage.LOCAL_DESCRIPTOR;
		// The id and the path are both the absolute path, so "/sdcard/Music" gives the same value
		// for each.
		mFileId = path.getAbsolutePath();
		// This is null when the path has no parent.
		mParentId = path.getParent();
		mName = path.getName();
		mPath = path.getAbsolutePath();
	}

	/*
	 * Getters and Setters
	 */

	/**
	 * Returns an id associated with this bookmark.
	 */
	@Override
	public long getId() {
		return mId;
	}

	/**
	 * Sets a unique identifier.
	 *
	 * @param id the id to set.
	 * @return This bookmark.
	 */
	@Override
	public Bookmark setId(long id) {
		mId = id;
		return this;
	}

	/**
	 * Returns the file system descriptor of this bookmark.
	 * @return The file system descriptor of this bookmark.
	 */
	public FileSystemDescriptor getFileSystem() {
		return mFileSystem;
	}

	/**
	 * Set the file system descriptor of this bookmark.
	 * @param fileSystem the file system descriptor of this bookmark.
	 *
	 * @return This bookmark.
	 */
	public Bookmark setFileSystem(FileSystemDescriptor fileSystem) {
		mFileSystem = fileSystem;
		return this;
	}

	/**
	 * Returns a path identity used by the file system provider to identify the file.
	 */
	public String getFileId() {
		return mFileId;
	}

	/**
	 * Sets the file id associated with the bookmark.
	 * @param fileId a file id associated with the bookmark.
	 *
	 * @return This bookmark.
	 */
	public Bookmark setFileId(String fileId) {
		mFileId = fileId;
		return this;
	}

	/**
	 * Returns the id of the bookmarked item's parent, or null if none was set.
	 */
	public String getParentId() {
		return mParentId;
	}

	public Bookmark setParentId(String parentId) {
		mParentId = parentId;
		return this;
	}

	/**
	 * Returns the name associated with the bookmark.
	 * @return Name of the bookmark.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Sets the name of the bookmark.
	 * This is usually the name of the target dir.  E.g. 'My Music'
	 * @param name Name to associate with the bookmark.
	 *
	 * @return This bookmark.
	 */
	public Bookmark setName(String name) {
		mName = name;
		return this;
	}

	/**
	 * Returns the path in which the bookmark points.
	 * @return The path in which the bookmark points.
	 */
	public String getPath() {
		return mPath;
	}

	/**
	 * Sets the path in which the bookmark points.  This should point at a full path.
	 * @param path Path associated with this bookmark.
	 *
	 * @return This bookmark.
	 */
	public Bookmark setPath(String path) {
		mPath = path;
		return this;
	}

	/**
	 * Returns the explicit position for this bookmark. Position may be negative, 0, positive.
	 *
	 * @return The explicit position of this bookmark.
	 */
	public int getPosition() {
		return mPosition;
	}

	/**
	 * Sets the explicit position of this bookmark.
	 *
	 * @return This bookmark.
	 */
	public Bookmark setPosition(int value) {
		mPosition = value;
		return this;
	}

	/**
	 * Returns the number of times this bookmark has been used.
	 *
	 * @return Number of times the bookmark has been used.
	 */
	public int getUsageCount() {
		return mUsageCount;
	}

	/**
	 * Sets the number of times this bookmark has been used.
	 *
	 * @param value The number of times the bookmark has been used.
	 *
	 * @return This bookmark.
	 */
	public Bookmark setUsageCount(int value) {
		mUsageCount = value;
		return this;
	}

	/*
	 * Parcelable Interface.
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match Bookmark(Parcel) field for field; a new field needs a write
		// here and a read there.
		dest.writeLong(mId);
		dest.writeParcelable(mFileSystem, 0);
		dest.writeString(mFileId);
		dest.writeString(mParentId);
		dest.writeString(mName);
		dest.writeString(mPath);
		dest.writeInt(mPosition);
		dest.writeInt(mUsageCount);
	}

	public static final Creator<Bookmark> CREATOR = new Creator<Bookmark>() {
		@Override
		public Bookmark createFromParcel(Parcel in) {
			return new Bookmark(in);
		}

		@Override
		public Bookmark[] newArray(int size) {
			return new Bookmark[size];
		}
	};

	/**
	 * Fields are read in exactly the order writeToParcel wrote them.
	 */
	private Bookmark(Parcel in) {
		mId = in.readLong();
		// The descriptor's class loader is needed to rebuild the nested Parcelable.
		mFileSystem = in.readParcelable(FileSystemDescriptor.class.getClassLoader());
		mFileId = in.readString();
		mParentId = in.readString();
		mName = in.readString();
		mPath = in.readString();
		mPosition = in.readInt();
		mUsageCount = in.readInt();
	}
}
