/*
 * Runs off the UI thread to dump logcat and copy /proc/mounts into mounts.txt in the app's files
 * folder. It then posts LogSendRunnable to the UI thread, or ErrorToastRunnable if any IOException
 * occurs.
 */
package com.velvatra.superexplorer2.util;

import android.app.Activity;

import java.io.File;
import java.io.IOException;

final class LogSendThread extends Thread {
	final Activity activity;

	LogSendThread(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			File logFile = Utils.readLogcat();

			File bashLog = new File(activity.getFilesDir(), "mounts.txt");
			Utils.copyFile("/proc/mounts", bashLog.getAbsolutePath());

			activity.runOnUiThread(new LogSendRunnable(this, logFile, bashLog));
		} catch (IOException e) {
			activity.runOnUiThread(new ErrorToastRunnable(this));
		}
	}
}
