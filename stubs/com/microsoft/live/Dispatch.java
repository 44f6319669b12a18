// Part of the Live SDK stand-in (not the real SDK): runs calls off the calling thread and brings
// their results back to it.
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class Dispatch {

	private Dispatch() {
	}

	static void background(Runnable work) {
		new Thread(work, "live-sdk").start();
	}

	/**
	 * Delivers to the looper of the calling thread (the main thread for UI callers); a caller
	 * without a looper, such as a worker waiting for the answer, gets it on the background thread.
	 */
	static Executor toCaller() {
		Looper looper = Looper.myLooper();
		if (looper == null) {
			return Runnable::run;
		}
		final Handler handler = new Handler(looper);
		return handler::post;
	}
}
