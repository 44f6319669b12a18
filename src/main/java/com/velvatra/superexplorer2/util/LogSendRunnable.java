/*
 * Run on the UI thread by LogSendThread once the logcat dump and mounts copy exist, handing both
 * files to Utils.sendWithEmail.
 */
package com.velvatra.superexplorer2.util;

import java.io.File;

class LogSendRunnable implements Runnable {
	final LogSendThread owner;
	final File logFile;
	final File mountsFile;

	LogSendRunnable(LogSendThread owner, File logFile, File mountsFile) {
		this.owner = owner;
		this.logFile = logFile;
		this.mountsFile = mountsFile;
	}

	@Override
	public void run() {
		Utils.sendWithEmail(owner.activity, logFile, mountsFile);
	}
}
