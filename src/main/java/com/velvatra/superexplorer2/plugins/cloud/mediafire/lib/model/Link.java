/*
 * Pairs a file's quickkey with its direct download address from a link reply.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model;

public class Link {

	private String quickkey;
	
	private String direct_download;

	public String getQuickkey() {
		return quickkey;
	}

	public String getDirectDownload() {
		return direct_download;
	}
}
