// Stand-in for Google Play services (play-services-basement), not the real library: status codes
// and the result handed to cast connection callbacks.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int mStatusCode;

	public ConnectionResult(int statusCode) {
		mStatusCode = statusCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + (mStatusCode == SUCCESS ? "SUCCESS" : mStatusCode == SERVICE_MISSING ? "SERVICE_MISSING" : String.valueOf(mStatusCode)) + "}";
	}
}
