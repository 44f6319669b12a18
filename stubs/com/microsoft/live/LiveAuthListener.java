// Stand-in for the Live SDK for Android, not the real one.
package com.microsoft.live;

public interface LiveAuthListener {

	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
