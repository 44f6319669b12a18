/*
 * Error body from the Box API: an error code plus an optional description. toString gives
 * "code:description", or just the code.
 */
package com.velvatra.superexplorer2.plugins.cloud.box.lib.model;

public class BoxError {

	private String error;
	private String error_description;

	public String getError() {
		// A missing code is replaced and stored the first time it is read, so neither this getter
		// nor toString returns null for it.
		if (error == null) {
			// unknown error
			error = "unknown_error";
		}

		return error;
	}

	public String getErrorDescription() {
		return error_description;
	}

	@Override
	public String toString() {
		if (error_description != null) {
			return this.getError() + ":" + error_description;
		} else {
			return this.getError();
		}
	}
}
