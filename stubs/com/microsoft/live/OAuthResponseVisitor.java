// Stand-in for the Live SDK for Android, not the real one.
package com.microsoft.live;

public interface OAuthResponseVisitor {

	void visit(OAuthSuccessfulResponse response);

	void visit(OAuthErrorResponse response);
}
