package com.velvatra.superexplorer2.common.interfaces;

/**
 * Runnable that can be cancelled before or while it runs. The work itself checks isCanceled()
 * to stop early; a task cancelled before it starts does not run its work at all. The state
 * listener is told when run() is over, whether or not the work ran.
 */
public abstract class CancelRunnable implements Runnable, Cancelable {

	public interface StateListener {
		void onFinish();
	}

	private volatile boolean canceled;
	private volatile StateListener stateListener;

	protected abstract void runBitchRun();

	@Override
	public void run() {
		if (!canceled) {
			runBitchRun();
		}
		StateListener listener = stateListener;
		if (listener != null) {
			listener.onFinish();
		}
	}

	@Override
	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setStateListener(StateListener listener) {
		stateListener = listener;
	}
}
