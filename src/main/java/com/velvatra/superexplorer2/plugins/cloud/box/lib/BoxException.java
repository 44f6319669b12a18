/*
 * HTTP failure from the Box API that carries the parsed error body. getMessage returns only the
 * description, which is null when the body had none, while toString adds the error code and
 * description on a second line.
 */
package com.velvatra.superexplorer2.plugins.cloud.box.lib;

import ch.boye.httpclientandroidlib.HttpResponse;

import com.velvatra.superexplorer2.common.exceptions.HttpResponseException;
import com.velvatra.superexplorer2.plugins.cloud.box.lib.model.BoxError;

public class BoxException extends HttpResponseException {

	private BoxError error;

	public BoxException(HttpResponse response, BoxError error) {
		super(response);
		this.error = error;
	}

	public BoxError getError() {
		return error;
	}

	@Override
	public String getMessage() {
		return error.getErrorDescription();
	}

	@Override
	public String toString() {
		return super.toString() + "\n" + error.toString();
	}
}
