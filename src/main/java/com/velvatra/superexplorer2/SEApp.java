/*
 * Application subclass that publishes itself statically, wraps its Resources in SEResources, and
 * keeps process-wide preferences, a main-thread handler, a single toast and a pair of wake and
 * Wi-Fi locks. attachBaseContext sets the static context and resets the preferences cache first.
 * onCreate then builds the handler and loads the preferences. acquireWakeLock and releaseLock work
 * as a pair, and the analytics-style send methods all funnel into sendEvent.
 */
package com.velvatra.superexplorer2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.widget.Toast;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.ResUtils;

import inside.android.sdk.InsideApplication;

import java.io.File;

/**
 * appContext is held statically so get(), getPreferences() and toast() work anywhere once the
 * base context is attached, and handler() once onCreate has run. Before that they fail.
 */
public class SEApp extends Application {

	// Statics
	@SuppressWarnings("FieldCanBeLocal")
	static Toast sToast;
	private static Context appContext;
	/**
	 * Filled lazily by getPreferences and cleared in attachBaseContext, so it is rebuilt from the
	 * newly attached context.
	 */
	private static SharedPreferences preferences;

	// Locks
	private static PowerManager.WakeLock wakeLock;
	/**
	 * Taken together with wakeLock in acquireWakeLock; either one may be null while the other is
	 * held.
	 */
	private static WifiManager.WifiLock wifiLock;

	// non-statics
	Handler mainHandler;
	/**
	 * Created on the first getResources call and reused after that; getOriginalResources bypasses
	 * it.
	 */
	private Resources wrappedResources;

	@Override
	public void onCreate() {
		// Set before the calls below so get() and getPreferences() resolve to this instance while
		// they run.
		appContext = this;

		InsideApplication.init(this);

		mainHandler = new Handler(Looper.getMainLooper());

		// Warms the preferences cache before super.onCreate.
		getPreferences();

		super.onCreate();
	}

	@Override
	public Resources getResources() {
		if(wrappedResources == null) {
			wrappedResources = new SEResources(super.getResources());
		}
		return wrappedResources;
	}

	public Resources getOriginalResources() {
		return super.getResources();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Set here already: the host may ask for the resources (and so the preferences) before
		// onCreate.
		appContext = this;
		preferences = null;
		MultiDex.install(this);
	}

	public static SEApp get() {
		return (SEApp)appContext;
	}

	public static Handler handler() {
		return get().mainHandler;
	}

	public File getExternalDataDirectory() {
		File external = Environment.getExternalStorageDirectory();
		// Falls back to /sdcard, giving for example /sdcard/Android/data/<package name>.
		if(external == null) {
			external = new File("/sdcard");
		}
		external = new File(external, "Android/data/" + getPackageName());
		return external;
	}

	@Override
	public File getExternalCacheDir() {
		File cacheDir = super.getExternalCacheDir();
		// When the platform gives no external cache dir, <external data dir>/cache is used
		// instead.
		if(cacheDir == null) {
			cacheDir = new File(getExternalDataDirectory(), "cache");
		}

		// Created on demand; the path is returned whether or not mkdirs succeeds.
		if(!cacheDir.exists()) {
			//noinspection ResultOfMethodCallIgnored
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	public File getExternalTempDir() {
		// Lives under the directory from getExternalCacheDir, so it inherits that fallback.
		File temp = new File(getExternalCacheDir(), "temp");
		if(!temp.exists()) {
			//noinspection ResultOfMethodCallIgnored
			temp.mkdirs();
		}
		return temp;
	}

	public static Resources getRes() {
		return get().getResources();
	}

	public static SharedPreferences getPreferences() {
		if(preferences == null) {
			preferences =
					PreferenceManager.getDefaultSharedPreferences(appContext);
		}
		return preferences;
	}

	public static void acquireWakeLock() {
		// Does nothing while a wake lock is already held, so repeated calls do not stack locks and
		// one releaseLock undoes them.
		if(wakeLock == null || !wakeLock.isHeld()) {
			try {
				SharedPreferences prefs = getPreferences();
				boolean keepScreenOn = prefs.getBoolean("keep_screen_on", false);

				PowerManager pwr = (PowerManager)get().getSystemService(POWER_SERVICE);

				// The keep_screen_on preference picks a dim-screen lock over a partial one.
				wakeLock = pwr.newWakeLock(keepScreenOn ?
						PowerManager.SCREEN_DIM_WAKE_LOCK :
						PowerManager.PARTIAL_WAKE_LOCK, "SolidExplorer");
				wakeLock.acquire();

				WifiManager wifi =
						(WifiManager)get().getSystemService(WIFI_SERVICE);
				if(wifi != null) {
					// High-performance Wi-Fi mode is used from API 12; older devices get the full
					// mode.
					int type = Build.VERSION.SDK_INT >= 12 ?
							WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
					wifiLock = wifi.createWifiLock(type, "SE");
					wifiLock.acquire();
				}
			} catch(Exception e) {
				// Any failure is only logged, which can leave the wake lock held without a Wi-Fi
				// lock.
				e.printStackTrace();
			}
		}
	}

	public static void releaseLock() {
		// Each lock is released and cleared on its own, so a partial acquire still releases
		// whatever was taken.
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

		if(wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Once the UI is hidden, the thumbnail cache is dropped to free memory.
		if(level == TRIM_MEMORY_UI_HIDDEN) {
			ThumbnailManager.getInstance().clear();
		}
	}

	public static void toast(final String message) {
		// Posted to the main thread so callers on any thread can use it; the previous toast is
		// cancelled so only the latest message shows.
		handler().post(new Runnable() {
			@Override
			public void run() {
				if(sToast != null) {
					sToast.cancel();
				}
				sToast = Toast.makeText(get(), message, Toast.LENGTH_SHORT);
				sToast.show();
			}
		});
	}

	public static void toast(int resId) {
		toast(ResUtils.getString(resId));
	}

	public static void sendEvent(String category, String action, String label) {

	}

	public static void sendMenuOptionEvent(String name) {
		sendEvent("Menu Items", "Choice", name);
	}

	public static void sendPreferenceEvent(String key, Object value) {
		// A null value is sent as the string "null" instead of failing on toString.
		if(value == null) {
			value = "null";
		}
		sendEvent("Preferences", key, value.toString());
	}

	public static void sendBehaviorEvent(String action, String label) {
		sendEvent("Behavior", action, label);
	}

	public static void sendBehaviorEvent(String action) {
		sendEvent("Behavior", action, "");
	}

	public static void sendPluginEvent(String plugin) {
		sendEvent("Plugin usage", "Launch", plugin);
	}

	public static void sendPurchaseInfo(SkuDetails skuDetails,
										TransactionDetails transactionDetails) {

	}

	public static void setAnalyticsEnabled(boolean enabled) {

	}
}
