/*
 * Implemented by work that can be told to stop.
 */
package com.velvatra.superexplorer2.common.interfaces;

public interface Cancelable {
	public void cancel();
}
