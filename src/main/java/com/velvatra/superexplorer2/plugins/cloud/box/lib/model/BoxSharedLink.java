/*
 * Holds the direct download URL of a shared link, read through getDownloadUrl.
 */
package com.velvatra.superexplorer2.plugins.cloud.box.lib.model;

public class BoxSharedLink {

	private String download_url;

	public String getDownloadUrl() {
		return download_url;
	}
}
