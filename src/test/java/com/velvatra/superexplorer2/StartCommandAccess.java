package com.velvatra.superexplorer2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.List;

/** Lets tests in other packages start the program as the start command does (StartCommand's helpers). */
public final class StartCommandAccess {

	private StartCommandAccess() {
	}

	/**
	 * Starts the activity the intent resolves to. The operations service is also bound by its own
	 * intent, since StartCommand.bindServices hands every binding the binder of the last service.
	 */
	public static Activity launch(Intent intent) throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		Class<? extends android.app.Service> type = com.velvatra.superexplorer2.operations.OperationExecutor.class;
		android.app.Service service = org.robolectric.Robolectric.buildService(type).create().get();
		org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
				new android.content.ComponentName(app, type), service.onBind(new Intent(app, type)));
		return StartCommand.launch(intent);
	}

	public static List<String> shownTexts(View view) {
		return StartCommand.shownTexts(view);
	}
}
