package com.velvatra.superexplorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.velvatra.superexplorer2.backend.SeApiReplacement;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Trial, purchase, redeem and plugin licences against the loopback replacement of the backend,
 * which refuses every licence, trial and code; billing has no Play service (unpaid).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class LicenceTest {

	@Before
	public void setUp() throws Exception {
		// the app's preferences handle is kept in a static; Robolectric makes a new app (and files) per test
		org.robolectric.util.ReflectionHelpers.setStaticField(com.velvatra.superexplorer2.SEApp.class, "preferences", null);
		SeApiReplacement.start();
		SeApiReplacement.REQUESTS.clear();
		Preferences.put("license_accepted_v2", true);
		// the app's own operations service binds as on a device
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		com.velvatra.superexplorer2.operations.OperationExecutor executor =
				org.robolectric.Robolectric.setupService(com.velvatra.superexplorer2.operations.OperationExecutor.class);
		org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, com.velvatra.superexplorer2.operations.OperationExecutor.class), new android.content.ComponentName(app, com.velvatra.superexplorer2.operations.OperationExecutor.class), executor.onBind(null));
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	private static DialogFragment purchaseDialog(SolidExplorer activity) throws InterruptedException {
		waitFor("purchase dialog", () -> activity.getFragmentManager().findFragmentByTag("purchase_dialog") != null);
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("purchase_dialog");
	}

	@Test
	public void refusedLicenceAndTrialShowBlockingPurchaseDialogAndUnpaidBillingKeepsTrial() throws Exception {
		SolidExplorer activity = (SolidExplorer) StartCommand.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		DialogFragment purchase = purchaseDialog(activity);

		String id = Utils.getUniqueId();
		assertTrue(SeApiReplacement.REQUESTS.contains("POST checkLicense/" + id + "/full_version"));
		assertTrue(SeApiReplacement.REQUESTS.contains("POST checkTrial/" + id));
		assertEquals(SELicenseManager.STATUS_TRIAL, SELicenseManager.getStoredStatus());
		assertEquals(0L, Preferences.get("trial_left", -1L));
		assertTrue(activity.drawer.isUnlockButtonVisible());

		Dialog dialog = purchase.getDialog();
		assertTrue(StartCommand.shownTexts(dialog.getWindow().getDecorView()).contains(ResUtils.getString(R.string.trial_is_over)));
		assertFalse(purchase.isCancelable());

		// Buy: the purchase flow of billing without a Play service buys nothing
		dialog.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(SELicenseManager.STATUS_TRIAL, SELicenseManager.getStoredStatus());
		assertTrue(purchase.isAdded());

		// Later: the app closes while the trial is over
		dialog.findViewById(R.id.button2).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void redeemCodeRefusedByTheServerSaysInvalidAndKeepsTrial() throws Exception {
		SolidExplorer activity = (SolidExplorer) StartCommand.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		DialogFragment purchase = purchaseDialog(activity);
		purchase.getDialog().findViewById(R.id.redeem).performClick();
		ShadowLooper.idleMainLooper();

		DialogFragment redeem = (DialogFragment) activity.getFragmentManager().findFragmentByTag("redeem_code");
		assertNotNull(redeem);
		// the dialog redeems once its licence manager has arrived
		java.lang.reflect.Field manager = redeem.getClass().getDeclaredField("licenseManager");
		manager.setAccessible(true);
		waitFor("licence manager", () -> {
			try {
				return manager.get(redeem) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});

		EditText input = (EditText) redeem.getDialog().findViewById(R.id.input);
		input.setText("FREE-FULL-VERSION");
		assertNull(input.getError());
		redeem.getDialog().findViewById(R.id.button1).performClick();
		waitFor("redeem answer", () -> input.getError() != null);

		assertEquals(ResUtils.getString(R.string.promo_code_invalid), input.getError().toString());
		assertTrue(SeApiReplacement.REQUESTS.contains("POST redeemCode/" + Utils.getUniqueId() + "/FREE-FULL-VERSION"));
		assertEquals(SELicenseManager.STATUS_TRIAL, SELicenseManager.getStoredStatus());
		assertTrue(redeem.isAdded());
	}

	@Test
	public void pluginWithKeyIsRefusedByTheLicenceServer() throws Exception {
		Plugin plugin = new Plugin() {
			@Override
			public int getInterfaceCount(int type) {
				return 0;
			}

			@Override
			public PluginInterface getInterface(Identifier id) {
				return null;
			}

			@Override
			public int getTypes() {
				return ICON_SET;
			}

			@Override
			public String getPublicKey() {
				return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtest";
			}
		};
		plugin.setPackage("com.example.iconpack");

		AtomicReference<Boolean> licensed = new AtomicReference<>();
		plugin.checkLicenseAsync(licensed::set);
		waitFor("licence answer", () -> licensed.get() != null);

		assertFalse(licensed.get());
		assertTrue(SeApiReplacement.REQUESTS.contains("POST checkLicense/" + Utils.getUniqueId() + "/com.example.iconpack"));
	}
}
