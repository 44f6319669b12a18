package com.velvatra.superexplorer2.common.backend;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.backend.seApi.SeApi;

/**
 * Holds the one client of the app's backend (colour schemes, licence and redeem calls).
 */
public final class BackendManager {

	private static SeApi sApi;

	private BackendManager() {
	}

	public static synchronized SeApi getApi() {
		if (sApi == null) {
			sApi = new SeApi.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), null)
					.setApplicationName(SEApp.get().getPackageName())
					.build();
		}
		return sApi;
	}
}
