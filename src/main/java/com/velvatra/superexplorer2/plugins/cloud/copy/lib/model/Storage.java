/*
 * Gson model of the account's storage figures: used, quota and saved amounts.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy.lib.model;

public class Storage {

	private long used;

	private long quota;

	private long saved;

	public long getUsed() {
		return used;
	}

	public long getQuota() {
		return quota;
	}

	public long getSaved() {
		return saved;
	}
}
