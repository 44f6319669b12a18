/*
 * Drives the app end to end under Robolectric. A real text file is written to external storage and
 * the main activity is launched on its folder; clicking the file's row in the panel must add
 * exactly one row to the recent-files table. The drawer is then opened, its Recent files row is
 * found by its visible label, and the activity it asks to start is built from the recorded intent.
 * That screen must list the one file, and a long press followed by the clear action must empty
 * both the list and the table while the file stays on disk.
 */
package com.velvatra.superexplorer2.plugins.recents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A file opened from the panel shows under Recent files in the drawer's tools, and clearing it empties the list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class RecentsTest {

	/**
	 * Polls up to 1500 times with a 20 ms sleep between tries, about 30 seconds in all, and fails
	 * with the given label when time runs out. The main looper is idled before each check, so
	 * results that background work posts to the main thread are delivered; even a condition that
	 * is already true costs one idle pass.
	 */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Appends the text of every TextView in the tree, depth first with a parent before its
	 * children, so a drawer row can be matched by its label whichever view inside the row holds
	 * it.
	 */
	static void texts(View view, List<String> out) {
		if (view instanceof TextView) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/**
	 * Returns the first position whose item is an SEFile with exactly this name, or -1; items that
	 * are not SEFile are skipped, so the result is an adapter position that can be handed to
	 * performItemClick.
	 */
	static int position(AbsListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof SEFile && ((SEFile) item).getName().equals(name)) return i;
		}
		return -1;
	}

	/**
	 * Row count of the recent-files table, read from the database singleton and not through any
	 * list on screen.
	 */
	static int count() {
		return ((RecentFilesTable) SEDatabase.getInstance().getTable(RecentFilesTable.NAME)).count();
	}

	/**
	 * Runs before each test: stores license_accepted_v2 as true and grants both external-storage
	 * permissions to the application, so the panel is able to list the folder on emulated storage.
	 */
	@Before
	public void setUp() {
		Preferences.put("license_accepted_v2", true, false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void openedFileShowsInRecentsAndClears() throws Exception {
		// The folder and file live on Robolectric's emulated external storage; note.txt is the
		// single entry that the panel must show and that the recents list must later return by
		// path.
		File dir = new File(Environment.getExternalStorageDirectory(), "recent");
		dir.mkdirs();
		File note = new File(dir, "note.txt");
		java.nio.file.Files.write(note.toPath(), "hello".getBytes());

		// A VIEW intent with the "resource/folder" type points the launch at the folder itself;
		// the result is cast to SolidExplorer, so the launch has to land on that activity.
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(dir), "resource/folder"));
		SolidExplorer main = (SolidExplorer) activity;
		Panel panel = main.panel();
		// The listing counts as ready only when the explorer exists, its current directory is this
		// folder, loading has finished and note.txt has a row; checking less could catch an
		// earlier folder or a list that is still filling.
		waitFor("listing", () -> panel.getExplorer() != null && panel.getExplorer().getCurrentDirectory() != null
				&& dir.getPath().equals(panel.getExplorer().getCurrentDirectory().directory.getPath())
				&& !panel.getExplorer().getCurrentDirectory().loading && position(panel.getListView(), "note.txt") >= 0);
		AbsListView list = panel.getListView();
		int position = position(list, "note.txt");
		// Clicking the row opens the file, and the wait then needs the table to reach exactly one
		// row, so it must hold no other entry before this click.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		waitFor("recent entry", () -> count() == 1);

		// Recent files from the drawer's tools
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		// Idling lets the drawer finish opening before its adapter is read.
		ShadowLooper.idleMainLooper();
		ListView drawer = activity.findViewById(R.id.panel_drawer);
		String label = activity.getString(R.string.recent_files);
		// Each drawer row is built fresh through the adapter and its texts are searched for the
		// label; if several rows match, the last one wins, and -1 means none did.
		int row = -1;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			List<String> t = new ArrayList<>();
			texts(drawer.getAdapter().getView(i, null, drawer), t);
			if (t.contains(label)) row = i;
		}
		assertTrue("drawer row " + label, row >= 0);
		drawer.performItemClick(null, row, drawer.getItemIdAtPosition(row));
		ShadowLooper.idleMainLooper();
		// The drawer click only records the intent in the shadow application and starts nothing,
		// so the activity is built here from the intent's component class and taken through setup.
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("recents started", started);
		Activity recents = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
		RecentsFragment fragment = (RecentsFragment) recents.getFragmentManager().findFragmentById(R.id.main);
		// The adapter fills asynchronously, so the test waits for the single entry, whose path
		// must then equal the file written above.
		waitFor("recent list", () -> fragment.mAdapter.getCount() == 1);
		assertEquals(note.getPath(), ((SEFile) fragment.mAdapter.getItem(0)).getPath());
		// Saves an image of the recents screen to a file; nothing is asserted on it.
		StartCommandAccess.screenshot(recents, new File("/tmp/pickers-recents.png"));

		// a long press selects the entry; Clear in the action mode removes it from the list and the table
		AbsListView shown = (AbsListView) fragment.getView();
		// Passing the header count as the position makes the long press hit the first real item
		// below any headers.
		int first = ((com.velvatra.superexplorer2.common.interfaces.SolidListView) shown).getHeaderViewsCount();
		shown.getOnItemLongClickListener().onItemLongClick(shown, null, first, 0);
		assertEquals(1, fragment.mAdapter.getCheckedItemCount());
		// The action-mode helper is called directly with a RoboMenuItem and a null action mode,
		// with no real menu involved.
		fragment.mActionModeHelper.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(23842354));
		// Both the adapter and the table must reach zero, while the file must still exist, so
		// clearing removes only the recent entry and never the file itself.
		waitFor("cleared", () -> fragment.mAdapter.getCount() == 0);
		assertEquals(0, count());
		assertTrue(note.exists());
	}
}
