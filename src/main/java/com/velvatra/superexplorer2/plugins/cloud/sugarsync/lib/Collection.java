/*
 * Describes one folder-like entry of a collection listing. Simple XML fills it from a "collection"
 * element, and mkdir also builds one by hand, setting contents to the collection reference plus
 * "/contents".
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class Collection {

	@Element
	private String displayName;
	@Element
	private String ref;
	@Element
	private String contents;
	
	/**
	 * Read from an attribute of the element rather than from a child element; mkdir sets it to
	 * "folder".
	 */
	@Attribute
	private String type;

	public Collection() {
		
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getRef() {
		return ref;
	}

	public String getContents() {
		return contents;
	}
	
	public String getType() {
		return type;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setRef(String ref) {
		this.ref = ref;
	}
	
	public void setContents(String contents) {
		this.contents = contents;
	}
	
	public void setType(String type) {
		this.type = type;
	}
}
