/*
 * Checks that hiding a folder removes it from the listing and that removing it from the blacklist
 * brings it back. The folder is selected with a long press, and Hide is found in an overflow menu
 * the panel prepares and is invoked through the panel. The drawer's hidden-folders row starts the
 * blacklist screen; it is built from the captured intent, and its entry is long-pressed and
 * unhidden through the fragment's action helper. The texts and position helpers are also used by
 * AppsBrowserTest.
 */
package com.velvatra.superexplorer2.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.plugins.blacklist.BlackList;
import com.velvatra.superexplorer2.plugins.blacklist.BlackListFragment;
import com.velvatra.superexplorer2.preferences.Preferences;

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

/** A folder hidden from the selection menu leaves the listing, shows in the drawer's blacklist and comes back when removed there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class BlacklistTest {

	/**
	 * Depth-first, adding the text of every TextView, subclasses included, in the views under
	 * view.
	 */
	static void texts(View view, List<String> out) {
		if (view instanceof TextView) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/**
	 * Searches sectionedAdapter, which must not be null, and adds the header count so the result
	 * is a list position; -1 when no SEFile has the name.
	 */
	static int position(Panel panel, String name) {
		for (int i = 0; i < panel.sectionedAdapter.getCount(); i++) {
			Object item = panel.sectionedAdapter.getItem(i);
			if (item instanceof SEFile && ((SEFile) item).getName().equals(name)) return i + panel.listView.getHeaderViewsCount();
		}
		return -1;
	}

	@Test
	public void hiddenFolderLeavesListingAndReturnsWhenRemovedFromBlacklist() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "bl");
		new File(dir, "secret").mkdirs();
		new File(dir, "open").mkdirs();
		Preferences.put("license_accepted_v2", true, false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();

		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(dir), "resource/folder"));
		Panel panel = ((SolidExplorer) activity).panel();
		PickersTest.waitForListing(panel, dir, 2);

		// long press selects "secret"; Hide in the overflow menu blacklists it
		AbsListView list = panel.getListView();
		int at = position(panel, "secret");
		// No row view is passed; the listener works from the position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, list.getItemIdAtPosition(at));
		ShadowLooper.idleMainLooper();
		// The menu is never shown: onPrepareOverflowMenu fills it, and Hide is picked by title
		// among visible items, the last match winning.
		PopupMenu popup = new PopupMenu(activity, panel.getView());
		panel.onPrepareOverflowMenu(popup);
		MenuItem hide = null;
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (item.isVisible() && activity.getString(R.string.hide).contentEquals(item.getTitle())) hide = item;
		}
		assertNotNull("Hide in the menu", hide);
		panel.onActionItemClick(hide, hide.getItemId());
		// All three must hold at once: one blacklist entry, secret gone, and open still listed.
		PickersTest.waitFor("hidden", () -> BlackList.getEntries().size() == 1 && position(panel, "secret") < 0
				&& position(panel, "open") >= 0);

		// the blacklist from the drawer's tools lists it; Unhide there brings it back
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		ListView drawer = activity.findViewById(R.id.panel_drawer);
		int row = -1;
		List<String> all = new ArrayList<>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			List<String> t = new ArrayList<>();
			texts(drawer.getAdapter().getView(i, null, drawer), t);
			all.addAll(t);
			if (t.contains(activity.getString(R.string.hidden_folders))) row = i;
		}
		assertTrue(all.toString(), row >= 0);
		drawer.performItemClick(null, row, drawer.getItemIdAtPosition(row));
		ShadowLooper.idleMainLooper();
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("blacklist started", started);
		// The activity class is read from the intent instead of being named here.
		Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
		BlackListFragment fragment = (BlackListFragment) screen.getFragmentManager().findFragmentById(R.id.main);
		AbsListView shown = (AbsListView) fragment.getView();
		// A count above the header rows means at least one entry has loaded.
		PickersTest.waitFor("blacklist", () -> shown.getAdapter() != null && shown.getAdapter().getCount() > ((SolidListView) shown).getHeaderViewsCount());
		int first = ((SolidListView) shown).getHeaderViewsCount();
		assertEquals(new File(dir, "secret").getPath(), ((SEFile) shown.getAdapter().getItem(first)).getPath());
		shown.getOnItemLongClickListener().onItemLongClick(shown, null, first, 0);
		ShadowLooper.idleMainLooper();
		// The fragment's helper and the UNHIDE_ID constant are read by field name, and a menu item
		// with that id stands for tapping Unhide.
		org.robolectric.util.ReflectionHelpers.<com.velvatra.superexplorer2.panel.ActionModeHelper>getField(fragment, "mActionModeHelper")
				.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(
						org.robolectric.util.ReflectionHelpers.<Integer>getStaticField(BlackListFragment.class, "UNHIDE_ID")));
		PickersTest.waitFor("unhidden", () -> BlackList.getEntries().isEmpty());
		// The listing is reloaded here before the test waits for secret to show again.
		panel.getExplorer().refresh();
		PickersTest.waitFor("secret back", () -> position(panel, "secret") >= 0);
	}
}
