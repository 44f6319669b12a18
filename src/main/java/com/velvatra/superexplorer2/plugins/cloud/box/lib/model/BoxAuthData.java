/*
 * OAuth2 token set whose age is measured from construction; isExpired compares whole elapsed
 * seconds with expires_in.
 */
package com.velvatra.superexplorer2.plugins.cloud.box.lib.model;

public class BoxAuthData {

	private String refresh_token;
	private String access_token;
	private int expires_in;
	private long timestamp;

	public BoxAuthData() {
		timestamp = System.currentTimeMillis();
	}

	public BoxAuthData(String refreshToken) {
		this();
		refresh_token = refreshToken;
	}

	public String getAccessToken() {
		return access_token;
	}

	public int getExpiresIn() {
		return expires_in;
	}

	public String getRefreshToken() {
		return refresh_token;
	}

	/**
	 * Integer division drops fractions, so with expires_in 3600 a token 3599.9 s old is still
	 * valid. If expires_in is left at 0, as after the refresh-token constructor, the token counts
	 * as expired at once.
	 */
	public boolean isExpired() {
		long current = System.currentTimeMillis();
		long diff = (current - timestamp) / 1000;
		return diff >= expires_in;
	}
}
