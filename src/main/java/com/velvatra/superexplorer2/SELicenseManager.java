package com.velvatra.superexplorer2;

import com.velvatra.superexplorer2.backend.seApi.model.LicenseResponse;
import com.velvatra.superexplorer2.backend.seApi.model.RedeemStatus;
import com.velvatra.superexplorer2.backend.seApi.model.TrialResponse;
import com.velvatra.superexplorer2.common.backend.BackendManager;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Licence state of the app and of plugins, asked from the SeApi backend for this device
 * ({@link Utils#getUniqueId()}). The last answer is kept in preferences: "license_status"
 * ({@link #STATUS_FULL} or {@link #STATUS_TRIAL}) and "trial_left" (ms, 0 once the trial is
 * over). Nothing is granted without a positive answer from the backend; when it can't be reached
 * the stored answer stays as it was.
 */
public class SELicenseManager {
	/** Component id of the full version, also named by redeemed codes */
	public static final String FULL_VERSION = "full_version";

	public static final String STATUS_FULL = "FULL";
	public static final String STATUS_TRIAL = "TRIAL";

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	private SELicenseManager() {
	}

	/**
	 * Checks the licence state (stored in preferences, see {@link #checkLicense}), then delivers
	 * a new manager on the main thread; call {@link #release()} when done.
	 */
	public static void create(final AsyncReturn<SELicenseManager> callback) {
		final SELicenseManager manager = new SELicenseManager();
		manager.mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					manager.refresh();
				} catch (Exception e) {
					SELog.w(e);
				}
				SEApp.handler().post(new Runnable() {
					@Override
					public void run() {
						callback.onReturn(manager);
					}
				});
			}
		});
	}

	/**
	 * Asks the backend whether the plugin is licensed for this device. Blocks; false when the
	 * backend says no or can't be reached.
	 */
	public static boolean checkPluginLicense(Plugin plugin) {
		try {
			LicenseResponse response = BackendManager.getApi()
					.checkLicense(Utils.getUniqueId(), plugin.getPackage()).execute();
			return response != null && Boolean.TRUE.equals(response.getLicensed());
		} catch (Exception e) {
			SELog.w(e);
			return false;
		}
	}

	/**
	 * Checks the licence state again; the receiver gets the new status, or the error when the
	 * backend can't be reached (the stored status is then left as it was).
	 */
	public void checkLicense(final AsyncResultReceiver<String> receiver) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					receiver.sendSuccess(refresh());
				} catch (Exception e) {
					SELog.w(e);
					receiver.sendFail(e);
				}
			}
		});
	}

	/**
	 * Asks the full version licence, then the trial, and stores the outcome. Blocks.
	 */
	private String refresh() throws Exception {
		String deviceId = Utils.getUniqueId();
		LicenseResponse license = BackendManager.getApi().checkLicense(deviceId, FULL_VERSION).execute();
		String status;
		if (license != null && Boolean.TRUE.equals(license.getLicensed())) {
			status = STATUS_FULL;
			Preferences.put("is_in_trial", false);
		} else {
			TrialResponse trial = BackendManager.getApi().checkTrial(deviceId).execute();
			long left = trial != null && trial.getTimeLeft() != null ? trial.getTimeLeft() : 0;
			if (trial == null || !Boolean.TRUE.equals(trial.getActive())) {
				left = 0;
			}
			status = STATUS_TRIAL;
			Preferences.put("trial_left", Math.max(left, 0L));
			Preferences.put("is_in_trial", true);
		}
		Preferences.put("license_status", status);
		return status;
	}

	/**
	 * Last stored status, null if the backend never answered.
	 */
	public static String getStoredStatus() {
		return Preferences.get("license_status", null);
	}

	/**
	 * Redeems a promo code for this device; the result arrives on the main thread. A redeemed
	 * full version is stored as {@link #STATUS_FULL}.
	 */
	public void redeemCode(final String code, final AsyncResultReceiver<RedeemStatus> receiver) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					RedeemStatus status = BackendManager.getApi().redeemCode(Utils.getUniqueId(), code).execute();
					if (status != null && Boolean.TRUE.equals(status.getSuccessful())
							&& FULL_VERSION.equals(status.getComponentName())) {
						Preferences.put("license_status", STATUS_FULL);
						Preferences.put("is_in_trial", false);
					}
					receiver.sendSuccess(status);
				} catch (Exception e) {
					SELog.w(e);
					receiver.sendFail(e);
				}
			}
		});
	}

	/**
	 * Stops the worker; requests not started yet are dropped.
	 */
	public void release() {
		mExecutor.shutdownNow();
	}
}
