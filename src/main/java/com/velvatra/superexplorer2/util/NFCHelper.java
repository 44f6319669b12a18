/*
 * Wraps the platform NFC adapter so a set of files can be pushed to another device with Android
 * Beam. One shared instance is created on the first get() and looks up the default adapter once.
 * Both canSendFiles() and send() depend on that adapter being non-null.
 */
package com.velvatra.superexplorer2.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.Collection;

public class NFCHelper {

	private static NFCHelper sInstance;

	/**
	 * Gets NFC compatibility helper
	 */
	public static NFCHelper get() {
		if (sInstance == null)
			sInstance = new NFCHelper();

		return sInstance;
	}

	private NfcAdapter adapter;

	public NFCHelper() {
		// Below Jelly Bean the adapter stays null, so the helper reports no support and send()
		// does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			adapter = NfcAdapter.getDefaultAdapter(SEApp.get());
	}

	/**
	 * Checks if files can be sent over NFC
	 */
	public boolean canSendFiles() {
		return adapter != null;
	}

	/**
	 * Sends files over NFC
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void send(Activity activity, Collection<SEFile> files) {
		if (adapter == null)
			return;

		Uri[] uris = new Uri[files.size()];

		int i = 0;
		for (SEFile file : files)
			uris[i++] = file.uri();

		adapter.setBeamPushUris(uris, activity);

		// From Lollipop the push starts at once; older versions only show a hint asking the user
		// to tap another device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			adapter.invokeBeam(activity);

		} else {
			Toast.makeText(activity, R.string.tap_another_device, Toast.LENGTH_LONG).show();
		}
	}

}
