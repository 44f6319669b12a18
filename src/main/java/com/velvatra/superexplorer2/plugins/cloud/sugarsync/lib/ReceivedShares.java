/*
 * Wraps the share list that listShares reads from the service's XML response.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ReceivedShares {

	@ElementList(entry="receivedShares", required=false)
	private List<ReceivedShare> receivedShares;
	
	public ReceivedShares() {
		
	}

	/**
	 * When the list element was absent (required=false), the first call stores a new empty list,
	 * so callers never get null and later calls return that same list.
	 */
	public List<ReceivedShare> getReceivedShares() {
		if (receivedShares == null) {
			receivedShares = new ArrayList<ReceivedShare>();
		}
		return receivedShares;
	}
	
}
