/*
 * Holds a single new quickkey value read from a reply.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model;

public class QuickKey {

	private String new_quickkey;

	public String getNewQuickKey() {
		return new_quickkey;
	}
}
