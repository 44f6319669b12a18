package com.velvatra.superexplorer2.plugins.cloud.box.lib.model;

/**
 * Storage figures are in bytes; free space is getSpaceAmount() minus getSpaceUsed().
 */
public class BoxUser {

	private String name;
	private String login;
	private long space_amount;
	private long space_used;

	/**
	 * @return The name of this user.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return The login of this user.
	 */
	public String getLogin() {
		return this.login;
	}

	/**
	 * @return The total amount of storage that this user has (in bytes).
	 */
	public long getSpaceAmount() {
		return this.space_amount;
	}

	/**
	 * @return The amount of storage that the user is currently using (in
	 *         bytes);
	 */
	public long getSpaceUsed() {
		return this.space_used;
	}
}
