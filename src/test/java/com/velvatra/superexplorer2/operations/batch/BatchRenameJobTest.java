/*
 * Drives batch rename end to end under Robolectric: files are written to the external storage
 * folder, the explorer is launched, the named files are selected in the focused panel, rename is
 * picked, and BatchRenameActivity is built from the intent the explorer started. Background work
 * is let through by idle, which runs due main-looper tasks and sleeps briefly. waitFor repeats
 * that until a condition holds, and it gives up silently, so the assertion after it reports the
 * failure. previewOf clicks preview and reads the result, and namesIn lists what ended up on disk.
 */
package com.velvatra.superexplorer2.operations.batch;

import static org.junit.Assert.*;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.Panel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Batch rename: from the panel's selection to files renamed on disk as the preview showed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class BatchRenameJobTest {

	/**
	 * Each round runs main-looper tasks due within 20 ms, then sleeps 5 ms of real time so worker
	 * threads can post their results.
	 */
	static void idle(int rounds) throws Exception {
		for (int i = 0; i < rounds; i++) {
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Gives up after 1200 rounds, at least 6 s of real sleep, without throwing; the caller's
		// next assertion is what fails.
		for (int i = 0; i < 1200 && !done.call(); i++) idle(1);
	}

	/**
	 * Matches by SEFile name against the list view's own positions, so header rows count; returns
	 * the first match or -1.
	 */
	static int position(Panel panel, String name) {
		AbsListView lv = panel.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getItemAtPosition(i);
			if (o instanceof SEFile && ((SEFile) o).getName().equals(name)) return i;
		}
		return -1;
	}

	/** Selects the files in the focused panel and picks rename from the selection's menu. */
	static BatchRenameActivity startBatchRename(String... names) throws Exception {
		SEApp app = SEApp.get();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("license_accepted_v2", true).commit();
		// the storage list lives as long as the process, and each test gets its own external folder
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
		SolidExplorer se = (SolidExplorer) StartCommandAccess.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The last name showing up is taken as the sign that the listing has loaded.
		waitFor(() -> se.panel().getListView() != null && position(se.panel(), names[names.length - 1]) >= 0);
		Panel panel = se.panel();
		AbsListView lv = panel.getListView();
		int first = position(panel, names[0]);
		// The long press selects the first file and starts selection mode, so the plain clicks
		// below add to the selection instead of opening files; the child index is used as if it
		// equals the position, which holds while the list starts at its first row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(first), first, first);
		idle(2);
		for (int i = 1; i < names.length; i++) {
			int pos = position(panel, names[i]);
			lv.performItemClick(lv.getChildAt(pos), pos, pos);
			idle(2);
		}
		// A name given twice, or one not listed, makes this count differ.
		assertEquals(names.length, panel.getSelectedItems().size());
		android.view.View rename = panel.getView().findViewById(R.id.action_rename);
		// Rename sits either in the panel's bar or under the overflow menu, depending on the
		// space; in the overflow case the popup's listener is called directly.
		if (rename != null && rename.isShown()) {
			assertTrue(rename.performClick());
		} else {
			assertTrue(panel.getView().findViewById(R.id.action_overflow).performClick());
			idle(2);
			android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
			Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_rename));
		}
		idle(2);
		// Started intents are drained until the BatchRenameActivity one turns up; a null ends the
		// loop and fails the assertion below.
		Intent intent = Shadows.shadowOf(se).getNextStartedActivity();
		while (intent != null && !BatchRenameActivity.class.getName().equals(intent.getComponent().getClassName()))
			intent = Shadows.shadowOf(se).getNextStartedActivity();
		assertNotNull("batch rename not started", intent);
		BatchRenameActivity activity = Robolectric.buildActivity(BatchRenameActivity.class, intent).setup().get();
		// The activity loads the selection and its file system after setup, so it must be waited
		// for before any button is used.
		waitFor(() -> activity.getFiles() != null && activity.fileSystem != null);
		assertNotNull("selection not loaded", activity.getFiles());
		return activity;
	}

	/**
	 * The preview fragment computes its names on its own thread; joining it for up to 5 s and
	 * idling again lets the text reach messageView, one "old => new" per file.
	 */
	static String previewOf(BatchRenameActivity activity) throws Exception {
		assertTrue(activity.findViewById(R.id.button_preview).performClick());
		idle(5);
		BatchPreview preview = (BatchPreview) activity.getFragmentManager().findFragmentByTag("batch_preview");
		assertNotNull("no preview", preview);
		preview.thread.join(5000);
		idle(5);
		return preview.messageView.getText().toString();
	}

	static java.util.List<String> namesIn(File dir) {
		// Only regular files, sorted, so the result does not depend on the order the directory is
		// listed in.
		String[] names = dir.list((d, n) -> new File(d, n).isFile());
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void patternWithVariablesRenamesSelectionAsPreviewed() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// keep.txt is written but never selected, to show that files outside the selection keep
		// their names.
		for (String n : new String[] {"beach.jpg", "hill.JPG", "notes.txt", "keep.txt"})
			Files.write(new File(root, n).toPath(), n.getBytes());

		BatchRenameActivity activity = startBatchRename("beach.jpg", "hill.JPG", "notes.txt");
		// With %n the name without extension, ## a two-digit counter and %e the extension, the
		// three files become beach_01.jpg, hill_02.JPG and notes_03.txt; the extension keeps its
		// case.
		activity.patternField.setText("%n_##.%e");
		String preview = previewOf(activity);
		assertTrue(preview, preview.contains("beach.jpg => beach_01.jpg"));
		assertTrue(preview, preview.contains("hill.JPG => hill_02.JPG"));
		assertTrue(preview, preview.contains("notes.txt => notes_03.txt"));

		assertTrue(activity.findViewById(R.id.button_rename).performClick());
		waitFor(() -> new File(root, "notes_03.txt").exists());
		idle(5);
		assertEquals("[beach_01.jpg, hill_02.JPG, keep.txt, notes_03.txt]", namesIn(root).toString());
		// The renamed file still holds the old name as content, so it was moved, not written anew.
		assertEquals("hill.JPG", new String(Files.readAllBytes(new File(root, "hill_02.JPG").toPath())));
	}

	/** An empty pattern is refused with an error; a pattern giving one name to several files gets numbered names. */
	@Test
	public void emptyPatternRefusedAndCollidingNamesNumbered() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		for (String n : new String[] {"a.txt", "b.txt"})
			Files.write(new File(root, n).toPath(), n.getBytes());

		BatchRenameActivity activity = startBatchRename("a.txt", "b.txt");
		// No pattern has been set yet, so the field is empty; the click must set an error and
		// leave the activity open.
		assertTrue(activity.findViewById(R.id.button_rename).performClick());
		idle(2);
		assertNotNull("empty pattern not refused", activity.patternField.getError());
		assertFalse(activity.isFinishing());

		// "same.%e" gives same.txt for both files; only one may keep it, and the other's name is
		// not fixed by the test, only the count of two.
		activity.patternField.setText("same.%e");
		assertTrue(activity.findViewById(R.id.button_rename).performClick());
		waitFor(() -> !new File(root, "a.txt").exists() && !new File(root, "b.txt").exists());
		idle(5);
		java.util.List<String> names = namesIn(root);
		assertEquals(names.toString(), 2, names.size());
		assertTrue(names.toString(), names.contains("same.txt"));
	}
}
