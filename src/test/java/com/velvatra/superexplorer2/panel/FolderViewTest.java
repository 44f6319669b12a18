/*
 * Robolectric tests of how the panel presents a folder: list types and the choice saved per
 * folder, pinch scaling, sort orders with section headers, hidden files and the quick filter,
 * thumbnails, and folder sizes from the media store. Each test builds files with chosen sizes and
 * dates in its own "view" folder, launches the explorer there through open, and polls with
 * BrowseTest's helpers until the asynchronous listing or rendering matches. Results are read back
 * from the panel's adapter and list views, from preferences, and from the dirinfo database table.
 */
package com.velvatra.superexplorer2.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.gui.lists.SEGridView;
import com.velvatra.superexplorer2.common.ordering.FileDateComparator;
import com.velvatra.superexplorer2.common.ordering.FileNameComparator;
import com.velvatra.superexplorer2.common.ordering.FileSizeComparator;
import com.velvatra.superexplorer2.common.ordering.FileTypeComparator;
import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.common.ordering.sections.Section;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.plugins.media.MediaBrowserTest;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadata;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadataTable;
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
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/** How a folder shows — list types, sort orders with sections, hidden files, quick filter, thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class FolderViewTest {

	/**
	 * The "view" folder under external storage; it always holds the sub-folder "dir", so every
	 * listing starts with one folder.
	 */
	File dir;

	@Before
	public void setUp() throws Exception {
		dir = new File(Environment.getExternalStorageDirectory(), "view");
		new File(dir, "dir").mkdirs();
		Preferences.put("license_accepted_v2", true, false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// each test has its own external storage folder; the storages are read again as on a new mount
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
	}

	/**
	 * Sets the file's length with setLength, writing no content, and sets its modified time to
	 * noon on the 15th. GregorianCalendar months start at zero, so month 2 is March, which is the
	 * "March 2021" section expected later.
	 */
	File file(String name, long size, int year, int month) throws Exception {
		File file = new File(dir, name);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(size);
		}
		file.setLastModified(new GregorianCalendar(year, month, 15, 12, 0).getTimeInMillis());
		return file;
	}

	/**
	 * Returns only once the listing is complete, so each test starts on a settled list.
	 */
	SolidExplorer open(File folder) throws Exception {
		SolidExplorer main = (SolidExplorer) StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(folder), "resource/folder"));
		BrowseTest.waitForListing(main.panel(), folder);
		return main;
	}

	/**
	 * Titles of the Section items in adapter order; files are skipped.
	 */
	static List<String> sections(Panel panel) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < panel.sectionedAdapter.getCount(); i++) {
			Object item = panel.sectionedAdapter.getItem(i);
			if (item instanceof Section) titles.add(((Section) item).title);
		}
		return titles;
	}

	/**
	 * Waits until the shown names equal the expected order; the timeout label names the
	 * comparator's type.
	 */
	static void sortAndWait(Panel panel, OrderedComparator<SEFile> comparator, List<String> order) throws Exception {
		panel.sort(comparator, false);
		BrowseTest.waitFor(comparator.getType() + " order " + order, () -> order.equals(BrowseTest.names(panel)));
	}

	@Test
	public void listTypesChangeTheListAndAreRememberedForTheFolder() throws Exception {
		file("a.txt", 10, 2020, 0);
		SolidExplorer main = open(dir);
		Panel panel = main.panel();
		// Each ListType is applied in turn; a type counts as attached once the adapter uses the
		// panel's listItemProvider and the list view is shown.
		for (ListType type : ListType.values()) {
			panel.setListType(type, false);
			BrowseTest.waitFor(type + " attached", () -> panel.getListType() == type
					&& panel.sectionedAdapter.getItemProvider() == panel.listItemProvider && ((View) panel.listView).isShown());
			assertEquals(type, panel.listItemProvider.getListType());
			// Two items: the folder dir and a.txt.
			assertEquals(2, BrowseTest.names(panel).size());
			if (type == ListType.GRID) {
				assertTrue(panel.listView instanceof SEGridView);
				assertTrue("grid columns " + panel.listView.getNumColumns(), panel.listView.getNumColumns() > 1);
				// a long name wraps to two lines at most
				assertEquals(2, ((android.widget.TextView) BrowseTest.findText((View) panel.listView, "a.txt")).getMaxLines());
				StartCommandAccess.screenshot(main, new File("/tmp/browse-grid.png"));
			}
		}
		// chosen from the quick config menu and kept for this folder: leaving and coming back shows the grid again
		panel.setListType(ListType.DETAILED, false);
		BrowseTest.waitFor("detailed", () -> panel.getListType() == ListType.DETAILED);
		// Sends the grid menu id with a null view, as a tap on the quick config menu would.
		panel.onActionItemClick(null, com.velvatra.superexplorer2.R.id.list_grid);
		BrowseTest.waitFor("grid", () -> panel.getListType() == ListType.GRID
				&& panel.sectionedAdapter.getItemProvider() == panel.listItemProvider);
		// the grid shows once its fade-in has run
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue("grid shown", ((View) panel.listView).getVisibility() == View.VISIBLE && ((View) panel.listView).getAlpha() == 1f);
		// The saved row is looked up by the folder path and the local storage's file system id.
		DirectoryMetadataTable table = (DirectoryMetadataTable) SEDatabase.getInstance().getTable("dirinfo");
		DirectoryMetadata saved = table.selectOne(new DirectoryMetadata().setFileId(dir.getPath())
				.setFileSystemId(LocalStorage.LOCAL_DESCRIPTOR.getId()));
		assertNotNull(saved);
		assertSame(ListType.GRID, saved.getListType());
		// the size sort, chosen again, turns descending
		panel.onActionItemClick(null, com.velvatra.superexplorer2.R.id.sort_bySize);
		panel.onActionItemClick(null, com.velvatra.superexplorer2.R.id.sort_bySize);
		// Entering dir must show the panel's default type from preferences, which proves the grid
		// was stored for the parent folder only.
		BrowseTest.clickItem(panel, "dir");
		BrowseTest.waitForListing(panel, new File(dir, "dir"));
		BrowseTest.waitFor("panel's own type in other folder", () -> panel.getListType() == Preferences.getListType(panel.getIndex()));
		main.onBackPressed();
		BrowseTest.waitForListing(panel, dir);
		BrowseTest.waitFor("grid restored", () -> panel.getListType() == ListType.GRID);
		// The sort comes back with the folder together with its list type.
		OrderedComparator<SEFile> sort = panel.explorer.getCurrentDirectory().comparator;
		assertTrue(sort instanceof FileSizeComparator && sort.getOrder() == OrderedComparator.DESCENDING);
	}

	/**
	 * Builds a multi-pointer touchscreen event with one finger pointer per point: ids 0 to n-1
	 * follow the array order, and pressure and size are 1. down is the gesture's down time and
	 * time is this event's time.
	 */
	static MotionEvent touch(long down, long time, int action, float[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0,
				android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void pinchOnTheListEnlargesItsItemsAndIsKept() throws Exception {
		file("a.txt", 10, 2020, 0);
		SolidExplorer main = open(dir);
		Panel panel = main.panel();
		// The preference key combines the current list type with PORTRAIT, matching this class's
		// portrait configuration.
		String key = "scale_" + panel.getListType() + "_PORTRAIT";
		View list = (View) panel.listView;
		int[] at = new int[2];
		list.getLocationInWindow(at);
		float x = at[0] + list.getWidth() / 2f, y = at[1] + list.getHeight() / 2f;
		View decor = main.getWindow().getDecorView();
		long t = android.os.SystemClock.uptimeMillis();
		// Two fingers start 100 px above and below the centre; the ten moves spread each finger by
		// 4 px per step, so the gap grows from 200 to 280 px, a ratio of 1.4.
		decor.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[]{x, y - 100}));
		// The pointer index 1 is shifted into the action, so this event reports the second finger
		// going down.
		decor.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[]{x, y - 100}, new float[]{x, y + 100}));
		for (int i = 1; i <= 10; i++) {
			decor.dispatchTouchEvent(touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE,
					new float[]{x, y - 100 - i * 4}, new float[]{x, y + 100 + i * 4}));
		}
		decor.dispatchTouchEvent(touch(t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[]{x, y - 140}, new float[]{x, y + 140}));
		decor.dispatchTouchEvent(touch(t, t + 310, MotionEvent.ACTION_UP, new float[]{x, y - 140}));
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		float saved = Preferences.get(key, 1f);
		// Preferences.get defaults to 1f when nothing was saved, so the check fails if the pinch
		// stored no scale.
		assertTrue(key + " = " + saved, saved > 1.1f);
		// a pinch is no tap: the folder stays
		assertEquals(dir.getPath(), BrowseTest.path(panel));
	}

	@Test
	public void sortOrdersWithSectionHeaders() throws Exception {
		// Sizes are 10 bytes, 2000 bytes and 2 MiB, with dates in January 2020, March 2021 and
		// July 2019, so each sort gives a different order.
		file("apple.txt", 10, 2020, 0);
		file("Banana.jpg", 2000, 2021, 2);
		file("cherry.txt", 2 * 1024 * 1024, 2019, 6);
		Preferences.put("file_sections", true);
		SolidExplorer main = open(dir);
		Panel panel = main.panel();

		sortAndWait(panel, new FileNameComparator<>(), List.of("dir", "apple.txt", "Banana.jpg", "cherry.txt"));
		// The folder heads its own "D" section, so the section titles follow the item order with
		// the folder first.
		BrowseTest.waitFor("name sections", () -> sections(panel).equals(List.of("D", "A", "B", "C")));
		StartCommandAccess.screenshot(main, new File("/tmp/browse-sections.png"));

		// the headers follow the order once the sectioned list is rebuilt
		sortAndWait(panel, new FileDateComparator<>(OrderedComparator.DESCENDING), List.of("dir", "Banana.jpg", "apple.txt", "cherry.txt"));
		// The first section belongs to the folder and is not checked; the rest are months, newest
		// first.
		BrowseTest.waitFor("date sections", () -> sections(panel).size() == 4
				&& sections(panel).subList(1, 4).equals(List.of("March 2021", "January 2020", "July 2019")));

		// Ascending by size: 10 bytes falls under "< 1KB", 2000 bytes under "1KB - 1MB" and 2 MiB
		// under "1MB - 10MB"; containsAll leaves the folder's section unchecked.
		sortAndWait(panel, new FileSizeComparator<>(), List.of("dir", "apple.txt", "Banana.jpg", "cherry.txt"));
		BrowseTest.waitFor("size sections", () -> sections(panel).containsAll(List.of("< 1KB", "1KB - 1MB", "1MB - 10MB")));

		// By type: the folders section first, then extensions alphabetically, so jpg comes before
		// txt.
		sortAndWait(panel, new FileTypeComparator<>(), List.of("dir", "Banana.jpg", "apple.txt", "cherry.txt"));
		BrowseTest.waitFor("type sections", () -> sections(panel).equals(
				List.of(main.getString(com.velvatra.superexplorer2.R.string.folders), "jpg", "txt")));

		// headers off
		Preferences.put("file_sections", false);
		BrowseTest.waitFor("no headers", () -> sections(panel).isEmpty());
	}

	@Test
	public void hiddenFilesHiddenAndQuickFilter() throws Exception {
		file("notes.txt", 1, 2020, 0);
		file("photo.png", 1, 2020, 0);
		// A dot-name file; the first listing must leave it out.
		file(".secret", 1, 2020, 0);
		SolidExplorer main = open(dir);
		Panel panel = main.panel();
		assertEquals(List.of("dir", "notes.txt", "photo.png"), BrowseTest.names(panel));

		// typing starts the quick filter
		main.onKeyDown(KeyEvent.KEYCODE_E, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E));
		assertTrue(panel.isFiltering());
		BrowseTest.waitFor("filtered", () -> BrowseTest.names(panel).equals(List.of("notes.txt")));
		StartCommandAccess.screenshot(main, new File("/tmp/browse-filter.png"));
		// Back ends the filter rather than leaving the folder, so all three entries show again.
		main.onBackPressed();
		BrowseTest.waitFor("filter off", () -> BrowseTest.names(panel).size() == 3);
	}

	/**
	 * Writes a 64x48 PNG filled with one colour, so any pixel of its thumbnail can be compared
	 * with that colour.
	 */
	static void png(File file, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Only rows currently attached to the list are searched, so a row scrolled off screen gives
	 * null.
	 */
	static ImageView thumbOf(Panel panel, String name) {
		ViewGroup list = (ViewGroup) panel.listView;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (BrowseTest.findText(row, name) != null) return firstImage(row);
		}
		return null;
	}

	/**
	 * Depth-first; image views without a drawable are skipped.
	 */
	static ImageView firstImage(View view) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) return (ImageView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageView found = firstImage(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The centre colour of what the row's icon view shows. */
	static int shownColor(Panel panel, String name) {
		ImageView view = thumbOf(panel, name);
		// Gives 0 while the row is missing or not laid out; 0 matches neither RED nor GREEN, so
		// the polls keep waiting.
		if (view == null || view.getWidth() == 0) return 0;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	/** Whether this process holds a file open whose name starts with the prefix. */
	static boolean holdsOpen(String namePrefix) {
		// On Linux each entry in /proc/self/fd is a symbolic link to the file that descriptor has
		// open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Reading the link fails if the descriptor closes between listing and reading;
				// that entry is then skipped.
				if (java.nio.file.Files.readSymbolicLink(fd.toPath()).getFileName().toString().startsWith(namePrefix)) return true;
			} catch (java.io.IOException closedMeanwhile) {
			}
		}
		return false;
	}

	@Test
	public void thumbnailsForImageVideoAndAppFolder() throws Exception {
		png(new File(dir, "photo.png"), Color.RED);
		File video = new File(dir, "clip.mp4");
		video.createNewFile();
		// Registers a duration and ten green frames at 1 to 10 seconds (times in microseconds)
		// with Robolectric's shadow retriever, so the video yields frames without any real
		// decoding.
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
				android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "11000");
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.GREEN);
		for (int i = 1; i <= 10; i++) {
			org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(video.getPath(), i * 1000000L, frame);
		}
		SolidExplorer main = open(dir);
		Panel panel = main.panel();
		// Thumbnails load asynchronously, so the colours are polled.
		BrowseTest.waitFor("image thumbnail", () -> shownColor(panel, "photo.png") == Color.RED);
		BrowseTest.waitFor("video frame", () -> shownColor(panel, "clip.mp4") == Color.GREEN);
		// the thumbnail cache names the video's frame file by the MD5 of its path
		String frameFile = com.velvatra.superexplorer2.util.Utils.md5String(video.getPath().getBytes());
		BrowseTest.waitFor("video frames read from the cache", () -> holdsOpen(frameFile));
		// held here, so that no finalizer closes the frame file
		android.graphics.drawable.Drawable videoThumb = thumbOf(panel, "clip.mp4").getDrawable();
		StartCommandAccess.screenshot(main, new File("/tmp/browse-thumbs.png"));

		// a folder of an installed app under Android/data shows the app's icon on the folder
		File data = new File(Environment.getExternalStorageDirectory(), "Android/data");
		// A folder named after this app's own package stands for an installed app; the other name
		// stands for one that is not installed.
		new File(data, main.getPackageName()).mkdirs();
		new File(data, "com.example.notinstalled").mkdirs();
		// Browses through the panel's explorer directly instead of tapping through folders.
		panel.explorer.browse(data.getPath());
		BrowseTest.waitForListing(panel, data);
		BrowseTest.waitFor("app folder icon", () -> thumbOf(panel, main.getPackageName()) != null
				&& thumbOf(panel, main.getPackageName()).getDrawable() instanceof com.velvatra.superexplorer2.thumbs.SubIconDrawable);
		assertTrue(!(thumbOf(panel, "com.example.notinstalled").getDrawable() instanceof com.velvatra.superexplorer2.thumbs.SubIconDrawable));
		// the video's frames, read from the thumbnail cache while it showed, are let go once it is put away
		BrowseTest.waitFor("frame file closed", () -> {
			// Idles the looper for a second on each poll so delayed release work can run.
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			return !holdsOpen(frameFile);
		});
		// Keeps videoThumb strongly reachable up to this point.
		java.lang.ref.Reference.reachabilityFence(videoThumb);
	}

	/** Folder sizes from the media store: each child folder of the root gets what lies anywhere below it. */
	@Test
	public void rootFolderSizesFromTheMediaStoreGoToItsChildFolders() throws Exception {
		// MediaStoreRows from MediaBrowserTest is registered as the provider for the media store
		// authority, so queries read the rows inserted here.
		MediaBrowserTest.MediaStoreRows store = org.robolectric.Robolectric.setupContentProvider(
				MediaBrowserTest.MediaStoreRows.class, android.provider.MediaStore.AUTHORITY);
		// Each row is a path and a size. Grouped by first segment below "/", data gets 10 + 5 = 15
		// from files at different depths, and mnt gets 7.
		String[][] rows = {{"/data/a/b.jpg", "10"}, {"/data/c.jpg", "5"}, {"/mnt/x/y/z.mp3", "7"}};
		for (String[] row : rows) {
			android.content.ContentValues values = new android.content.ContentValues();
			values.put(android.provider.MediaStore.Files.FileColumns.DATA, row[0]);
			values.put(android.provider.MediaStore.Files.FileColumns.SIZE, Long.parseLong(row[1]));
			store.insert(android.provider.MediaStore.Files.getContentUri("external"), values);
		}
		java.util.HashMap<String, LocalFileSystem.FolderSize> sizes = LocalFileSystem.queryMediaStore("/");
		assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList("data", "mnt")), new java.util.TreeSet<>(sizes.keySet()));
		assertEquals(15, sizes.get("data").mSize);
		assertEquals(7, sizes.get("mnt").mSize);
	}
}
