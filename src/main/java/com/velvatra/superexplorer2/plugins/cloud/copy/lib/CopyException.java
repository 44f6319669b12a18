/*
 * Failed Copy API response paired with the error body the server returned; toString adds that
 * error's "code:message" text on a new line.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy.lib;

import ch.boye.httpclientandroidlib.HttpResponse;

import com.velvatra.superexplorer2.common.exceptions.HttpResponseException;
import com.velvatra.superexplorer2.plugins.cloud.copy.lib.model.ApiError;

public class CopyException extends HttpResponseException {

	ApiError mError;

	public CopyException(HttpResponse response, ApiError error) {
		super(response);
		mError = error;
	}

	@Override
	public String toString() {
		return super.toString() + "\n" + mError.toString();
	}
}
