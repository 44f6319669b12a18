/*
 * Holds one mapping from a file extension to the activity that opens it, and can be saved as a
 * database row (id through getId and setId) or passed through a Parcel. Whenever pkg is set, the
 * component is built from pkg and className. Sorting compares extensions.
 */
package com.velvatra.superexplorer2.files.opening;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.common.database.TableRow;
import com.velvatra.superexplorer2.util.Utils;

public class FileAssociation implements Parcelable, Comparable<FileAssociation>, TableRow {
	public int type;
	/**
	 * File extension of the association; "." when none was given.
	 */
	public String ext;
	/**
	 * Package of the activity run by default for the above file type
	 */
	public String pkg;
	public String className;
	public ComponentName component;
	public boolean stream;
	public long rowId;

	/**
	 * An empty extension becomes "." so ext is never empty here. The component is left null when
	 * pkg is null.
	 */
	public FileAssociation(int type, String ext, String pkg, String className, boolean stream) {
		this.type = type;
		this.ext = ext;

		if (Utils.isStringEmpty(ext)) {
			this.ext = ".";
		}

		this.pkg = pkg;
		this.className = className;
		this.stream = stream;

		if (pkg != null)
			this.component = new ComponentName(this.pkg, this.className);
	}

	public boolean isDefault() {
		return type == 0;
	}

	@Override
	public int compareTo(FileAssociation another) {
		// Orders associations by extension alone, using String.compareTo. For example, ".jpg"
		// sorts before ".txt".
		return ext.compareTo(another.ext);
	}

	@Override
	public long getId() {
		return rowId;
	}

	@Override
	public FileAssociation setId(long id) {
		rowId = id;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor exactly, or every
		// later field is misread. The boolean travels as byte 1 or 0.
		dest.writeLong(rowId);
		dest.writeInt(type);
		dest.writeString(ext);
		dest.writeString(pkg);
		dest.writeString(className);
		dest.writeByte(stream ? (byte) 1 : 0);
	}

	public static final Creator<FileAssociation> CREATOR = new Creator<FileAssociation>() {
		public FileAssociation createFromParcel(Parcel in) {
			return new FileAssociation(in);
		}

		public FileAssociation[] newArray(int size) {
			return new FileAssociation[size];
		}
	};

	/**
	 * Unlike the public constructor, this one does not replace an empty ext with ".". It restores
	 * ext as written and rebuilds component only when pkg is present.
	 */
	FileAssociation(Parcel in) {
		rowId = in.readLong();
		type = in.readInt();
		ext = in.readString();
		pkg = in.readString();
		className = in.readString();
		stream = in.readByte() != 0;
		if (pkg != null)
			component = new ComponentName(pkg, className);
	}
}
