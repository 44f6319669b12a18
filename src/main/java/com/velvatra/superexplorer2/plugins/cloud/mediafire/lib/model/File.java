/*
 * Model of a remote file. Its time is cached in milliseconds, with -1 meaning unknown; getCreated
 * then parses the created text with Response.DATE and keeps the result, while a ParseException
 * prints its trace and returns -1, leaving the next call to retry.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model;

import java.text.ParseException;

public class File {

	private String quickkey;

	private String filename;

	private long size;

	private long date = -1L;

	private String created;

	public File() {
	}

	public File(String quickkey) {
		this.quickkey = quickkey;
		date = System.currentTimeMillis();
	}

	public File(String quickkey, long date) {
		this.quickkey = quickkey;
		this.date = date;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return the quickkey
	 */
	public String getQuickkey() {
		return quickkey;
	}

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return the date
	 */
	public long getCreated() {
		if (date == -1L) {
			try {
				date = Response.DATE.parse(created).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	public File clone(String newName) {
		File file = new File(quickkey);
		file.filename = newName;
		file.size = size;
		// Overrides the current time set by new File(quickkey) with the source's value, -1
		// included.
		file.date = date;
		file.created = created;
		return file;
	}
}
