package com.velvatra.superexplorer2;

/**
 * Shared constants.
 */
public final class Constants {

	private Constants() {
	}

	/**
	 * One month (30 days) in milliseconds.
	 */
	public static long MONTH() {
		return 30L * 24 * 60 * 60 * 1000;
	}
}
