// Stand-in for the Live SDK for Android, not the real one: an API call failed (network, or a
// reply that was not JSON). Errors the service reports come back in the result's "error" object.
package com.microsoft.live;

public class LiveOperationException extends Exception {

	public LiveOperationException(String message) {
		super(message);
	}

	public LiveOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
