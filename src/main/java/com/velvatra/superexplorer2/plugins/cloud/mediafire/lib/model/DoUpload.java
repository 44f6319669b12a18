/*
 * Read-only holder for an upload status reply; no code here assigns its fields, and getSize parses
 * the size text on every call, throwing on non-numeric text.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model;

public class DoUpload {

	private String key;
	
	private int status;
	
	private String quickkey;
	
	private String size;
	
	public String getKey() {
		return key;
	}

	public int getStatus() {
		return status;
	}

	public String getQuickkey() {
		return quickkey;
	}

	public long getSize() {
		return Long.parseLong(size);
	}

	// Status 99 marks a finished upload
	public boolean isComplete() {
		return status == 99;
	}
}
