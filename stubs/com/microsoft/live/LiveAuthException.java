// Stand-in for the Live SDK for Android, not the real one: sign-in failed.
package com.microsoft.live;

public class LiveAuthException extends Exception {

	public LiveAuthException(String message) {
		super(message);
	}

	public LiveAuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
