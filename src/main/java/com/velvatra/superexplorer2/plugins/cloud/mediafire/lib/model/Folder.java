/*
 * Model of a remote folder with the same cached time as the file model: -1 means unknown, and
 * getCreated parses the created text with Response.DATE on first use.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model;

import java.text.ParseException;

public class Folder {

	private String folderkey;
	
	private String name;
	
	private long date = -1L;
	
	private String created;
	
	public Folder() {
	}
	
	public Folder(String folderkey, String name) {
		this.folderkey = folderkey;
		this.name = name;
		date = System.currentTimeMillis();
	}
	
	public Folder(String folderkey, String name, long date) {
		this.folderkey = folderkey;
		this.name = name;
		this.date = date;
	}

	public String getFolderkey() {
		return folderkey;
	}

	public String getName() {
		return name;
	}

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

	public Folder clone(String newName) {
		Folder folder = new Folder(folderkey, newName);
		// Replaces the constructor's current time, so the copy keeps the key and time under the
		// new name.
		folder.date = date;
		folder.created = created;
		return folder;
	}
}
