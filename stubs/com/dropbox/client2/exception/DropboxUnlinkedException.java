// Stand-in for the Dropbox Android SDK 1.x, not the real one: the server refused the access
// token (HTTP 401), so the app must be linked again.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

	public DropboxUnlinkedException(String message) {
		super(message);
	}
}
