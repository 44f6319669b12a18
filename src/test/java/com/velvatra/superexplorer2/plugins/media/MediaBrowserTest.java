/*
 * Checks, under Robolectric on an 800x480 landscape screen, that the drawer's Photos entry lists
 * one folder per image bucket and the Music entry's Albums folder lists one folder per album. A
 * provider registered under the MediaStore authority stands in for the system's media rows.
 * Helpers write small files to external storage with matching rows, then the test launches the
 * main activity, opens drawer entries by their visible label and taps list items by name. Listings
 * load asynchronously, so every check polls through waitFor, which runs the main looper between
 * tries.
 */
package com.velvatra.superexplorer2.plugins.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.panel.Panel;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The drawer's photo, video and music collections, built from the MediaStore's rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class MediaBrowserTest {

	/** The system's media provider: keeps inserted rows per table and answers queries on them. */
	public static class MediaStoreRows extends ContentProvider {
		/**
		 * Rows keyed by the URI's path, one list per table in insert order; the inserted
		 * ContentValues objects themselves are kept.
		 */
		final Map<String, List<ContentValues>> tables = new HashMap<>();

		@Override public boolean onCreate() { return true; }

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			List<ContentValues> rows = tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
			// _id is the 1-based position in the table: the third insert into a table gets _id 3
			// and a returned URI ending in /3.
			values.put("_id", rows.size() + 1);
			rows.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Selection, args and sort are ignored, so every row of the table comes back in insert
			// order. Only projected columns are filled, and a column a row lacks reads as null.
			// The projection must be non-null, since its length sizes each row.
			MatrixCursor cursor = new MatrixCursor(projection);
			// A path that was never inserted into yields an empty cursor.
			for (ContentValues row : tables.getOrDefault(uri.getPath(), Collections.emptyList())) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Up to 1500 tries 20 ms apart, about 30 s of sleep. Pending main-looper tasks run before each
	 * check, so posted list updates land first. On timeout it fails naming what was awaited.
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
	 * Only SEFile items count, sorted by name, so checks ignore order and non-file rows. It
	 * returns an empty list while there is no list or adapter yet, so polling can start before
	 * loading ends.
	 */
	static List<String> names(Panel panel) {
		List<String> names = new ArrayList<>();
		android.widget.AbsListView list = panel.getListView();
		if (list != null && list.getAdapter() != null)
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof SEFile) names.add(((SEFile) item).getName());
			}
		Collections.sort(names);
		return names;
	}

	static View findText(View view, String text) {
		// Depth-first and returns the first hit; a match needs the exact text and isShown(), so a
		// hidden view with the same label is passed over.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A tap on a row of the list that holds the view. */
	static void click(View view) {
		View row = view;
		while (!(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		// Goes through the list's item-click listener with the row's own position and id, as a tap
		// on that row does.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	static void openFromDrawer(SolidExplorer main, String label) {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		View item = findText(main.findViewById(R.id.panel_drawer), label);
		// On failure, the message lists the drawer's shown texts.
		assertTrue(label + " in " + StartCommandAccess.shownTexts(main.findViewById(R.id.panel_drawer)), item != null);
		click(item);
	}

	static void openItem(Panel panel, String name) {
		android.widget.AbsListView list = panel.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SEFile && ((SEFile) item).getName().equals(name)) {
				// The listener receives a null view; only position and id are passed.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		fail(name + " not in " + names(panel));
	}

	private static File file(String path) throws Exception {
		// Lives under Robolectric's external storage; four bytes so the file exists and is
		// non-empty.
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
		return file;
	}

	private static void image(MediaStoreRows store, String path, String bucketId) throws Exception {
		File file = file(path);
		ContentValues row = new ContentValues();
		row.put("_data", file.getPath());
		// Bucket name is the parent folder: DCIM/Camera/a.jpg gives "Camera", the name the photo
		// listing is checked for.
		row.put("bucket_display_name", file.getParentFile().getName());
		// Images sharing an id form one bucket: a.jpg and b.jpg both use "11", s.png alone uses
		// "22".
		row.put("bucket_id", bucketId);
		row.put("width", 40);
		row.put("height", 30);
		store.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	private static void song(MediaStoreRows store, String path, String album, String artist) throws Exception {
		ContentValues row = new ContentValues();
		row.put("_data", file(path).getPath());
		row.put("title", path);
		row.put("artist", artist);
		// Ids come from the names' hash codes, so both "First Album" songs share one album_id and
		// all three share the artist id.
		row.put("artist_id", String.valueOf(artist.hashCode()));
		row.put("album", album);
		row.put("album_id", String.valueOf(album.hashCode()));
		// Duration in milliseconds, 215400 = 3 min 35.4 s; the flags mark the row as music only.
		row.put("duration", 215400);
		row.put("is_alarm", 0);
		row.put("is_ringtone", 0);
		row.put("is_notification", 0);
		row.put("is_music", 1);
		store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
	}

	@Test
	public void drawerCollectionsListPhotosByBucketAndMusicByAlbum() throws Exception {
		// The provider is registered and filled before launch, so the activity's first media
		// queries reach these rows.
		MediaStoreRows store = Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		image(store, "DCIM/Camera/a.jpg", "11");
		image(store, "DCIM/Camera/b.jpg", "11");
		image(store, "Pictures/Screenshots/s.png", "22");
		song(store, "Music/x/one.mp3", "First Album", "Band");
		song(store, "Music/x/two.mp3", "First Album", "Band");
		song(store, "Music/y/three.mp3", "Second Album", "Band");

		// Preference, permissions and the storage refresh are all set before the activity is
		// launched.
		Preferences.put("license_accepted_v2", true, false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		StorageManager.getInstance().refresh();
		SolidExplorer main = (SolidExplorer) StartCommandAccess.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

		// photos: one folder per bucket, its images inside
		openFromDrawer(main, main.getString(R.string.photos));
		Panel panel = main.panel();
		// Three images in two buckets give exactly two folders.
		waitFor("buckets", () -> names(panel).equals(List.of("Camera", "Screenshots")));
		openItem(panel, "Camera");
		waitFor("camera images", () -> names(panel).equals(List.of("a.jpg", "b.jpg")));

		// music: the albums of the songs, an album its tracks
		openFromDrawer(main, main.getString(R.string.music));
		// contains rather than equals: the music root may list folders besides Albums.
		waitFor("music folders", () -> names(panel).contains(main.getString(R.string.albums)));
		openItem(panel, main.getString(R.string.albums));
		// Three songs in two albums; three.mp3 alone makes Second Album.
		waitFor("albums", () -> names(panel).equals(List.of("First Album", "Second Album")));
		openItem(panel, "First Album");
		// Tracks are listed by file name, not by the title column.
		waitFor("album tracks", () -> names(panel).equals(List.of("one.mp3", "two.mp3")));
	}
}
