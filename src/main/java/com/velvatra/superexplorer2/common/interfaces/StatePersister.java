/*
 * Key-value store for state; the return type of getState is inferred from the caller's assignment.
 */
package com.velvatra.superexplorer2.common.interfaces;

public interface StatePersister {

	public <T> T getState(String key);

	public boolean has(String key);

	public void saveState(String key, Object value);
}
