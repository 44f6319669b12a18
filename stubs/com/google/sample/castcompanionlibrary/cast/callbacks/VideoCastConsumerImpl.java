// Stand-in for the Cast Companion Library, not the real one: the consumer whose callbacks
// VideoCastManager calls. Every callback does nothing unless overridden.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public class VideoCastConsumerImpl {

	/** Called with false when no cast device is found. */
	public void onCastAvailabilityChanged(boolean castPresent) {
	}

	public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
	}

	/** @return true to let the library report the failure to the user */
	public boolean onApplicationConnectionFailed(int errorCode) {
		return true;
	}

	public void onApplicationDisconnected(int errorCode) {
	}

	/** @return true to let the library report the failure to the user */
	public boolean onConnectionFailed(ConnectionResult result) {
		return true;
	}

	public void onFailed(int resourceId, int statusCode) {
	}
}
