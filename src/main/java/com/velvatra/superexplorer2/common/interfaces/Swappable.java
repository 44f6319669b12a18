/*
 * Contract for exchanging the items at positions from and to.
 */
package com.velvatra.superexplorer2.common.interfaces;

public interface Swappable {
	public void swap(int from, int to);
}
