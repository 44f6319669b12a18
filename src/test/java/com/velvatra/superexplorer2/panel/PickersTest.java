/*
 * Robolectric tests of the entry points that other apps use: GET_CONTENT, the PICK_DIRECTORY
 * action, SEND and CREATE_SHORTCUT. Each test launches the activity for its intent, starts at or
 * walks to a folder, and taps a file or the select button. It then checks the result code and
 * intent the activity finishes with, or the copied file. The class has its own polling helpers,
 * which store the last panel state they saw in seen so a timeout message shows where the panel got
 * stuck.
 */
package com.velvatra.superexplorer2.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEDirectoryPicker;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.SolidExplorerPicker;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Other apps pick a file, pick a folder, send a file into a folder and make a folder shortcut. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class PickersTest {

	/**
	 * The "picks" folder, holding the empty folder "target" and note.txt.
	 */
	File dir;
	/**
	 * The last panel state recorded by path; it is static, shared across tests, and overwritten on
	 * each poll.
	 */
	static String seen = "";

	/**
	 * Same polling as BrowseTest.waitFor, except that the failure message adds the last state
	 * seen.
	 */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what + " " + seen);
	}

	/**
	 * As a side effect it records the directory, loading flag and shown count in seen, so each
	 * poll leaves a readable state for a timeout.
	 */
	static String path(Panel panel) {
		seen = panel.getExplorer() == null ? "no explorer" : panel.getExplorer().getCurrentDirectory() == null ? "no dir"
				: panel.getExplorer().getCurrentDirectory().directory.getPath() + " loading=" + panel.getExplorer().getCurrentDirectory().loading
				+ " shown=" + (panel.sectionedAdapter == null ? null : panel.sectionedAdapter.getDisplayedItems().size());
		return panel.getExplorer() == null || panel.getExplorer().getCurrentDirectory() == null ? null
				: panel.getExplorer().getCurrentDirectory().directory.getPath();
	}

	/**
	 * The expected count is passed in rather than counted from disk.
	 */
	static void waitForListing(Panel panel, File folder, int count) throws InterruptedException {
		waitFor("listing of " + folder, () -> folder.getPath().equals(path(panel)) && panel.sectionedAdapter != null
				&& !panel.getExplorer().getCurrentDirectory().loading
				&& panel.sectionedAdapter.getDisplayedItems().size() == count);
	}

	/**
	 * Keeps the last adapter position whose file matches and asserts that one was found before
	 * adding the header offset.
	 */
	static void click(Panel panel, String name) {
		int position = -1;
		for (int i = 0; i < panel.sectionedAdapter.getCount(); i++) {
			Object item = panel.sectionedAdapter.getItem(i);
			if (item instanceof SEFile && ((SEFile) item).getName().equals(name)) position = i;
		}
		assertTrue(name + " shown", position >= 0);
		position += panel.listView.getHeaderViewsCount();
		android.widget.AbsListView list = panel.getListView();
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	@Before
	public void makeFolder() throws Exception {
		dir = new File(Environment.getExternalStorageDirectory(), "picks");
		new File(dir, "target").mkdirs();
		// "picked" is six bytes in UTF-8, which the copy test waits for.
		Files.write(new File(dir, "note.txt").toPath(), "picked".getBytes(StandardCharsets.UTF_8));
		Preferences.put("license_accepted_v2", true, false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// each test has its own external storage folder; the storages are read again as on a new mount
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
	}

	@Test
	public void getContentReturnsTheTappedFile() throws Exception {
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
		assertTrue(activity.getClass().getName(), activity instanceof SolidExplorerPicker);
		Panel panel = ((SolidExplorer) activity).panel();
		File root = Environment.getExternalStorageDirectory();
		// GET_CONTENT starts at the storage root; only the finished load is awaited, not a count.
		waitFor("start folder", () -> root.getPath().equals(path(panel)) && panel.sectionedAdapter != null
				&& !panel.getExplorer().getCurrentDirectory().loading);
		click(panel, "picks");
		// Two entries: target and note.txt.
		waitForListing(panel, dir, 2);
		click(panel, "note.txt");
		// Tapping a file in the picker finishes the activity with that file as its result.
		waitFor("finish", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		Uri uri = Shadows.shadowOf(activity).getResultIntent().getData();
		assertNotNull(uri);
		// left open: closing a provider's descriptor needs java.io opened to Robolectric, which this JVM does not
		InputStream in = activity.getContentResolver().openInputStream(uri);
		assertEquals("picked", new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	/**
	 * The extra_path extra sets the picker's starting folder; the assert checks that the intent
	 * reached the directory picker class.
	 */
	Activity startPicker(Intent intent, File at, int count) throws Exception {
		Activity activity = StartCommandAccess.launch(intent.putExtra("extra_path", at.getPath()));
		assertTrue(activity.getClass().getName(), activity instanceof SEDirectoryPicker);
		waitForListing(((SolidExplorer) activity).panel(), at, count);
		return activity;
	}

	static void select(Activity activity) {
		// The select button is looked up inside the panel's view, and the assert fails if it is
		// missing.
		View button = ((SolidExplorer) activity).panel().getView().findViewById(R.id.action_select);
		assertNotNull("select button", button);
		button.performClick();
	}

	@Test
	public void pickDirectoryReturnsTheCurrentFolder() throws Exception {
		File target = new File(dir, "target");
		// target is empty, so the listing is awaited with a count of 0.
		Activity activity = startPicker(new Intent("com.velvatra.superexplorer2.PICK_DIRECTORY"), target, 0);
		select(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		// The picked folder comes back as an SEFile parcelable under the "file1" extra.
		SEFile picked = Shadows.shadowOf(activity).getResultIntent().getParcelableExtra("file1");
		assertEquals(target.getPath(), picked.getPath());
	}

	@Test
	public void sendCopiesTheFileIntoThePickedFolder() throws Exception {
		File target = new File(dir, "target");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir, "note.txt")));
		Activity activity = startPicker(send, target, 0);
		select(activity);
		File copy = new File(target, "note.txt");
		// The copy runs asynchronously, so the test waits until the six bytes are there before
		// reading the content.
		waitFor("copy", () -> copy.length() == 6);
		assertEquals("picked", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shortcutOpensItsFolder() throws Exception {
		File target = new File(dir, "target");
		// the launcher's shortcut picker starts at the storage; the user walks to the folder
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		assertTrue(activity.getClass().getName(), activity instanceof SEDirectoryPicker);
		Panel panel = ((SolidExplorer) activity).panel();
		// The storage root is expected to show one entry, the picks folder.
		waitForListing(panel, Environment.getExternalStorageDirectory(), 1);
		click(panel, "picks");
		waitForListing(panel, dir, 2);
		click(panel, "target");
		waitForListing(panel, target, 0);
		select(activity);
		waitFor("finish", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		Intent result = Shadows.shadowOf(activity).getResultIntent();
		assertEquals("target", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.velvatra.superexplorer2.ACTION_OPEN_SHORTCUT", shortcut.getAction());

		// the launcher starts the shortcut's own component
		assertEquals(SolidExplorer.class.getName(), shortcut.getComponent().getClassName());
		// Builds the activity from the shortcut intent, as the launcher would, and checks that it
		// opens on the chosen folder.
		Activity opened = org.robolectric.Robolectric.buildActivity(SolidExplorer.class, shortcut).setup().get();
		Panel openedPanel = ((SolidExplorer) opened).panel();
		waitFor("shortcut folder", () -> target.getPath().equals(path(openedPanel)));
	}
}
