package com.velvatra.superexplorer2.filesystem.archive;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.Date;

import net.sf.sevenzipjbinding.FileAttribute;
import net.sf.sevenzipjbinding.IOutItemCallback;
import net.sf.sevenzipjbinding.SevenZipException;

/**
 * Describes one SEFile as an item for writing an archive. All three times come from the file's
 * single timestamp.
 */
public class ItemUpdateCallback implements IOutItemCallback {
	private SEFile mFile;
	private String mBasePath;

	public ItemUpdateCallback(SEFile file, String inputPath) {
		mFile = file;
		mBasePath = inputPath;
	}
	
	@Override
	public boolean isAnti() throws SevenZipException {
		return false;
	}

	@Override
	public long getSize() throws SevenZipException {
		return mFile.getSize();
	}

	@Override
	public Integer getPosixAttributes() throws SevenZipException {
		return new Integer(0);
	}
	
	@Override
	public String getPath() throws SevenZipException {
		// Item paths are relative to the base path, which must be a prefix of the file path. For
		// example, base "/sdcard/docs" and file "/sdcard/docs/a/b.txt" give "/a/b.txt".
		return mFile.getPath().substring(mBasePath.length());
	}

	@Override
	public Integer getAttributes() throws SevenZipException {
		return mFile.isDirectory()? new Integer(FileAttribute.FILE_ATTRIBUTE_DIRECTORY.getValue()) : new Integer(0);
	}

	@Override
	public Date getModificationTime() throws SevenZipException {
		return new Date(mFile.getTimestamp());
	}

	@Override
	public Date getLastAccessTime() throws SevenZipException {
		return new Date(mFile.getTimestamp());
	}

	@Override
	public Date getCreationTime() throws SevenZipException {
		return new Date(mFile.getTimestamp());
	}

	@Override
	public String getUser() throws SevenZipException {
		return null;
	}

	@Override
	public String getGroup() throws SevenZipException {
		return null;
	}

	@Override
	public boolean isDir() throws SevenZipException {
		return mFile.isDirectory();
	}

	@Override
	public boolean isNtfsTime() throws SevenZipException {
		return false;
	}
}
