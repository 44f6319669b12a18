/*
 * Robolectric test of the first launch: the welcome pages, accepting the terms, and the main
 * screen's storage permission request, with screenshots written along the way. bindEachService is
 * a shared helper that CloudWizardTest also calls before launching the app.
 */
package com.velvatra.superexplorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The launcher opens the welcome pages; accepting the terms lands on the two panels, storage permission is asked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class FirstRunTest {


	/**
	 * StartCommand.bindServices hands every bind the last service's binder (Robolectric keeps one default);
	 * binding by each service's own intent, as the app binds, gives each caller its service.
	 */
	@SuppressWarnings("unchecked")
	public static void bindEachService() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Reads the services the package declares; each name must load as a Service subclass, and
		// a newly created instance supplies the binder registered for an intent naming that class.
		for (android.content.pm.ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(service.name);
			android.content.ComponentName name = new android.content.ComponentName(app, type);
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name,
					org.robolectric.Robolectric.buildService(type).create().get().onBind(new Intent().setComponent(name)));
		}
	}

	@Test
	public void welcomeAcceptTermsThenMainScreenAsksStoragePermission() throws Exception {
		Activity first = StartCommandAccess.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// A fresh test has no accepted terms, so the launcher lands on the welcome pages; the
		// class name is the failure message.
		assertTrue(first.getClass().getName(), first instanceof WelcomePage);
		WelcomePage welcome = (WelcomePage) first;
		StartCommand.screenshot(welcome, new File("/tmp/browse-welcome.png"));

		// Done on the last page without the box checked keeps the welcome pages
		welcome.findViewById(R.id.btn_skip).performClick();
		// Skip jumps to the last page; with the box unchecked, Done neither finishes the activity
		// nor starts another.
		ShadowLooper.idleMainLooper();
		assertTrue(welcome.isAtLastPage());
		welcome.findViewById(R.id.btn_next).performClick();
		assertTrue(!welcome.isFinishing());
		assertNull(Shadows.shadowOf(welcome).getNextStartedActivity());

		// back at the first page, page through with Next
		welcome.pager.getViewPager().setCurrentItem(0, false);
		((CheckBox) welcome.findViewById(R.id.cb_license)).setChecked(true);
		// Four Next taps from page 0 are expected to reach the last page, where the button reads
		// Done.
		for (int i = 0; i < 4; i++) {
			welcome.findViewById(R.id.btn_next).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertTrue(welcome.isAtLastPage());
		assertEquals(welcome.getString(R.string.done), welcome.nextButton.getText().toString());
		welcome.findViewById(R.id.btn_next).performClick();
		// With the box checked, Done stores the acceptance and starts the main activity.
		assertTrue(welcome.isFinishing());
		assertTrue(Preferences.get("license_accepted_v2", false));
		Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
		assertEquals(SolidExplorer.class.getName(), next.getComponent().getClassName());

		// the main screen: two panels, and the storage permission explained then requested
		SolidExplorer main = (SolidExplorer) StartCommandAccess.launch(next);
		// The main screen is expected to hold two panels, the first with an explorer already set.
		assertEquals(2, main.pager.getChildCount());
		assertNotNull(main.panels[0].getExplorer());
		DialogFragment explain = (DialogFragment) main.getFragmentManager().findFragmentByTag("permissions_explain");
		assertNotNull(explain);
		StartCommand.screenshot(main, new File("/tmp/browse-permission.png"));
		// button1 on the explanation dialog leads to the system permission request, which the
		// shadow records.
		explain.getDialog().findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		String[] asked = Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
		// The shadow only records the request, so the grant and the activity's result callback are
		// delivered by hand.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		main.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		// The main activity's permission check must now report that it has the storage permission.
		assertTrue(PermissionHelper.hasPermissions(main));
		StartCommand.screenshot(main, new File("/tmp/browse-main.png"));
	}
}
