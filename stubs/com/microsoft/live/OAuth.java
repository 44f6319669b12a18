// Stand-in for the Live SDK for Android, not the real one: OAuth 2.0 names.
package com.microsoft.live;

public final class OAuth {

	private OAuth() {
	}

	/** The response_type of an authorize request (sent lowercase). */
	public enum ResponseType {
		CODE
	}
}
