package com.velvatra.superexplorer2.common.interfaces;

import android.os.Handler;
import android.os.Looper;

/**
 * Work run on a Handler, either repeatedly or once after a delay.
 * <p>
 * run() executes the work now and repeats it every getDelay() ms until cancelled; runDelayed()
 * starts the same repetition after one delay. runDelayedOnce() and run(long) execute the work a
 * single time later. Repeated runs post this object itself, so mHandler.removeCallbacks(this)
 * also stops the repetition.
 */
public abstract class ScheduledRunnable implements Runnable {

	protected final Handler mHandler;
	private final long delay;

	private volatile boolean repeating;
	private volatile boolean oncePending;
	private volatile boolean restartPending;

	private final Runnable onceRunnable = new Runnable() {
		@Override
		public void run() {
			oncePending = false;
			runBitchRun();
		}
	};

	/**
	 * Runs on the main thread.
	 */
	public ScheduledRunnable(long delayMs) {
		this(new Handler(Looper.getMainLooper()), delayMs);
	}

	public ScheduledRunnable(Handler handler, long delayMs) {
		mHandler = handler;
		delay = delayMs;
	}

	protected abstract void runBitchRun();

	/**
	 * Called by run() before the first execution that follows cancel().
	 */
	protected void onRestart() {
	}

	/**
	 * Executes the work now, then every getDelay() ms. The next run is posted before the work
	 * executes, so the work may cancel its own repetition.
	 */
	@Override
	public void run() {
		if (restartPending) {
			restartPending = false;
			onRestart();
		}
		mHandler.removeCallbacks(this);
		repeating = true;
		mHandler.postDelayed(this, delay);
		runBitchRun();
	}

	/**
	 * Executes the work once, after the given delay, replacing a single run already waiting.
	 */
	public void run(long delayMs) {
		mHandler.removeCallbacks(onceRunnable);
		oncePending = true;
		mHandler.postDelayed(onceRunnable, delayMs);
	}

	/**
	 * Starts the repetition after one delay.
	 */
	public void runDelayed() {
		mHandler.removeCallbacks(this);
		repeating = true;
		mHandler.postDelayed(this, delay);
	}

	/**
	 * Executes the work once after the delay, unless a single run is already waiting.
	 */
	public void runDelayedOnce() {
		if (!oncePending) {
			oncePending = true;
			mHandler.postDelayed(onceRunnable, delay);
		}
	}

	/**
	 * Stops a running repetition after executing the work one last time, now, on the calling
	 * thread.
	 */
	public void cancelAfterExecution() {
		if (repeating) {
			cancel(false);
			runBitchRun();
		}
	}

	/**
	 * Removes every waiting run; the next run() calls onRestart().
	 */
	public void cancel() {
		cancel(true);
	}

	/**
	 * Removes every waiting run. With restart false the next run() does not call onRestart().
	 */
	public void cancel(boolean restart) {
		mHandler.removeCallbacks(this);
		mHandler.removeCallbacks(onceRunnable);
		repeating = false;
		oncePending = false;
		if (restart) {
			restartPending = true;
		}
	}

	/**
	 * True while a run is waiting, repeated or single.
	 */
	public boolean isSheduled() {
		return repeating || oncePending;
	}

	public long getDelay() {
		return delay;
	}
}
