// Stand-in for the Live SDK for Android, not the real one: runs a TokenRequest in the background
// and tells its observers on the calling thread.
package com.microsoft.live;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class TokenRequestAsync {

	private final TokenRequest mRequest;
	private final List<OAuthRequestObserver> mObservers = new CopyOnWriteArrayList<>();

	public TokenRequestAsync(TokenRequest request) {
		mRequest = request;
	}

	public void addObserver(OAuthRequestObserver observer) {
		mObservers.add(observer);
	}

	public void execute() {
		final Executor deliver = Dispatch.toCaller();
		Dispatch.background(() -> {
			try {
				final OAuthResponse response = mRequest.execute();
				deliver.execute(() -> {
					for (OAuthRequestObserver observer : mObservers) {
						observer.onResponse(response);
					}
				});
			} catch (final LiveAuthException e) {
				deliver.execute(() -> {
					for (OAuthRequestObserver observer : mObservers) {
						observer.onException(e);
					}
				});
			}
		});
	}
}
