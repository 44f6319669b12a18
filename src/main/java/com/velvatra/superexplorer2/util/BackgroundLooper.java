package com.velvatra.superexplorer2.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * One shared background thread with a looper, for short jobs that must not run on the main thread.
 */
public final class BackgroundLooper {
	private static HandlerThread sThread;
	private static Handler sHandler;

	private BackgroundLooper() {
	}

	private static synchronized void init() {
		if (sThread == null) {
			sThread = new HandlerThread("BackgroundLooper");
			sThread.start();
			sHandler = new Handler(sThread.getLooper());
		}
	}

	public static Looper looper() {
		init();
		return sThread.getLooper();
	}

	public static Handler handler() {
		init();
		return sHandler;
	}
}
