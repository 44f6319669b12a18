// Stand-in for the Dropbox Android SDK 1.x, not the real one: a file is too large for the
// request. The calls of this stand-in leave size limits to the server, which answers with an HTTP
// status (DropboxServerException) instead.
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {

	public DropboxFileSizeException(String message) {
		super(message);
	}
}
