package com.velvatra.superexplorer2.common.interfaces;

import com.velvatra.superexplorer2.common.exceptions.SEException;

/**
 * A request that finishes on a worker thread and may outlive the component that started it (it
 * can be kept with BaseActivity.saveState). The outcome is kept; a receiver set before the
 * request finishes gets it on the main thread, one set afterwards gets it through
 * AsyncResultReceiver.send(request).
 */
public class PendingRequest<T> implements Cancelable {

	private AsyncResult<T> result;
	private boolean failed;
	private boolean canceled;
	private AsyncResultReceiver<T> receiver;

	public void onRequestFinished(T value) {
		finish(new AsyncResult<T>(value), false);
	}

	public void onRequestFailed(SEException exception) {
		finish(new AsyncResult<T>(exception), true);
	}

	private void finish(AsyncResult<T> outcome, boolean failure) {
		AsyncResultReceiver<T> target;
		synchronized (this) {
			result = outcome;
			failed = failure;
			target = receiver;
		}
		if (target != null) {
			target.deliver(outcome);
		}
	}

	public synchronized void setReceiver(AsyncResultReceiver<T> receiver) {
		this.receiver = receiver;
	}

	@Override
	public synchronized void cancel() {
		canceled = true;
	}

	public synchronized boolean isCanceled() {
		return canceled;
	}

	public synchronized boolean isFailed() {
		return result != null && failed;
	}

	public synchronized boolean isSuccessful() {
		return result != null && !failed;
	}

	synchronized AsyncResult<T> getResult() {
		return result;
	}
}
