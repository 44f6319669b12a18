/*
 * Account details from a reply; the storage figures arrive as text and are parsed on each call,
 * and null or non-numeric text gives 0.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model;

public class UserInfo {

	private String used_storage_size;
	private String storage_limit;
	private String first_name;

	public long getUsedStorageSize() {
		long res = 0L;
		try {
			res = Long.parseLong(used_storage_size);
		} catch(NumberFormatException e) {
		}
		return res;
	}

	public long getStorageLimit() {
		long res = 0L;
		try {
			res = Long.parseLong(storage_limit);
		} catch(NumberFormatException e) {
		}
		return res;
	}

	public String getFirstName() {
		return first_name;
	}
}
