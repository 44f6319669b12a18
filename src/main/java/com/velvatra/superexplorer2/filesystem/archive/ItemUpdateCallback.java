/*
 * Supplies 7-Zip-JBinding item properties for one SEFile being added to an archive; fill copies
 * them all into an IOutItemAllFormats.
 */
package com.velvatra.superexplorer2.filesystem.archive;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.Date;

import net.sf.sevenzipjbinding.IOutItemAllFormats;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZipException;

public class ItemUpdateCallback {
	private SEFile mFile;
	/**
	 * Prefix cut from each file path to give the in-archive path.
	 */
	private String mBasePath;

	public ItemUpdateCallback(SEFile file, String inputPath) {
		mFile = file;
		mBasePath = inputPath;
	}
	
	public boolean isAnti() throws SevenZipException {
		return false;
	}

	public long getSize() throws SevenZipException {
		return mFile.getSize();
	}

	public Integer getPosixAttributes() throws SevenZipException {
		return new Integer(0);
	}
	
	public String getPath() throws SevenZipException {
		// For base "/sdcard/src" and file "/sdcard/src/a/b.txt" this gives "/a/b.txt"; the file
		// path must start with the base.
		return mFile.getPath().substring(mBasePath.length());
	}

	public Integer getAttributes() throws SevenZipException {
		// Directories carry only the directory attribute bit; files get zero attributes.
		return mFile.isDirectory()? new Integer(PropID.AttributesBitMask.FILE_ATTRIBUTE_DIRECTORY) : new Integer(0);
	}

	public Date getModificationTime() throws SevenZipException {
		// Modification, access and creation time all come from the one SEFile timestamp.
		return new Date(mFile.getTimestamp());
	}

	public Date getLastAccessTime() throws SevenZipException {
		return new Date(mFile.getTimestamp());
	}

	public Date getCreationTime() throws SevenZipException {
		return new Date(mFile.getTimestamp());
	}

	public String getUser() throws SevenZipException {
		return null;
	}

	public String getGroup() throws SevenZipException {
		return null;
	}

	public boolean isDir() throws SevenZipException {
		return mFile.isDirectory();
	}

	public boolean isNtfsTime() throws SevenZipException {
		return false;
	}

	/**
	 * Copies this item's properties into an out item of 7-Zip-JBinding; directories carry no data.
	 */
	public IOutItemAllFormats fill(IOutItemAllFormats item) throws SevenZipException {
		item.setPropertyPath(getPath());
		item.setPropertyIsDir(isDir());
		item.setDataSize(isDir() ? 0 : getSize());
		item.setPropertyAttributes(getAttributes());
		item.setPropertyPosixAttributes(getPosixAttributes());
		item.setPropertyLastModificationTime(getModificationTime());
		item.setPropertyLastAccessTime(getLastAccessTime());
		item.setPropertyCreationTime(getCreationTime());
		item.setPropertyUser(getUser());
		item.setPropertyGroup(getGroup());
		item.setPropertyIsAnti(isAnti());
		return item;
	}
}
