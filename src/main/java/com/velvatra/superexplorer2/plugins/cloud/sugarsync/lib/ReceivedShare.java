/*
 * One entry of a ReceivedShares list: the name, shared folder and received time come from child
 * elements, while ref is read from an attribute of the entry element.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class ReceivedShare {

	@Element
	private String displayName;
	@Element
	private String sharedFolder;
	@Element
	private String timeReceived;
	@Attribute
	private String ref;
	
	public ReceivedShare() {
		
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public String getRef() {
		return ref;
	}

	public String getTimeReceived() {
		return timeReceived;
	}

	public String getSharedFolder() {
		return sharedFolder;
	}
	
}
