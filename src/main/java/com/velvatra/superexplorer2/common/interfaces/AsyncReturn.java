package com.velvatra.superexplorer2.common.interfaces;

/**
 * Receives the value of an asynchronous call.
 */
public interface AsyncReturn<T> {
	public void onReturn(T result);
}
