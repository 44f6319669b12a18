// Stand-in for the Live SDK for Android, not the real one: told how a TokenRequestAsync ended.
package com.microsoft.live;

public interface OAuthRequestObserver {

	void onException(LiveAuthException exception);

	void onResponse(OAuthResponse response);
}
