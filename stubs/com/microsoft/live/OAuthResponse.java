// Stand-in for the Live SDK for Android, not the real one: the answer of the token endpoint.
package com.microsoft.live;

public interface OAuthResponse {

	void accept(OAuthResponseVisitor visitor);
}
