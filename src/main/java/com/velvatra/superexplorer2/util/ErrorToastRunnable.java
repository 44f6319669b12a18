/*
 * Shows a fixed error toast when LogSendThread fails to collect the logs.
 */
package com.velvatra.superexplorer2.util;

import com.velvatra.superexplorer2.SEApp;

class ErrorToastRunnable implements Runnable {
	final LogSendThread owner;

	ErrorToastRunnable(LogSendThread owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		SEApp.toast("Well, shit happens :(");
	}
}
