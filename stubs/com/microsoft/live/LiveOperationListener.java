// Stand-in for the Live SDK for Android, not the real one: the end of an asynchronous call.
package com.microsoft.live;

public interface LiveOperationListener {

	void onComplete(LiveOperation operation);

	void onError(LiveOperationException exception, LiveOperation operation);
}
