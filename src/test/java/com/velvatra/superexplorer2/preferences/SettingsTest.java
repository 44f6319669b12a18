/*
 * Exercises the settings screens as reached from the main activity's drawer button and checks that
 * each change reaches the code that reads it: hidden files, theme, icon set, panel startup folder,
 * cache cleaning, backup and restore, and the licences page. Robolectric only records the
 * activities a click starts, so the helpers take the next started intent and build that activity
 * from it. Preference rows are clicked through the fragment's ListView, so the same click path as
 * a tap runs. setUp clears static state that outlives each test and binds the operations service
 * by hand.
 */
package com.velvatra.superexplorer2.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.util.ResUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The settings screens as the main screen opens them: preferences change what the code reads,
 * panel startup folders, cache cleaner, backup and restore, open-source licences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class SettingsTest {

	@Before
	public void setUp() {
		// the app's preferences handle is kept in a static; Robolectric makes a new app (and files) per test
		org.robolectric.util.ReflectionHelpers.setStaticField(com.velvatra.superexplorer2.SEApp.class, "preferences", null);
		// The database singleton field sInstance is cleared as well, so no handle from an earlier
		// test's files is reused.
		org.robolectric.util.ReflectionHelpers.setStaticField(com.velvatra.superexplorer2.common.database.SEDatabase.class, "sInstance", null);
		// The licence flag is stored only after the static handles above have been cleared.
		Preferences.put("license_accepted_v2", true);
		// the app's own operations service binds as on a device
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// setupService creates the executor, and registering its onBind binder for the executor's
		// intent makes a later bindService from the app connect to this instance; Robolectric
		// would not do that by itself.
		com.velvatra.superexplorer2.operations.OperationExecutor executor =
				org.robolectric.Robolectric.setupService(com.velvatra.superexplorer2.operations.OperationExecutor.class);
		org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, com.velvatra.superexplorer2.operations.OperationExecutor.class), new android.content.ComponentName(app, com.velvatra.superexplorer2.operations.OperationExecutor.class), executor.onBind(null));
	}

	/**
	 * Time based with a 20-second deadline. The condition is checked first, so one that already
	 * holds returns without idling; otherwise the deadline is tested before each idle and 20 ms
	 * sleep.
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Opens the settings from the drawer header of the main screen. */
	static SettingsActivity openSettings() {
		// With no main activity given, a fresh SolidExplorer is built and set up first.
		return openSettings(Robolectric.buildActivity(SolidExplorer.class).setup().get());
	}

	static SettingsActivity openSettings(SolidExplorer main) {
		// Idling lets the main screen's posted work run before the button is looked up. The click
		// only records an intent, which must name SettingsActivity, and building from that intent
		// keeps any extras it carries.
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.action_settings).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		return settings;
	}

	static PreferenceFragment settingsFragment(Activity settings) {
		// The cast expects the settings activity to place a PreferenceFragment in R.id.content.
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
	}

	/** Clicks the preference's row in the list, as a tap does. */
	public static void clickPreference(PreferenceFragment fragment, String key) {
		// Rows are matched by identity with the Preference object and not by key or title. A
		// freshly built row view is passed to performItemClick, and the looper is idled once so
		// that dialogs or starts posted by the click happen before returning; the test fails if
		// the list has no row for that preference.
		Preference preference = fragment.findPreference(key);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no row for " + key);
	}

	@Test
	public void hiddenFilesAndThemeChangedInTheScreenReachTheCode() throws Exception {
		// The startup location is stored as JSON holding fsid 1, the identifier local:0:0 and the
		// folder path before the main activity starts, so panel 0 opens this folder on launch;
		// .secret must not show at first.
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Shown");
		assertTrue(folder.mkdirs());
		assertTrue(new File(folder, ".secret").createNewFile());
		assertTrue(new File(folder, "plain.txt").createNewFile());
		Preferences.put("panel_default_location_0", "{\"fsid\":1,\"identifier\":\"local:0:0\",\"path\":\"" + folder.getAbsolutePath() + "\"}");
		SolidExplorer main = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		waitFor("panel 0 listing the folder", () -> names(main).contains("plain.txt"));
		assertFalse(names(main).contains(".secret"));

		SettingsActivity settings = openSettings(main);
		PreferenceFragment fragment = settingsFragment(settings);
		// The settings screen must be BetaSettingsFragment and must offer an iconSet preference.
		assertTrue(fragment instanceof BetaSettingsFragment);
		assertNotNull(fragment.findPreference("iconSet"));

		assertFalse(Preferences.showHiddenFiles());
		// One click flips the stored flag, and the main activity, still alive behind settings,
		// must relist panel 0 with .secret and no restart.
		clickPreference(fragment, "show_hidden_files");
		assertTrue(Preferences.showHiddenFiles());
		waitFor("panel 0 listing the hidden file", () -> names(main).contains(".secret"));

		// the theme list offers the dark theme; choosing it reloads the resources and the screen
		clickPreference(fragment, "theme");
		// Row 1 of the theme chooser must store theme 1 and select the dark colored style; the
		// settings activity must then finish and start a new SettingsActivity.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		chooser.getListView().performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, Preferences.getTheme());
		assertEquals(R.style.Theme_SE_Dark_Colored, SEResources.getCurrentThemeResourceId());
		assertTrue(settings.isFinishing());
		assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Names from panel 0's current directory; the list stays empty while there is none yet, so a
	 * waitFor keeps polling instead of throwing.
	 */
	private static List<String> names(SolidExplorer main) {
		List<String> names = new ArrayList<>();
		if (main.panel().getCurrentDirectory() != null) {
			for (com.velvatra.superexplorer2.filesystem.SEFile f : main.panel().getCurrentDirectory().files) names.add(f.getName());
		}
		return names;
	}

	@Test
	public void iconSetChosenInTheScreenIsUsedForThumbnails() throws Exception {
		PreferenceFragment fragment = settingsFragment(openSettings());
		clickPreference(fragment, "iconSet");
		// clickPreference idles only once, so the chooser is polled until it is showing before its
		// list is read.
		waitFor("icon set chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int squares = -1;
		// The Squares entry is found through each adapter item's toString; if it is absent the
		// index stays -1, and the next assertion rejects it.
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			if ("Squares".equals(choices.getAdapter().getItem(i).toString())) squares = i;
		}
		assertTrue(squares >= 0);
		choices.performItemClick(null, squares, squares);
		ShadowLooper.idleMainLooper();

		// The choice must reach three places: the ThumbnailManager's current icon set, the stored
		// preference (compared through the encoded identifier) and the preference's summary.
		com.velvatra.superexplorer2.thumbs.ThumbnailManager thumbs = com.velvatra.superexplorer2.thumbs.ThumbnailManager.getInstance();
		assertEquals("Squares", thumbs.getIconSet().getName());
		assertEquals(thumbs.getIconSet().getIdentifier().encode(), Preferences.getIconSet().encode());
		assertEquals("Squares", fragment.findPreference("iconSet").getSummary().toString());
	}

	@Test
	public void panelStartupFolderIsSavedAndTheMainScreenOpensIt() throws Exception {
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Startup");
		assertTrue(folder.mkdirs());
		PreferenceFragment fragment = settingsFragment(openSettings());
		// Clicking default_panel must show a PanelStartupDialog tagged panelstartup, whose status
		// reads the no-item-selected text before anything is chosen.
		clickPreference(fragment, "default_panel");
		PanelStartupDialog dialog = (PanelStartupDialog) fragment.getFragmentManager().findFragmentByTag("panelstartup");
		TextView status = (TextView) dialog.getDialog().findViewById(R.id.status_text);
		assertEquals(ResUtils.getString(R.string.no_item_selected), status.getText().toString());

		// the folder picker answers as SEDirectoryPicker does
		dialog.onActivityResult(1, Activity.RESULT_OK, new Intent()
				.putExtra("fsdescriptor", LocalStorage.LOCAL_DESCRIPTOR)
				.putExtra("file1", new LocalFile(folder)));
		// After the result the status shows the folder's absolute path; button1 saves it, and
		// idling lets the save finish before the preference is read.
		assertEquals(folder.getAbsolutePath(), status.getText().toString());
		dialog.getDialog().findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();

		// The stored value only has to contain the path, but a newly built main activity must open
		// panel 0 at exactly that folder.
		assertTrue(Preferences.get("panel_default_location_0", "").contains(folder.getAbsolutePath()));
		SolidExplorer main = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		waitFor("panel 0 opening the folder", () -> main.panel().getCurrentDirectory() != null
				&& folder.getAbsolutePath().equals(main.panel().getCurrentDirectory().directory.getPath()));
	}

	@Test
	public void cacheCleanerEmptiesThumbnailsAndTempFiles() throws Exception {
		// getExternalCacheDir creates its own folder, whereas the temp folder is created here
		// before its file is written.
		File thumb = new File(SEApp.get().getExternalCacheDir(), "thumb_1.jpg");
		File temp = new File(SEApp.get().getExternalTempDir(), "edited.txt");
		temp.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(thumb)) {
			out.write(new byte[]{1, 2, 3});
		}
		try (FileOutputStream out = new FileOutputStream(temp)) {
			out.write(new byte[]{4, 5});
		}

		SettingsActivity settings = openSettings();
		// The clear-cache menu item opens a dialog tagged cacheDialog with both the thumbs and
		// temp boxes checked by default; after button1 the test waits for the cache_cleared toast
		// and then checks that both files are gone.
		shadowOf(settings).clickMenuItem(R.id.action_clear_cache);
		ShadowLooper.idleMainLooper();
		DialogFragment cleaner = (DialogFragment) settings.getFragmentManager().findFragmentByTag("cacheDialog");
		assertTrue(((Checkable) cleaner.getDialog().findViewById(R.id.cb_thumbs)).isChecked());
		assertTrue(((Checkable) cleaner.getDialog().findViewById(R.id.cb_temp)).isChecked());
		cleaner.getDialog().findViewById(R.id.button1).performClick();

		waitFor("cache cleared toast", () -> ResUtils.getString(R.string.cache_cleared).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(thumb.exists());
		assertFalse(temp.exists());
	}

	@Test
	public void backupOfPreferencesAndDatabasesIsCreatedAndRestored() throws Exception {
		SettingsActivity settings = openSettings();
		BetaSettingsFragment fragment = (BetaSettingsFragment) settingsFragment(settings);
		// The probe value "before" must travel into the backup and come back on restore.
		Preferences.edit().putString("backup_probe", "before").commit();
		File target = new File(android.os.Environment.getExternalStorageDirectory(), "Backups");
		assertTrue(target.mkdirs());

		// createBackup is called directly with the target folder, and the toast marks completion.
		// Exactly one file ending in .seb must appear, and it must open as a zip with entries
		// under shared_prefs/ and databases/.
		fragment.createBackup(new LocalFile(target));
		waitFor("backup created toast", () -> ResUtils.getString(R.string.backup_created).equals(ShadowToast.getTextOfLatestToast()));
		File[] made = target.listFiles();
		assertEquals(1, made.length);
		assertTrue(made[0].getName().endsWith(".seb"));
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(made[0])) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) entries.add(entry.getName());
		}
		assertTrue(entries.toString(), entries.stream().anyMatch(n -> n.startsWith("shared_prefs/")));
		assertTrue(entries.toString(), entries.stream().anyMatch(n -> n.startsWith("databases/")));

		// Changing the probe to "after" must remove ">before<" from the XML files on disk, so the
		// check after the restore proves the old value was written back.
		Preferences.edit().putString("backup_probe", "after").commit();
		File prefsDir = new File(SEApp.get().getApplicationInfo().dataDir, "shared_prefs");
		assertFalse(prefsText(prefsDir).contains(">before<"));

		// the restore picker answers with the backup file
		fragment.onActivityResult(1212, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(made[0])));
		// Completion is marked by the backup_restored toast; the files on disk must then hold
		// ">before<" again, and some dialog must have been shown.
		waitFor("backup restored toast", () -> ResUtils.getString(R.string.backup_restored).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(prefsText(prefsDir).contains(">before<"));
		assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}

	/**
	 * Concatenates every file in the folder as UTF-8 text; ">before<" then matches the value as
	 * element text in the SharedPreferences XML, as in <string
	 * name="backup_probe">before</string>.
	 */
	private static String prefsText(File dir) throws Exception {
		StringBuilder text = new StringBuilder();
		for (File f : dir.listFiles()) text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return text.toString();
	}

	@Test
	public void openSourceLicencesAreShown() {
		SettingsActivity opened = openSettings();
		// The licenses row starts another SettingsActivity, built here from its intent. Its
		// content view is cast to the WebView shadow, and the loaded HTML must name Gson and
		// LicensesDialog, with the title set to the licenses string.
		clickPreference(settingsFragment(opened), "licenses");
		Intent intent = shadowOf(opened).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();

		View view = settings.getFragmentManager().findFragmentById(R.id.content).getView();
		String html = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(view)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Gson"));
		assertTrue(html.contains("LicensesDialog"));
		assertEquals(ResUtils.getString(R.string.licenses), settings.getTitle().toString());
	}
}
