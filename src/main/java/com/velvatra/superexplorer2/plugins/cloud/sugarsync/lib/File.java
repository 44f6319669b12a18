/*
 * Describes one file entry. Simple XML fills it from a "file" element of a listing, while mkfile
 * and upload build one locally from the name, the Location header, a size and the current time.
 * fileData is optional, and every other element must be present when the entry is read.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import org.simpleframework.xml.Element;

public class File {

	@Element
	private String displayName;
	@Element
	private String ref;
	@Element
	private Long size;
	@Element
	private String lastModified;
	@Element(required=false)
	private String fileData;

	public File() {
		
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public String getRef() {
		return ref;
	}

	public Long getSize() {
		return size;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getFileData() {
		return fileData;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setRef(String ref) {
		this.ref = ref;
	}
	
	public void setSize(Long size) {
		this.size = size;
	}
	
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	
	public void setFileData(String fileData) {
		this.fileData = fileData;
	}
}
