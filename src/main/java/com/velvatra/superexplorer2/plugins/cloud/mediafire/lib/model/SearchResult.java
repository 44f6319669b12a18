/*
 * One search hit, either a file or a folder; isDirectory tells them apart by the type text folder.
 * createFile and createFolder turn it into the matching model and carry the parsed creation time
 * across.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model;

import java.text.ParseException;

public class SearchResult {

	public static final String DIR = "folder";

	private long size;
	
	private String type;
	
	private String quickkey;

	private String filename;

	private String parent_folderkey;
	
	private String folderkey;
	
	private String parent_name;

	private String name;
	
	private String created;
	
	private long date = -1L;
	
	public SearchResult() {
	}

	public String getType() {
		return type;
	}

	public String getFolderkey() {
		return folderkey;
	}

	/**
	 * Uses name, then filename, so folders and files both report a name.
	 */
	public String getName() {
		return name != null ? name : filename != null ? filename : null;
	}

	public String getParentFolderkey() {
		return parent_folderkey;
	}

	public String getParentName() {
		return parent_name;
	}

	public String getQuickkey() {
		return quickkey;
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

	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return DIR.equals(type);
	}

	public File createFile() {
		// Calling getCreated here passes the parsed time, or -1 after a parse failure, into the
		// new File.
		File file = new File(quickkey, getCreated());
		file.setFilename(filename);
		file.setSize(size);
		return file;
	}

	public Folder createFolder() {
		return new Folder(folderkey, name, getCreated());
	}
}
