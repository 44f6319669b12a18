/*
 * Supplies a string by which an object is identified.
 */
package com.velvatra.superexplorer2.common.interfaces;

public interface StringIdentity {
	public String getIdentity();
}
