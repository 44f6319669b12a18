/*
 * Default receiver for a finished shortcut intent from Utils.createShortcutIntent: it broadcasts
 * the INSTALL_SHORTCUT intent, then toasts that the shortcut was created.
 */
package com.velvatra.superexplorer2.util;

import android.content.Context;
import android.content.Intent;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;

final class ShortcutReturn implements AsyncReturn<Intent> {
	final Context context;

	ShortcutReturn(Context context) {
		this.context = context;
	}

	@Override
	public void onReturn(Intent intent) {
		context.sendBroadcast(intent);
		SEApp.toast(R.string.shortcut_created);
	}
}
