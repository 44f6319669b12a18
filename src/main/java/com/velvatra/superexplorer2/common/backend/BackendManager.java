package com.velvatra.superexplorer2.common.backend;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.backend.seApi.SeApi;

/**
 * Holds the one client of the app's backend (colour schemes, licence and redeem calls).
 */
public final class BackendManager {

	/** System property naming another root URL of the backend (e.g. a replacement server). */
	public static final String ROOT_URL_PROPERTY = "superexplorer2.seapi.root";

	private static SeApi sApi;

	private BackendManager() {
	}

	public static synchronized SeApi getApi() {
		if (sApi == null) {
			SeApi.Builder builder = new SeApi.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), null)
					.setApplicationName(SEApp.get().getPackageName());
			String root = System.getProperty(ROOT_URL_PROPERTY);
			if (root != null) {
				builder.setRootUrl(root);
			}
			sApi = builder.build();
		}
		return sApi;
	}
}
