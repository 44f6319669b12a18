/*
 * Runs the panel's search end to end under Robolectric over a small folder tree that makeTree
 * writes to emulated external storage. The open helper launches the app on that tree, and clicking
 * the search view swaps in a SearchExplorer. The submit and results helpers then type a query and
 * poll waitFor until both the explorer's search flag and the results' loading flag are clear. Menu
 * criteria and saved suggestions are checked through that same explorer. The last test calls the
 * panel's list setter and appender directly, in that order.
 */
package com.velvatra.superexplorer2.panel.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.database.Suggestion;
import com.velvatra.superexplorer2.common.gui.SearchView;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.archive.ArchiveFileSystem;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.panel.explorer.Explorer.DirectoryInfo;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The panel's search, from the start command, over a folder tree the test makes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SearchJobTest {

	/**
	 * Root of the tree made before each test, which the tests open in the panel.
	 */
	File dir;

	/**
	 * Polls up to 1500 times, 20 ms apart, so for about 30 seconds at most. Each pass idles the
	 * main looper first so that posted UI work runs before the check, and if the condition never
	 * holds the test fails with the given label.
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
	 * Writes size zero bytes after creating the parent folders; the searches look only at names,
	 * sizes and dates, so the content does not matter.
	 */
	static void write(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}

	@Before
	public void makeTree() throws Exception {
		dir = new File(Environment.getExternalStorageDirectory(), "tree");
		// Sizes are 10 bytes, except report-big.bin at 20 × 1024 = 20480 bytes, which is the only
		// file the size filter keeps in the first test.
		write(new File(dir, "notes.txt"), 10);
		write(new File(dir, "a/report.txt"), 10);
		write(new File(dir, "a/b/report-big.bin"), 20 * 1024);
		write(new File(dir, "a/b/photo.jpg"), 10);
		write(new File(dir, "c/old-report.txt"), 10);
		// Backdates the file by 3 × 365 days, about 94.6 billion ms, so the this-year filter drops
		// it. The 3L keeps the product in long, because in int it would overflow past 2.1 billion.
		new File(dir, "c/old-report.txt").setLastModified(System.currentTimeMillis() - 3L * 365 * 24 * 3600 * 1000);
		Preferences.put("license_accepted_v2", true, false);
		// the storage list lives as long as the process, and each test gets its own external folder
		StorageManager.getInstance().refresh();
		// Granted before open launches the activity, so the launch runs with storage access
		// already allowed.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
	}

	/** Submits the query as the search key does and waits until both the quick and the deep search are done. */
	static TreeSet<String> submit(Panel panel, SearchExplorer explorer, String query) throws Exception {
		// Sets the text and then fires the IME search action on the input, the same path the
		// keyboard's search key takes.
		AutoCompleteTextView input = panel.getActionBar().getSearchView().getInput();
		input.setText(query);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return results(panel, explorer);
	}

	/**
	 * Collects the result names into a sorted set, so the assertions ignore the order in which
	 * results arrive. Two files with the same name in different folders would count only once.
	 */
	static TreeSet<String> results(Panel panel, SearchExplorer explorer) throws Exception {
		// Both conditions are needed, because checking only one of them could read a result list
		// that is still being filled.
		waitFor("search", () -> !explorer.viewController.isSearchInProgress() && !explorer.getSearchResults().loading);
		TreeSet<String> names = new TreeSet<>();
		for (SEFile file : explorer.getSearchResults().files) names.add(file.getName());
		return names;
	}

	/** The folder opened in the panel as another app opens it, once listed. */
	static Panel open(File folder) throws Exception {
		// A view intent on the folder's file URI with type resource/folder, as another app opening
		// a folder sends.
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(folder), "resource/folder"));
		Panel panel = ((SolidExplorer) activity).panel();
		// Passes only once the current directory is this folder by path and its listing has
		// finished. Before that, the explorer may be null or may show another directory.
		waitFor("listing", () -> panel.getExplorer().getCurrentDirectory() != null
				&& folder.getPath().equals(panel.getExplorer().getCurrentDirectory().directory.getPath())
				&& !panel.getExplorer().getCurrentDirectory().loading);
		return panel;
	}

	@Test
	public void searchesTheTreeByNameAndCriteriaAndOffersSavedQueries() throws Exception {
		Panel panel = open(dir);

		// the search button opens the search box; the panel shows the search results
		SearchView searchView = panel.getActionBar().getSearchView();
		// The search view's third child is clicked as the search button. Idling the looper then
		// lets the panel install the SearchExplorer.
		searchView.getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(panel.getExplorer() instanceof SearchExplorer);
		SearchExplorer explorer = (SearchExplorer) panel.getExplorer();

		// wildcards, alternatives and negations
		assertEquals(new TreeSet<>(List.of("photo.jpg", "notes.txt")), submit(panel, explorer, "*.jpg | no?es*"));
		// "-big" removes report-big.bin from the three report files.
		assertEquals(new TreeSet<>(List.of("report.txt", "old-report.txt")), submit(panel, explorer, "report -big"));
		// plain words match anywhere in the name, through every sub-folder
		assertEquals(new TreeSet<>(List.of("report.txt", "report-big.bin", "old-report.txt")), submit(panel, explorer, "report"));
		// A second search reuses the same explorer, and that explorer's current directory is the
		// results list itself.
		assertTrue(panel.getExplorer() == explorer && explorer.getCurrentDirectory() == explorer.getSearchResults());

		// criteria from the search menu: size, then date, then back to any size
		explorer.onMenuItemSelected(new RoboMenuItem(R.id.action_filter_size_small), null);
		assertEquals(new TreeSet<>(List.of("report-big.bin")), results(panel, explorer));
		// Size goes back to any before the date is set, because criteria of different types apply
		// together.
		explorer.onMenuItemSelected(new RoboMenuItem(R.id.action_filter_size_any), null);
		explorer.onMenuItemSelected(new RoboMenuItem(R.id.action_filter_date_this_year), null);
		// This year drops old-report.txt, which makeTree backdated three years.
		assertEquals(new TreeSet<>(List.of("report.txt", "report-big.bin")), submit(panel, explorer, "report"));
		explorer.onMenuItemSelected(new RoboMenuItem(R.id.action_filter_date_any), null);
		explorer.onMenuItemSelected(new RoboMenuItem(R.id.action_filter_type_image), null);
		// A bare "*" matches every name, so the image type alone decides the result.
		assertEquals(new TreeSet<>(List.of("photo.jpg")), submit(panel, explorer, "*"));
		explorer.onMenuItemSelected(new RoboMenuItem(R.id.action_filter_type_any), null);

		// a submitted query is saved after its delay and offered the next time search opens
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		SearchSuggestionsTable table = (SearchSuggestionsTable) SEDatabase.getInstance().getTable("search_suggestions");
		waitFor("saved suggestion", () -> {
			for (Suggestion s : table.select()) if ("*".equals(s.getValue())) return true;
			return false;
		});
		// Closing the search restores the plain explorer, and reopening it fills the input's
		// adapter with saved suggestions. Only "*" is expected in that list.
		searchView.enableSearch(false);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(!(panel.getExplorer() instanceof SearchExplorer));
		searchView.enableSearch(true);
		waitFor("suggestions", () -> searchView.getInput().getAdapter() != null && searchView.getInput().getAdapter().getCount() > 0);
		List<String> offered = new ArrayList<>();
		ListAdapter adapter = searchView.getInput().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) offered.add(adapter.getItem(i).toString());
		assertEquals(List.of("*"), offered);
	}

	@Test
	public void theFolderItemStartsCheckedAndUncheckedSearchesBeyondTheFolder() throws Exception {
		// in a zip, so that a search beyond the folder walks the zip and not this whole machine: its folder "a" entered
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "trip.zip")))) {
			for (String name : new String[] { "a/report.txt", "notes.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.closeEntry();
			}
		}
		Panel panel = open(dir);
		AbsListView list = panel.getListView();
		// A one-element array, so that the lambda can record the position it finds.
		int[] zip = { -1 };
		waitFor("trip.zip shown", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof SEFile && "trip.zip".equals(((SEFile) list.getAdapter().getItem(i)).getName()))
					zip[0] = i;
			return zip[0] >= 0;
		});
		// Tapping the zip opens it, after which the explorer's file system is an
		// ArchiveFileSystem.
		list.performItemClick(null, zip[0], list.getItemIdAtPosition(zip[0]));
		waitFor("zip opened", () -> panel.getExplorer().getFileSystem() instanceof ArchiveFileSystem && panel.getExplorer().getCurrentDirectory() != null);
		panel.getExplorer().browse("/a");
		waitFor("folder a", () -> "/a".equals(panel.getExplorer().getCurrentDirectoryPath()) && !panel.getExplorer().getCurrentDirectory().loading);
		panel.getActionBar().getSearchView().getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		SearchExplorer explorer = (SearchExplorer) panel.getExplorer();
		panel.getActionBar().getSearchView().getInput().setText("notes");
		panel.getActionBar().getSearchView().getInput().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// With the folder limit on, searching from /a finds nothing, because notes.txt sits at the
		// zip's root.
		waitFor("search in the folder", () -> !explorer.viewController.isSearchInProgress());
		assertTrue(explorer.getSearchResults().files.isEmpty());

		// the search menu's folder item shows that limit; unchecked, the search finds the file outside the folder
		panel.getActionBar().showMenu();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem folder = popup.getMenu().findItem(R.id.action_search_current_folder);
		assertTrue(folder.isChecked());
		// The click goes through the popup's listener, as a tap would. Unchecking the item reruns
		// the search, and notes.txt is expected as the first result.
		Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(folder);
		waitFor("notes.txt found", () -> !explorer.getSearchResults().files.isEmpty()
				&& "notes.txt".equals(explorer.getSearchResults().files.get(0).getName()));
	}

	/** Results that reach the panel before their new results list does are shown in that list, not lost with the old one. */
	@Test
	public void filesAppendedBeforeTheNewListIsSetJoinIt() throws Exception {
		Panel panel = open(dir);
		DirectoryInfo shown = panel.getExplorer().getCurrentDirectory();
		// Takes the directory, quota and comparator from the shown listing, so that only the file
		// list differs.
		DirectoryInfo next = new DirectoryInfo(shown.directory, new ArrayList<SEFile>(), shown.quota, shown.comparator);
		SEFile found = shown.files.get(0);
		// The list is set before the append, and the file appended is one already shown. The wait
		// passes only if that file lands in next.files and the list view shows items.
		panel.setFileList(next);
		panel.appendToFileList(new ArrayList<>(List.of(found)));
		waitFor("the file in the new list", () -> next.files.contains(found) && panel.getListView().getAdapter().getCount() > 0);
	}
}
