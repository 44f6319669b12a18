/*
 * Maps a folder description through Simple XML, with every field a required child element read as
 * plain text, including the collections, contents and files values; a missing element makes the
 * read fail.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Folder {

	@Element
	private String displayName;
	@Element
	private String dsid;
	@Element
	private String timeCreated;
	@Element(name="collections")
	private String collections;
	@Element(name="contents")
	private String contents;
	@Element
	private String files;
	
	public Folder() {
		
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDsid() {
		return dsid;
	}

	public String getTimeCreated() {
		return timeCreated;
	}

	public String getCollections() {
		return collections;
	}

	public String getFiles() {
		return files;
	}
	
	public String getContents() {
		return contents;
	}
	
}
