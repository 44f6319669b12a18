/*
 * Checks how the app treats a trial, a purchase, a redeem code and a plugin licence when the
 * loopback backend replacement refuses them all. Before each test, setUp resets the static
 * preferences handle, starts the replacement and clears its request log, so each test only sees
 * the requests made by its own launch; tearDown stops the replacement. Each test starts the main
 * activity the way the launcher does, then waits on the request log, the stored licence status and
 * the views. Answers arrive asynchronously, so waitFor and ShadowLooper idling run pending
 * main-thread work between checks.
 */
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

	/**
	 * Clearing the static first means the Preferences.put below writes into this test's new app
	 * and not into a handle left from an earlier test.
	 */
	@Before
	public void setUp() throws Exception {
		// the app's preferences handle is kept in a static; Robolectric makes a new app (and files) per test
		org.robolectric.util.ReflectionHelpers.setStaticField(com.velvatra.superexplorer2.SEApp.class, "preferences", null);
		SeApiReplacement.start();
		// Emptied so the contains checks below only match requests made during this test.
		SeApiReplacement.REQUESTS.clear();
		// Set before launch so the start is not held up by the terms.
		Preferences.put("license_accepted_v2", true);
		// the app's own operations service binds as on a device
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// setupService creates the executor, and the shadow hands its binder to any bindService
		// call for that intent, so the app's binding succeeds without a system service manager.
		com.velvatra.superexplorer2.operations.OperationExecutor executor =
				org.robolectric.Robolectric.setupService(com.velvatra.superexplorer2.operations.OperationExecutor.class);
		org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, com.velvatra.superexplorer2.operations.OperationExecutor.class), new android.content.ComponentName(app, com.velvatra.superexplorer2.operations.OperationExecutor.class), executor.onBind(null));
	}

	/**
	 * Checks the condition first, so a condition that already holds returns without idling.
	 * Otherwise each round runs the queued main-looper tasks and sleeps 20 ms so background
	 * threads can post results. Once 20 s have passed, fail ends the test.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/**
	 * The dialog is added after the licence answers come back, so its tag is polled for before the
	 * lookup; the cast assumes that tag always holds a DialogFragment.
	 */
	private static DialogFragment purchaseDialog(SolidExplorer activity) throws InterruptedException {
		waitFor("purchase dialog", () -> activity.getFragmentManager().findFragmentByTag("purchase_dialog") != null);
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("purchase_dialog");
	}

	@org.junit.After
	public void tearDown() {
		SeApiReplacement.stop();
	}

	@Test
	public void refusedLicenceAndTrialShowBlockingPurchaseDialogAndUnpaidBillingKeepsTrial() throws Exception {
		// With the licence and the trial both refused, the launch alone should bring up the
		// purchase dialog.
		SolidExplorer activity = (SolidExplorer) StartCommand.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		DialogFragment purchase = purchaseDialog(activity);

		String id = Utils.getUniqueId();
		// Both checks carry the device's unique id; the licence check also names the full_version
		// product.
		assertTrue(SeApiReplacement.REQUESTS.contains("POST checkLicense/" + id + "/full_version"));
		assertTrue(SeApiReplacement.REQUESTS.contains("POST checkTrial/" + id));
		assertEquals(SELicenseManager.STATUS_TRIAL, SELicenseManager.getStoredStatus());
		// The default of -1 tells an absent value apart from a stored 0, so this proves the
		// refused trial stored zero days left.
		assertEquals(0L, Preferences.get("trial_left", -1L));
		assertTrue(activity.drawer.isUnlockButtonVisible());

		Dialog dialog = purchase.getDialog();
		assertTrue(StartCommand.shownTexts(dialog.getWindow().getDecorView()).contains(ResUtils.getString(R.string.trial_is_over)));
		// Not cancelable: while the trial is over, Back or an outside tap cannot dismiss the
		// offer.
		assertFalse(purchase.isCancelable());

		// Buy with no billing service bound starts nothing, and the status and the dialog stay as
		// they were.
		dialogBuysNothing(activity, dialog);
		assertEquals(SELicenseManager.STATUS_TRIAL, SELicenseManager.getStoredStatus());
		assertTrue(purchase.isAdded());

		// Later: the app closes while the trial is over
		dialog.findViewById(R.id.button2).performClick();
		// The click's result is queued on the main looper, so it is run before checking that the
		// activity finishes.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	/** In the trial the drawer's "Unlock the full version" prompt opens the purchase dialog; unpaid billing unlocks nothing. */
	@Test
	public void unlockPromptOpensThePurchaseDialog() throws Exception {
		// the backend on a loopback port closed again does not answer: with no licence state the app counts a trial with its days left
		int closed;
		// Port 0 lets the system pick a free loopback port; try-with-resources closes the socket,
		// so nothing listens there and connections to it fail.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		// The replacement is stopped and the backend root is pointed at the closed port through
		// the system property, so every backend call fails instead of being refused.
		SeApiReplacement.stop();
		System.setProperty(com.velvatra.superexplorer2.common.backend.BackendManager.ROOT_URL_PROPERTY, "http://127.0.0.1:" + closed + "/_ah/api/");
		SolidExplorer activity = (SolidExplorer) StartCommand.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// With no answer the app counts a trial that still has days, so the unlock prompt shows
		// but no purchase dialog opens by itself.
		waitFor("unlock prompt", () -> activity.drawer.isUnlockButtonVisible());
		assertNull(activity.getFragmentManager().findFragmentByTag("purchase_dialog"));

		((com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.LEFT, false);
		// The drawer is opened without animation and the looper is idled so the prompt's view is
		// laid out before it is clicked.
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.unlock_full_prompt).performClick();
		DialogFragment purchase = purchaseDialog(activity);
		dialogBuysNothing(activity, purchase.getDialog());
		// Later closes the offer, not the app
		purchase.getDialog().findViewById(R.id.button2).performClick();
		ShadowLooper.idleMainLooper();
		// Unlike the expired-trial case, Later here only dismisses the dialog and leaves the
		// activity running.
		assertFalse(activity.isFinishing());
	}

	/** Buy: the purchase flow of billing without a Play service buys nothing. */
	private static void dialogBuysNothing(SolidExplorer activity, Dialog dialog) {
		// button1 is Buy; with no billing service nothing can be started for a result, and the
		// stored status must not have become full.
		dialog.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(SELicenseManager.STATUS_FULL.equals(SELicenseManager.getStoredStatus()));
	}

	/** Play's billing service set to paid by this test: every purchase goes through. */
	static class PaidBilling extends com.android.vending.billing.IInAppBillingService.Stub {
		/**
		 * A response code of 0 is the success code that every answer below starts from.
		 */
		private static android.os.Bundle ok() {
			android.os.Bundle bundle = new android.os.Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			return bundle;
		}

		@Override public int isBillingSupported(int v, String p, String t) { return 0; }
		@Override public android.os.Bundle getSkuDetails(int v, String p, String t, android.os.Bundle skus) {
			android.os.Bundle bundle = ok();
			// An empty details list: the app gets no prices, but the call still succeeds.
			bundle.putStringArrayList("DETAILS_LIST", new java.util.ArrayList<String>());
			return bundle;
		}
		@Override public android.os.Bundle getBuyIntent(int v, String p, String sku, String t, String payload) {
			android.os.Bundle bundle = ok();
			// The buy answer carries a PendingIntent for the "play.purchase" action. The app
			// starts it for a result, and the test picks that up through
			// getNextStartedActivityForResult.
			bundle.putParcelable("BUY_INTENT", android.app.PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(),
					0, new Intent("play.purchase"), android.app.PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}
		@Override public android.os.Bundle getPurchases(int v, String p, String t, String token) {
			android.os.Bundle bundle = ok();
			// Three empty parallel lists report no owned items, so an earlier purchase cannot
			// unlock the app.
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new java.util.ArrayList<String>());
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new java.util.ArrayList<String>());
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new java.util.ArrayList<String>());
			return bundle;
		}
		@Override public int consumePurchase(int v, String p, String token) { return 0; }
		@Override public int stub(int v, String p, String t) { return 0; }
		/**
		 * The replace, extra-params and history calls reuse the plain buy and purchases answers.
		 */
		@Override public android.os.Bundle getBuyIntentToReplaceSkus(int v, String p, java.util.List<String> old, String sku, String t, String payload) { return getBuyIntent(v, p, sku, t, payload); }
		@Override public android.os.Bundle getBuyIntentExtraParams(int v, String p, String sku, String t, String payload, android.os.Bundle extra) { return getBuyIntent(v, p, sku, t, payload); }
		@Override public android.os.Bundle getPurchaseHistory(int v, String p, String t, String token, android.os.Bundle extra) { return getPurchases(v, p, t, token); }
		@Override public int isBillingSupportedExtraParams(int v, String p, String t, android.os.Bundle extra) { return 0; }
	}

	@Test
	public void paidPurchaseIsConfirmedOnlyByTheLicenceServer() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Maps the billing bind intent to PaidBilling, so the app's bind to the Play package gets
		// this binder.
		org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new android.content.ComponentName("com.android.vending", "InAppBillingService"), new PaidBilling());
		SolidExplorer activity = (SolidExplorer) StartCommand.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// Buy is pressed once; the purchase flow starts only after the billing bind completes,
		// which happens later.
		purchaseDialog(activity).getDialog().findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		// Play's purchase screen opens once the billing service is bound
		org.robolectric.shadows.ShadowActivity.IntentForResult flow = null;
		// Polls up to 100 times with 20 ms pauses, about 2 s in all. flow can still be null after
		// the loop; that case is reported by the assertion at the end.
		for (int i = 0; i < 100 && flow == null; i++) {
			ShadowLooper.idleMainLooper();
			flow = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
			Thread.sleep(20);
		}

		// Play reports the purchase of the full version back to the activity
		SeApiReplacement.REQUESTS.clear();
		// Delivers Play's answer by hand, using the request code the flow was started with
		// (checked at the end) and purchase data for full_version. The test then expects the app
		// to ask the licence server again rather than unlock on this data.
		activity.onActivityResult(32459, android.app.Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName()
						+ "\",\"productId\":\"full_version\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "sig"));
		String id = Utils.getUniqueId();
		// After the purchase result the app runs its licence and trial checks again; the request
		// log was cleared just before, so these are the new requests.
		waitFor("licence asked again", () -> SeApiReplacement.REQUESTS.contains("POST checkTrial/" + id));
		waitFor("purchase dialog again", () -> activity.getFragmentManager().findFragmentByTag("purchase_dialog") != null);

		assertTrue(SeApiReplacement.REQUESTS.contains("POST checkLicense/" + id + "/full_version"));
		// The server refused the licence, so the status stays trial and the unlock prompt stays
		// visible despite the paid purchase.
		assertEquals(SELicenseManager.STATUS_TRIAL, SELicenseManager.getStoredStatus());
		assertTrue(activity.drawer.isUnlockButtonVisible());
		// the one tap on Buy started Play's purchase flow
		assertNotNull("Buy did not start the purchase flow", flow);
		assertEquals(32459, flow.requestCode);
	}

	@Test
	public void redeemCodeRefusedByTheServerSaysInvalidAndKeepsTrial() throws Exception {
		SolidExplorer activity = (SolidExplorer) StartCommand.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		DialogFragment purchase = purchaseDialog(activity);
		// The redeem button on the purchase dialog opens a second dialog tagged "redeem_code",
		// added once the looper is idled.
		purchase.getDialog().findViewById(R.id.redeem).performClick();
		ShadowLooper.idleMainLooper();

		DialogFragment redeem = (DialogFragment) activity.getFragmentManager().findFragmentByTag("redeem_code");
		assertNotNull(redeem);
		// the dialog redeems once its licence manager has arrived
		java.lang.reflect.Field manager = redeem.getClass().getDeclaredField("licenseManager");
		manager.setAccessible(true);
		// BooleanSupplier cannot throw checked exceptions, so IllegalAccessException is wrapped in
		// an unchecked one.
		waitFor("licence manager", () -> {
			try {
				return manager.get(redeem) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});

		EditText input = (EditText) redeem.getDialog().findViewById(R.id.input);
		input.setText("FREE-FULL-VERSION");
		// No error before submitting, so the error awaited below can only come from the server's
		// answer.
		assertNull(input.getError());
		redeem.getDialog().findViewById(R.id.button1).performClick();
		waitFor("redeem answer", () -> input.getError() != null);

		assertEquals(ResUtils.getString(R.string.promo_code_invalid), input.getError().toString());
		// The code travels in the request path after the device id.
		assertTrue(SeApiReplacement.REQUESTS.contains("POST redeemCode/" + Utils.getUniqueId() + "/FREE-FULL-VERSION"));
		assertEquals(SELicenseManager.STATUS_TRIAL, SELicenseManager.getStoredStatus());
		// A refused code leaves the redeem dialog open so another code can be entered.
		assertTrue(redeem.isAdded());
	}

	@Test
	public void pluginWithKeyIsRefusedByTheLicenceServer() throws Exception {
		// A plugin with no interfaces, of icon-set type; for the licence check only its package
		// and public key are used.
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
		// The package name is the product id in the checkLicense request asserted below.
		plugin.setPackage("com.example.iconpack");

		// Stays null until the callback runs, so null means "not answered yet" and the wait can
		// tell that apart from a false answer.
		AtomicReference<Boolean> licensed = new AtomicReference<>();
		plugin.checkLicenseAsync(licensed::set);
		waitFor("licence answer", () -> licensed.get() != null);

		assertFalse(licensed.get());
		assertTrue(SeApiReplacement.REQUESTS.contains("POST checkLicense/" + Utils.getUniqueId() + "/com.example.iconpack"));
	}
}
