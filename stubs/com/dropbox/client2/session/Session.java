// Stand-in for the Dropbox Android SDK 1.x, not the real one: what DropboxAPI needs from a
// session, an HTTP client and a way to authorise its requests.
package com.dropbox.client2.session;

import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.client.HttpClient;

public interface Session {

	/** DROPBOX: the whole Dropbox rather than one app folder. */
	enum AccessType {
		DROPBOX
	}

	HttpClient getHttpClient();

	/** Adds the credentials to a request. */
	void sign(HttpRequest request);
}
