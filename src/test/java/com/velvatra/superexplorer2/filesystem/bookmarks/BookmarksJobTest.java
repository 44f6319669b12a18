/*
 * Exercises bookmarks end to end under Robolectric in a landscape configuration. Folders are
 * opened through the start command and bookmarked with BookmarkInsertTask. The bookmarks are then
 * found in the drawer and opened by a tap, by a shortcut intent and from BookmarkManager, and
 * finally dragged to a new place, renamed and deleted in the manager. The @Before method makes the
 * folders, sets the preferences and permissions and rereads storage. The helpers read state two
 * ways: from views (texts, collect, rows, findEditText) and straight from BookmarkTable (stored),
 * so what is shown can be compared with what is saved.
 */
package com.velvatra.superexplorer2.filesystem.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.database.SEDatabase;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Bookmarks added from a panel, shown in the drawer by use, opened, managed and reordered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BookmarksJobTest {

	File dir;

	/**
	 * At most 1500 rounds of 20 ms, then fails with the given description.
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
	 * Null while the panel has no explorer or current directory yet, so wait conditions can call
	 * it before any listing exists.
	 */
	static String path(Panel panel) {
		return panel.getExplorer() == null || panel.getExplorer().getCurrentDirectory() == null ? null
				: panel.getExplorer().getCurrentDirectory().directory.getPath();
	}

	/**
	 * Each row is built anew with getView(i, null, list) instead of read from the screen, and its
	 * texts are gathered depth-first, so a text's index follows row order.
	 */
	static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			collect(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	static void collect(View view, List<String> texts) {
		// An invisible view's whole subtree is skipped, so hidden labels never appear in the
		// results.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/**
	 * Sorted by stored position, so the list is the saved order whatever order select returns.
	 */
	static List<String> stored() {
		List<Bookmark> all = ((BookmarkTable) SEDatabase.getInstance().getTable(BookmarkTable.NAME)).select();
		all.sort((a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
		List<String> names = new ArrayList<>();
		for (Bookmark b : all) names.add(b.getName());
		return names;
	}

	/**
	 * Returns the first bookmark with that exact name, or null, which lets wait conditions poll
	 * for a row not yet inserted.
	 */
	static Bookmark stored(String name) {
		for (Bookmark b : ((BookmarkTable) SEDatabase.getInstance().getTable(BookmarkTable.NAME)).select()) {
			if (b.getName().equals(name)) return b;
		}
		return null;
	}

	/** The rows the manager's list shows once its reload ended (a loading list has no bookmark rows). */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only BookmarkItem entries count, so other adapter items add nothing.
			Object item = list.getAdapter().getItem(i);
			if (item instanceof BookmarkItem) rows.add(((BookmarkItem) item).getLabel().toString());
		}
		return rows;
	}

	static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Before
	public void makeFolders() throws Exception {
		dir = new File(Environment.getExternalStorageDirectory(), "places");
		new File(dir, "one").mkdirs();
		new File(dir, "two").mkdirs();
		Preferences.put("license_accepted_v2", true, false);
		// Usage sort is what lets the drawer check below expect "two", used once, ahead of "one",
		// never used.
		Preferences.put("bookmark_sort", 2, false); // by usage
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// each test has its own external storage folder; the storages are read again as on a new mount
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
	}

	/**
	 * Opens the folder as a VIEW of its file URI typed "resource/folder". It waits for both the
	 * path and the end of loading, since the path can match before the listing is done.
	 */
	Panel open(File folder) throws Exception {
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(folder), "resource/folder"));
		Panel panel = ((SolidExplorer) activity).panel();
		waitFor("listing of " + folder, () -> folder.getPath().equals(path(panel)) && !panel.getExplorer().getCurrentDirectory().loading);
		return panel;
	}

	/**
	 * The bookmark is saved with the descriptor of the panel's file system, and the wait ends once
	 * a row with the folder's name is stored.
	 */
	void bookmarkCurrentFolder(Panel panel) throws Exception {
		SEFile current = panel.getExplorer().getCurrentDirectory().directory;
		new BookmarkInsertTask(List.of(current), panel.getExplorer().getFileSystem().getDescriptor()).execute();
		waitFor("bookmark " + current.getName(), () -> stored(current.getName()) != null);
	}

	@Test
	public void addedBookmarksShowInTheDrawerByUseAndOpenTheirFolders() throws Exception {
		Panel panel = open(new File(dir, "one"));
		bookmarkCurrentFolder(panel);
		Panel two = open(new File(dir, "two"));
		bookmarkCurrentFolder(two);
		Activity activity = (Activity) two.getContext();
		ListView drawer = activity.findViewById(R.id.panel_drawer);
		waitFor("bookmarks in the drawer", () -> texts(drawer).contains("one") && texts(drawer).contains("two"));

		// Browsing away to "places" first makes the tap on "two" a real move that the path check
		// can see.
		two.getExplorer().browse(dir.getPath());
		waitFor("places", () -> dir.getPath().equals(path(two)));
		// tapping "two" opens its folder and counts a use
		((com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		int position = -1;
		// Finds the drawer row by rendering each row; if several rows contain "two", the last one
		// is used.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			List<String> row = new ArrayList<>();
			collect(drawer.getAdapter().getView(i, null, drawer), row);
			if (row.contains("two")) position = i;
		}
		assertTrue(texts(drawer).toString(), position >= 0);
		drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
		File folder = new File(dir, "two");
		waitFor("folder two", () -> folder.getPath().equals(path(((SolidExplorer) activity).panel())));
		// One tap on the drawer row counts one use.
		waitFor("use counted", () -> stored("two").getUsageCount() == 1);

		// another app's shortcut opens the bookmark from the start
		Intent shortcut = new Intent("com.velvatra.superexplorer2.ACTION_OPEN_BOOKMARK").putExtra("extra_id", stored("one").getId());
		Activity started = StartCommandAccess.launch(shortcut);
		Panel opened = ((SolidExplorer) started).panel();
		waitFor("bookmark one opened", () -> new File(dir, "one").getPath().equals(path(opened)));
		// its drawer lists the used bookmark first
		ListView startedDrawer = started.findViewById(R.id.panel_drawer);
		waitFor("usage order", () -> texts(startedDrawer).indexOf("two") >= 0 && texts(startedDrawer).indexOf("two") < texts(startedDrawer).indexOf("one"));

		// the bookmark manager from the drawer's menu opens the tapped bookmark in the panel
		((com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout) started.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		startedDrawer.findViewById(R.id.action_overflow).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's click listener is called directly with the manager item, in place of a tap
		// on the popup.
		Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_bookmark_manager));
		ShadowActivity.IntentForResult request = Shadows.shadowOf(started).getNextStartedActivityForResult();
		BookmarkManager manager = Robolectric.buildActivity(BookmarkManager.class, request.intent).setup().get();
		// The started activity is set as the caller so the manager's result has somewhere to go.
		Shadows.shadowOf(manager).setCallingActivity(started.getComponentName());
		waitFor("manager rows", () -> rows(manager.mListView).contains("two"));
		manager.mListView.performItemClick(null, rows(manager.mListView).indexOf("two"), 0);
		// The manager's result code and intent are handed to the started activity by hand, because
		// Robolectric records the start but does not send the result back itself.
		Shadows.shadowOf(started).receiveResult(request.intent, Shadows.shadowOf(manager).getResultCode(), Shadows.shadowOf(manager).getResultIntent());
		waitFor("bookmark two opened from the manager", () -> new File(dir, "two").getPath().equals(path(opened)));
	}

	@Test
	public void managerReordersRenamesAndDeletes() throws Exception {
		Panel panel = open(new File(dir, "one"));
		bookmarkCurrentFolder(panel);
		List<String> before = stored();
		// visible() gives the list a laid-out window, so its rows have sizes and positions for the
		// touch events below.
		BookmarkManager manager = Robolectric.buildActivity(BookmarkManager.class).setup().visible().get();
		com.velvatra.superexplorer2.common.gui.lists.DynamicListView list = manager.mListView;
		// Waits until every stored bookmark has a child view.
		waitFor("manager list", () -> list.getChildCount() == before.size());
		assertTrue(list instanceof com.velvatra.superexplorer2.common.interfaces.SolidListView);

		// a long press lifts the first row; dragging it below the second and releasing stores the new order
		View first = list.getChildAt(0);
		String firstName = ((BookmarkItem) list.getAdapter().getItem(0)).getLabel().toString();
		String secondName = ((BookmarkItem) list.getAdapter().getItem(1)).getLabel().toString();
		// The center of the first row; every later event is placed relative to this point.
		float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling one second after the down event goes past the long-press timeout, so the row is
		// lifted before any move.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Six moves of a quarter row height each reach 1.5 rows below the start, past the middle
		// of the second row; for example, with 100 px rows the finger moves 25 px per step down to
		// y + 150.
		for (int step = 1; step <= 6; step++) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000 + step * 20, MotionEvent.ACTION_MOVE, x,
					y + step * first.getHeight() * 1.5f / 6, 0));
			ShadowLooper.idleMainLooper();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f, 0));
		ShadowLooper.idleMainLooper();
		List<String> order = stored();
		// The release must swap the first two stored positions, and the list is then expected to
		// reload in that order.
		assertEquals(secondName, order.get(0));
		assertEquals(firstName, order.get(1));
		waitFor("reordered list", () -> rows(list).equals(order));

		// rename through the row's menu
		int position = order.indexOf("one");
		manager.onItemSelected(new RoboMenuItem(R.id.action_edit), position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Takes the first EditText found depth-first in the dialog's window.
		EditText field = findEditText(dialog.getWindow().getDecorView());
		field.setText("first place");
		dialog.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(stored().contains("first place"));
		waitFor("renamed row", () -> rows(list).equals(stored()));

		// delete, confirmed
		manager.onItemSelected(new RoboMenuItem(R.id.action_delete), stored().indexOf("first place"));
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// One second of idling lets the confirmed delete reach the table before the check.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Exactly one bookmark fewer than at the start, and the renamed one is gone.
		assertTrue(stored().toString(), !stored().contains("first place") && stored().size() == before.size() - 1);
	}

	/**
	 * Depth-first search that returns the first EditText, or null when the tree has none.
	 */
	static EditText findEditText(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
