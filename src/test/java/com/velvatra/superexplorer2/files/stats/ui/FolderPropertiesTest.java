/*
 * Runs FilePropertiesActivity under Robolectric on real files. The first test builds a folder tree
 * of known sizes, waits for the activity's walker to finish and checks the totals, the per-type
 * statistics and the size ranking shown in its pages. The second lists a file through RootFile
 * with RootShell installed in a temporary folder, drives the attributes page to change the file's
 * mode and owner, and reads both back from disk. RootShell.uninstall runs in finally so the shell
 * does not outlast that test.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.files.attributes.ChownHelper;
import com.velvatra.superexplorer2.files.attributes.OwnersDialog;
import com.velvatra.superexplorer2.files.stats.FileRanking;
import com.velvatra.superexplorer2.files.stats.FileTypeStat;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.local.root.RootFile;
import com.velvatra.superexplorer2.filesystem.local.root.RootShell;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.panel.FileSelectionData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Properties: the properties activity on a made folder walks it for type statistics and the
 * ranking; a root file's attributes page changes its mode and owner.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderPropertiesTest {

	/**
	 * JUnit makes a fresh temporary folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes size zero bytes, creating the parent folders first so nested names such as
	 * "sub/deep/e.pdf" work.
	 */
	private static void file(File dir, String name, int size) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
	}

	@Test
	public void propertiesOfMadeFolderCountTypesAndRankLargestFiles() throws Exception {
		// The tree holds 8 files, 2 subfolders (sub and sub/deep) and 1 hidden file, for a total
		// of 300 + 100 + 2000 + 5000 + 50 + 700 + 10 + 1 = 8161 bytes.
		File dir = new File(Environment.getExternalStorageDirectory(), "made");
		file(dir, "a.jpg", 300);
		file(dir, "b.png", 100);
		file(dir, "sub/c.mp3", 2000);
		file(dir, "sub/d.mp4", 5000);
		file(dir, "sub/deep/e.pdf", 50);
		file(dir, "f.zip", 700);
		file(dir, "g.xyz", 10);
		file(dir, ".hidden.txt", 1);

		// the storage list lives as long as the process, and each test gets its own external folder
		StorageManager.getInstance().refresh();
		FileSelectionData<SEFile> none = new FileSelectionData<>();
		FilePropertiesActivity.launch(SEApp.get(), LocalStorage.LOCAL_DESCRIPTOR, none, new LocalFile(dir));
		// launch only records the start, so its intent is read from the shadow and the activity is
		// built by hand.
		Intent intent = Shadows.shadowOf(SEApp.get()).getNextStartedActivity();
		FilePropertiesActivity activity = Robolectric.buildActivity(FilePropertiesActivity.class, intent).setup().get();
		// Polls for at most 100 rounds of 20 ms. walker may still be null before the activity
		// starts the walk, hence the null check before isFinished.
		for (int i = 0; i < 100 && (activity.walker == null || !activity.walker.isFinished()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertNotNull("no walk started", activity.walker);
		assertTrue(activity.walker.isFinished());

		assertEquals(4, activity.pagerAdapter.getCount());
		assertEquals(8, activity.walker.getRootInfo().getFileCount());
		assertEquals(2, activity.walker.getRootInfo().getDirCount());
		assertEquals(1, activity.walker.getRootInfo().getHiddenFileCount());
		assertEquals(8161, activity.walker.getRootInfo().getTotalSize());

		FileTypeStat types = null;
		FileRanking ranking = null;
		SparseArray<PropertiesFragment> fragments = activity.pagerAdapter.getFragments();
		for (int i = 0; i < fragments.size(); i++) {
			Object watcher = fragments.valueAt(i).getWalkerWatcher();
			android.widget.ListView list = fragments.valueAt(i).listView;
			// Counts data rows only, leaving out headers and footers, and gives -1 when the
			// fragment has no list yet.
			int rows = list == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
			if (watcher instanceof FileTypeStat) {
				types = (FileTypeStat) watcher;
				assertEquals("type rows shown", 5, rows);
			}
			if (watcher instanceof FileRanking) {
				ranking = (FileRanking) watcher;
				assertEquals("ranking rows shown", 8, rows);
			}
		}
		assertNotNull("type statistics tab", types);
		FileTypeStat.Stat[] stats = types.getStats();
		// The images are a.jpg and b.png, so the count is 2 and the size is 300 + 100 = 400.
		assertEquals(2, stats[FileTypeStat.TYPE_IMAGE].count);
		assertEquals(400, stats[FileTypeStat.TYPE_IMAGE].totalSize);
		assertEquals(1, stats[FileTypeStat.TYPE_AUDIO].count);
		assertEquals(5000, stats[FileTypeStat.TYPE_VIDEO].totalSize);
		assertEquals(1, stats[FileTypeStat.TYPE_DOCUMENT].count);
		assertEquals(1, stats[FileTypeStat.TYPE_ARCHIVE].count);
		assertEquals(8161, types.getTotalSize());

		assertNotNull("ranking tab", ranking);
		List<String> order = new ArrayList<>();
		for (SEFile f : ranking.getRanking()) order.add(f.getName());
		// Largest first: 5000, 2000, 700, 300, 100, 50, 10, 1; the hidden file is ranked too.
		assertEquals("[d.mp4, c.mp3, f.zip, a.jpg, b.png, e.pdf, g.xyz, .hidden.txt]", order.toString());
	}

	/**
	 * Permissions and owner: a file listed through "Storage root" shows the File attributes
	 * page, whose chmod and chown (owner picked in its list) run through the app's own busybox,
	 * copied from its assets, in the {@link RootShell} stand-in.
	 */
	@Test
	public void fileAttributesPageOfAFileUnderStorageRootChangesModeAndOwnerOnDisk() throws Exception {
		// The folder name has a space, so paths passed to the shell must keep it intact.
		File dir = tmp.newFolder("made dir");
		RootShell.install(tmp.newFolder("shell"));
		try {
			File f = new File(dir, "a.txt");
			Files.write(f.toPath(), new byte[5]);
			// A known starting mode, so both the page's text and the change can be checked
			// exactly.
			Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
			SEFile listed = null;
			// Listing through RootFile gives the kind of entry for which the activity puts the
			// attributes page at index 1.
			for (SEFile each : new LocalFileSystem().list(new RootFile(dir)))
				if (each.getName().equals("a.txt"))
					listed = each;
			FilePropertiesActivity.launch(SEApp.get(), LocalStorage.LOCAL_DESCRIPTOR, new FileSelectionData<>(), listed);
			FilePropertiesActivity activity = Robolectric.buildActivity(FilePropertiesActivity.class,
					Shadows.shadowOf(SEApp.get()).getNextStartedActivity()).setup().get();
			assertEquals(SEApp.get().getString(R.string.file_attributes), activity.pagerAdapter.getPageTitle(1).toString());
			// Waits until page 1 has a fragment with a view that shows the file's current mode,
			// and returns that view.
			View page = waitFor(() -> {
				PropertiesFragment fragment = activity.pagerAdapter.getFragments().get(1);
				View view = fragment == null ? null : fragment.getView();
				return view != null && "-rw-r--r--".equals(((TextView) view.findViewById(R.id.text_perm)).getText().toString()) ? view : null;
			});

			((CheckBox) page.findViewById(R.id.cb_gw)).setChecked(true);
			page.findViewById(R.id.button_apply_chmod).performClick();
			assertEquals("rw-rw-r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));

			page.findViewById(R.id.button_owner).performClick();
			ShadowLooper.idleMainLooper();
			ListView owners = ((OwnersDialog) activity.getFragmentManager().findFragmentByTag("owners")).getDialog().findViewById(android.R.id.list);
			// Returns the position of the "system" owner, or null while the list lacks it, so
			// waitFor keeps looping.
			int system = waitFor(() -> {
				for (int i = 0; i < owners.getAdapter().getCount(); i++)
					if ("system".equals(((ChownHelper.Owner) owners.getAdapter().getItem(i)).getName()))
						return i;
				return null;
			});
			owners.performItemClick(null, system, system);
			page.findViewById(R.id.button_apply_chown).performClick();
			// Picking "system" is expected to leave the file with uid 1000, read through NIO's
			// "unix" attribute view.
			assertEquals(1000, Files.getAttribute(f.toPath(), "unix:uid"));
		} finally {
			RootShell.uninstall();
		}
	}

	/** Runs the main looper until the supplier gives a value (30 s at most). */
	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		// At most 1500 rounds of 20 ms, about 30 s plus idle time; an AssertionError then fails
		// the test with "timed out".
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			T v = value.get();
			if (v != null)
				return v;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
