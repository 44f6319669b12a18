package com.velvatra.superexplorer2.util;

/**
 * Called from UI click handlers (drawer, overflow and breadcrumb clicks, check toggles).
 */
public final class Goat {

	private Goat() {
	}

	/**
	 * Nothing in the code says what this call does, so it does nothing.
	 */
	public static void meeee() {
	}
}
