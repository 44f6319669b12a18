/*
 * Checks that colour schemes fetched from the loopback backend replacement are stored, not fetched
 * again while the stored version is current, offered and applied from the settings screen, and
 * replaced by the default when withdrawn. Before each test, static handles are cleared so the new
 * Robolectric app opens its own preferences and database, and the server is started; it is stopped
 * after each test. The single test runs in order: first fetch, repeated check, choice in the
 * settings dialog, recreated settings screen, then the withdrawn scheme.
 */
package com.velvatra.superexplorer2.common.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.backend.SeApiReplacement;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.preferences.SettingsActivity;
import com.velvatra.superexplorer2.preferences.SettingsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Colour schemes downloaded from the loopback replacement of the backend, stored and applied. */
@RunWith(RobolectricTestRunner.class)
public class ColorSchemesTest {

	@Before
	public void setUp() throws Exception {
		// the app's preferences handle is kept in a static; Robolectric makes a new app (and files) per test
		org.robolectric.util.ReflectionHelpers.setStaticField(com.velvatra.superexplorer2.SEApp.class, "preferences", null);
		// The database singleton is cleared for the same reason as the preferences handle, so no
		// handle bound to an earlier test's app is reused.
		org.robolectric.util.ReflectionHelpers.setStaticField(com.velvatra.superexplorer2.common.database.SEDatabase.class, "sInstance", null);
		SeApiReplacement.start();
		// Emptied after start so the request assertions below see only what this test causes.
		SeApiReplacement.REQUESTS.clear();
	}

	@org.junit.After
	public void tearDown() {
		// Runs even when the test fails, so the loopback server does not stay up into the next
		// test.
		SeApiReplacement.stop();
	}

	@Test
	public void schemesFromTheServerAreStoredOnceAndTheChosenOneIsApplied() throws Exception {
		List<String> names = new ArrayList<>();
		// Names are collected so a failed assertion prints every scheme that came back.
		for (ColorScheme scheme : ColorSchemeDataSource.updateFromServer(false)) names.add(scheme.getName());
		assertTrue(names.toString(), names.contains("Loopback Sea"));
		assertTrue(names.toString(), names.contains("Olive"));
		assertTrue(SeApiReplacement.REQUESTS.contains("GET colorschemecollection"));
		// The stored version matches the replacement's, which is what the second call below
		// compares against.
		assertEquals(SeApiReplacement.SCHEMES_VERSION, Preferences.get("color_schemes_version", 0L));

		// checked again within a day: the stored version stands, nothing is fetched
		SeApiReplacement.REQUESTS.clear();
		ColorSchemeDataSource.updateFromServer(false);
		// An empty request log shows the second call made no request at all.
		assertTrue(SeApiReplacement.REQUESTS.toString(), SeApiReplacement.REQUESTS.isEmpty());

		// chosen in the settings screen's list: resources take its colours, the screen names it
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(SEApp.get(), SettingsActivity.class)).setup().get();
		PreferenceFragment shown = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
		// The preference is enabled once the schemes are offered, so the test polls for that
		// before clicking.
		SettingsTest.waitFor("schemes offered", () -> shown.findPreference("color_scheme").isEnabled());
		SettingsTest.clickPreference(shown, "color_scheme");
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < choices.getAdapter().getCount(); i++) offered.add(choices.getAdapter().getItem(i).toString());
		// The withdrawn scheme is left out of the choices while a live one is offered.
		assertTrue(offered.toString(), offered.contains("Olive") && !offered.contains("Loopback Gone"));
		// The click uses the row's index among the offered names; the id argument is passed as 0.
		choices.performItemClick(null, offered.indexOf("Loopback Sea"), 0);
		ShadowLooper.idleMainLooper();
		// The preference stores the scheme's key, not its display name.
		assertEquals("loopback_sea", Preferences.get("color_scheme", null));
		assertEquals(Color.parseColor("#123456"), SEResources.getMainColor());
		assertEquals(Color.parseColor("#ff8800"), SEResources.get().getColor(R.color.color_accent));
		// Applying a scheme finishes the screen and starts it again; that next intent is used to
		// build the recreated activity.
		assertTrue(settings.isFinishing());
		Intent again = shadowOf(settings).getNextStartedActivity();
		SettingsActivity recreated = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) recreated.getFragmentManager().findFragmentById(R.id.content);
		assertEquals("Loopback Sea", fragment.findPreference("color_scheme").getSummary().toString());

		// a scheme the server marks as withdrawn (state 1) falls back to the default one
		Preferences.put("color_scheme", "loopback_gone");
		// Schemes are compared by primary colour.
		assertEquals(ColorScheme.getDefault().getColorPrimary(), ColorSchemeDataSource.getCurrentScheme().getColorPrimary());
	}
}
