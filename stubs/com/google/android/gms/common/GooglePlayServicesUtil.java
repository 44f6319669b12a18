// Stand-in for Google Play services (play-services-base), not the real library. Play services are
// never present here: availability answers SERVICE_MISSING and the error dialog says so.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}

	/**
	 * Shows a dialog for the error; false when there is nothing to show (SUCCESS). The request
	 * code would start a resolution, which this stand-in never has.
	 */
	public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return false;
		}
		new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage(errorCode == ConnectionResult.SERVICE_MISSING
						? "This feature needs Google Play services, which are missing on this device."
						: "Google Play services are not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.show();
		return true;
	}
}
