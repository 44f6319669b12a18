// Stand-in for the Dropbox Android SDK 1.x, not the real one: the server's reply was not the
// expected JSON.
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {

	public DropboxParseException(String message) {
		super(message);
	}
}
