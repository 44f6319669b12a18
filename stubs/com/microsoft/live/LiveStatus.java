// Stand-in for the Live SDK for Android, not the real one: the sign-in state reported to
// LiveAuthListener.
package com.microsoft.live;

public enum LiveStatus {
	/** Nothing is known about a session, e.g. after logout. */
	UNKNOWN,
	/** Signed in, with a session. */
	CONNECTED
}
