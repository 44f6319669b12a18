/*
 * Gson model of a Copy API error body: a numeric code and a message, printed as code:message.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy.lib.model;

public class ApiError {

	private int error;

	private String message;

	public int getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return error + ":" + message;
	}
}
