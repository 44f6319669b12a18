// Stand-in for the Dropbox Android SDK 1.x (API v1), not the real one: base of its errors.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
