package com.velvatra.superexplorer2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.List;

/** Lets tests in other packages start the program as the start command does (StartCommand's helpers). */
public final class StartCommandAccess {

	private StartCommandAccess() {
	}

	/** Starts the activity the intent resolves to, with the app's services bound as the system binds them. */
	public static Activity launch(Intent intent) throws Exception {
		return StartCommand.launch(intent);
	}

	public static List<String> shownTexts(View view) {
		return StartCommand.shownTexts(view);
	}

	public static void screenshot(Activity activity, java.io.File out) throws Exception {
		StartCommand.screenshot(activity, out);
	}
}
