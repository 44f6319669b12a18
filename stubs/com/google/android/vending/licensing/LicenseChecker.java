// Stand-in for the Google Play Licensing library (LVL), not the real one. Only onDestroy is
// called (Plugin.destroyChecker); nothing here grants a licence.
package com.google.android.vending.licensing;

public class LicenseChecker {

	/** Releases the connection to the licence service; this stand-in holds none. */
	public synchronized void onDestroy() {
	}
}
