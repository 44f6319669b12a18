package com.velvatra.superexplorer2.common.interfaces;

/**
 * Holds either a value or the exception that prevented it.
 */
public class AsyncResult<T> {

	private final T result;
	private final Exception exception;

	public AsyncResult(T result) {
		this.result = result;
		this.exception = null;
	}

	public AsyncResult(Exception exception) {
		this.result = null;
		this.exception = exception;
	}

	/**
	 * Returns the value, or throws the stored exception.
	 */
	public T getResult() throws Exception {
		if (exception != null) {
			throw exception;
		}
		return result;
	}
}
