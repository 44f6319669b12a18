// Stand-in for the Dropbox Android SDK 1.x, not the real one: the server answered with an HTTP
// error status, kept in error.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

	/** The HTTP status code, e.g. 404 or 409. */
	public final int error;

	public DropboxServerException(int error, String reason) {
		super(reason == null ? "HTTP " + error : "HTTP " + error + ": " + reason);
		this.error = error;
	}
}
