/*
 * Wraps a file from the container filesystem as an entry of an encrypted filesystem. It remembers
 * the descriptor id, so its URI points through that filesystem and the id survives parceling.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.filesystem.SEFile;

public class CryptFile extends SEFile
{
	private long mDescriptorId;

	public CryptFile(SEFile file, long descriptorId)
	{
		super(file);
		mDescriptorId = descriptorId;
		setLocationType(LocationType.ARCHIVE);
	}

	@Override
	public Uri uri()
	{
		return FileProvider.getUri(mDescriptorId, this);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		// Written after the superclass fields, matching the read order in readFromParcel.
		dest.writeLong(mDescriptorId);
	}

	@Override
	protected void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		mDescriptorId = in.readLong();
	}

	public static final Parcelable.Creator<CryptFile> CREATOR = new Parcelable.Creator<CryptFile>()
	{
		@Override
		public CryptFile createFromParcel(Parcel in)
		{
			return new CryptFile(in);
		}

		@Override
		public CryptFile[] newArray(int size)
		{
			return new CryptFile[size];
		}
	};

	CryptFile(Parcel in)
	{
		// Restores both the superclass state and the descriptor id.
		readFromParcel(in);
	}
}
