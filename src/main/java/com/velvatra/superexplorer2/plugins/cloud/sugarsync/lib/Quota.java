/*
 * Holds the storage limit and usage read from the quota element nested inside a User document.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import org.simpleframework.xml.Element;

public class Quota {

	@Element
	private Long limit;
	@Element
	private Long usage;
	
	public Quota() {
		
	}

	public Long getLimit() {
		return limit;
	}

	public Long getUsage() {
		return usage;
	}
	
}
