package com.velvatra.superexplorer2.common.interfaces;

import com.velvatra.superexplorer2.SEApp;

/**
 * Receives a result sent from any thread. onResultReceived always runs later on the main thread,
 * also when the sender is the main thread itself.
 */
public abstract class AsyncResultReceiver<T> {

	public abstract void onResultReceived(AsyncResult<T> result);

	public void sendSuccess(T result) {
		deliver(new AsyncResult<T>(result));
	}

	public void sendFail(Exception exception) {
		deliver(new AsyncResult<T>(exception));
	}

	/**
	 * Delivers the outcome of a finished request; an unfinished request delivers nothing.
	 */
	public void send(PendingRequest<T> request) {
		AsyncResult<T> result = request.getResult();
		if (result != null) {
			deliver(result);
		}
	}

	void deliver(final AsyncResult<T> result) {
		SEApp.handler().post(new Runnable() {
			@Override
			public void run() {
				onResultReceived(result);
			}
		});
	}
}
