/*
 * Robolectric tests that launch the explorer on a folder tree built in external storage and drive
 * it the way a user would. They tap list rows, breadcrumb segments, the other panel and the
 * drawer, then check which directory each panel shows. Listings arrive asynchronously, so the
 * static helpers poll the main looper until the panel's current directory, loading flag and
 * displayed item count settle. FolderViewTest calls waitFor, path, names, findText, clickItem and
 * waitForListing from here, so any change to them affects those tests too.
 */
package com.velvatra.superexplorer2.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.filesystem.SEFile;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Browsing local storage in two panels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class BrowseTest {

	/**
	 * The "browse" folder under external storage, filled by makeFolder before each test.
	 */
	File dir;

	/**
	 * Polls up to 1500 times, each time running pending main-looper tasks, checking the condition
	 * and sleeping 20 ms, so background work gets about 30 seconds before the test fails with the
	 * label. The looper is idled before each check because results posted to the main thread only
	 * land when it runs.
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
	 * Returns null instead of throwing while the panel has no explorer or the explorer has no
	 * current directory, so it can be polled from the moment the activity starts.
	 */
	static String path(Panel panel) {
		return panel.explorer == null || panel.explorer.getCurrentDirectory() == null ? null
				: panel.explorer.getCurrentDirectory().directory.getPath();
	}

	/**
	 * Reads only the displayed items, so section headers are left out; every displayed item must
	 * be an SEFile or the cast fails.
	 */
	static List<String> names(Panel panel) {
		List<String> names = new ArrayList<>();
		for (Object item : panel.sectionedAdapter.getDisplayedItems()) names.add(((SEFile) item).getName());
		return names;
	}

	/**
	 * Done only when the panel is on the folder, loading has finished and the displayed count
	 * equals the folder's entries without dot-names. For the test root (alpha, Zeta and four text
	 * files) that count is six. The && order checks the adapter for null before using it, so
	 * polling never throws.
	 */
	static void waitForListing(Panel panel, File folder) throws InterruptedException {
		waitFor("listing of " + folder, () ->  folder.getPath().equals(path(panel)) && panel.sectionedAdapter != null
				&& !panel.explorer.getCurrentDirectory().loading && panel.sectionedAdapter.getDisplayedItems().size()
				== folder.list((d, n) -> !n.startsWith(".")).length);
	}

	/**
	 * The adapter position can differ from the index in names because the adapter also holds
	 * section items, so the position is searched separately; if a name repeats, the last match
	 * wins.
	 */
	static void clickItem(Panel panel, String name) {
		List<String> names = names(panel);
		int index = names.indexOf(name);
		assertTrue(name + " in " + names, index >= 0);
		int position = -1;
		for (int i = 0; i < panel.sectionedAdapter.getCount(); i++) {
			Object item = panel.sectionedAdapter.getItem(i);
			if (item instanceof SEFile && ((SEFile) item).getName().equals(name)) position = i;
		}
		// List positions count header views first, so adapter position 2 with one header becomes
		// list position 3.
		position += panel.listView.getHeaderViewsCount();
		android.widget.AbsListView list = panel.getListView();
		// performItemClick with a null view runs the list's item-click listener as a tap would.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	/**
	 * Depth-first search that returns the first shown TextView whose text matches exactly, or
	 * null; isShown rules out views that are hidden themselves or have a hidden ancestor.
	 */
	static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Appends the text of every TextView below the view, depth-first, whether it is shown or not.
	 */
	static void texts(View view, List<String> out) {
		if (view instanceof TextView) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/**
	 * Climbs the parent chain to the nearest clickable view, so a label found by findText can be
	 * tapped through its clickable container; returns null if none is found.
	 */
	static View clickable(View view) {
		while (view != null && !view.isClickable()) view = (View) view.getParent();
		return view;
	}

	@Before
	public void makeFolder() throws Exception {
		// Tree: alpha holding the folder inner and the file inner.txt, the folder Zeta, and four
		// text files whose names test case-insensitive and numeric ordering.
		dir = new File(Environment.getExternalStorageDirectory(), "browse");
		new File(dir, "alpha/inner").mkdirs();
		new File(dir, "alpha/inner.txt").createNewFile();
		new File(dir, "Zeta").mkdirs();
		// The files are created out of order, so the order the list shows must come from sorting.
		for (String name : new String[]{"b.txt", "a.txt", "c10.txt", "c9.txt"}) new File(dir, name).createNewFile();
		Preferences.put("license_accepted_v2", true, false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
	}

	@Test
	public void opensFoldersGoesBackJumpsByBreadcrumbSwitchesFocusAndOpensStorageFromDrawer() throws Exception {
		// A VIEW intent with the folder MIME type opens the panel directly on the test folder.
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(dir), "resource/folder"));
		com.velvatra.superexplorer2.SolidExplorer main = (com.velvatra.superexplorer2.SolidExplorer) activity;
		Panel left = main.panel();
		waitForListing(left, dir);
		StartCommandAccess.screenshot(activity, new File("/tmp/browse-folder.png"));
		// the focused panel's bar shows from the window's top (the background's status bar strip stays under it)
		View decor = activity.getWindow().getDecorView();
		// Draws the whole decor view into a bitmap and reads the pixel two rows from the top and a
		// quarter of the way across, which in this landscape layout falls on the left panel's bar.
		android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(shot));
		// Compared as hex strings so a failure prints readable ARGB values.
		assertEquals(Integer.toHexString(activity.getResources().getColor(R.color.color_primary)),
				Integer.toHexString(shot.getPixel(decor.getWidth() / 4, 2)));
		// folders first, then names in natural order
		assertEquals(List.of("alpha", "Zeta", "a.txt", "b.txt", "c9.txt", "c10.txt"), names(left));

		// a sub-folder opens, back returns
		clickItem(left, "alpha");
		File alpha = new File(dir, "alpha");
		waitForListing(left, alpha);
		assertEquals(List.of("inner", "inner.txt"), names(left));
		clickItem(left, "inner");
		File inner = new File(alpha, "inner");
		// Only the path is awaited here before back is pressed.
		waitFor("inner", () -> inner.getPath().equals(path(left)));
		// Back at the activity level returns the focused panel to alpha.
		main.onBackPressed();
		waitForListing(left, alpha);

		// the breadcrumb's "browse" segment jumps up there
		StartCommandAccess.screenshot(activity, new File("/tmp/browse-sub.png"));
		View segment = findText(left.getView(), "browse");
		assertTrue(StartCommandAccess.shownTexts(left.getView()).toString(), segment != null);
		clickable(segment).performClick();
		waitForListing(left, dir);

		// the root segment (the storage) jumps to the storage root, where back goes no higher
		File storageRoot = Environment.getExternalStorageDirectory();
		clickable(findText(left.getView(), activity.getString(R.string.internal_memory))).performClick();
		waitFor("storage root", () -> storageRoot.getPath().equals(path(left)) && names(left).contains("browse"));
		// onBackPressed returns false at the storage root, meaning the panel did not navigate.
		assertTrue(!left.onBackPressed());
		clickItem(left, "browse");
		waitForListing(left, dir);

		// a touch on the other panel focuses it
		View right = main.otherPanel().getView();
		// The down and up events target the centre of the right panel and go through the decor
		// view, so ordinary touch routing decides which panel takes focus.
		int[] at = new int[2];
		right.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + right.getWidth() / 2f, at[1] + right.getHeight() / 2f, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + right.getWidth() / 2f, at[1] + right.getHeight() / 2f, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(up);
		ShadowLooper.idleMainLooper();
		// main.panel() returns the focused panel, so index 1 shows that the right panel now has
		// focus.
		assertEquals(1, main.panel().getIndex());

		// the drawer lists storages; a tap opens one in the focused panel
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		StartCommandAccess.screenshot(activity, new File("/tmp/browse-drawer.png"));
		// every category of the drawer: storages, bookmarks, collections and tools
		android.widget.ListView drawerList = activity.findViewById(R.id.panel_drawer);
		List<String> drawer = new ArrayList<>();
		// Each drawer row is built fresh from the adapter, so rows that have scrolled out of view
		// are counted too.
		for (int i = 0; i < drawerList.getAdapter().getCount(); i++) {
			texts(drawerList.getAdapter().getView(i, null, drawerList), drawer);
		}
		for (int label : new int[]{R.string.internal_memory, R.string.bookmarks, R.string.collections_header, R.string.toolbox_header}) {
			assertTrue(drawer + " lacks " + activity.getString(label), drawer.contains(activity.getString(label)));
		}
		// findText needs a shown view, so the storage entry must be visible in the open drawer's
		// list.
		View storage = findText(activity.findViewById(R.id.panel_drawer), activity.getString(R.string.internal_memory));
		assertTrue(drawer.toString(), storage != null);
		clickable(storage).performClick();
		File root = Environment.getExternalStorageDirectory();
		// main.panel() is read again on each poll; the storage opens in the focused right panel.
		waitFor("storage root", () -> root.getPath().equals(path(main.panel())));
		assertEquals(1, main.panel().getIndex());
		// The left panel is untouched and still shows the browse folder.
		assertEquals(dir.getPath(), path(left));
	}

	/** A panel opens an explorer (a tapped archive's, a storage's) before it inserts it, so before its sort is known. */
	@Test
	public void explorerOpenedBeforeInsertListsItsFolder() throws Exception {
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(dir), "resource/folder"));
		Panel left = ((com.velvatra.superexplorer2.SolidExplorer) activity).panel();
		waitForListing(left, dir);
		// The explorer is created and opened on alpha outside the panel and inserted only once its
		// listing has finished.
		com.velvatra.superexplorer2.panel.explorer.Explorer opened = new com.velvatra.superexplorer2.panel.explorer.Explorer(
				new com.velvatra.superexplorer2.filesystem.local.LocalFileSystem());
		opened.open(left, new File(dir, "alpha").getPath());
		waitFor("listed before insert", () -> opened.getCurrentDirectory() != null && !opened.getCurrentDirectory().loading);
		// Insert must still produce a listing in the panel's view even though the directory loaded
		// before the panel's sort applied.
		left.insert(opened);
		waitForListing(left, new File(dir, "alpha"));
		assertEquals(List.of("inner", "inner.txt"), names(left));
	}
}
