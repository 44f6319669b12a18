/*
 * Requests the soft keyboard for one view; Utils.showKeyboard posts it to the app handler after a
 * delay the caller chooses.
 */
package com.velvatra.superexplorer2.util;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velvatra.superexplorer2.SEApp;

final class ShowKeyboardRunnable implements Runnable {
	final View view;

	ShowKeyboardRunnable(View view) {
		this.view = view;
	}

	@Override
	public void run() {
		InputMethodManager inputManager = (InputMethodManager) SEApp.get().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(view, 0);
	}
}
