/*
 * Builds a folder tree of known file sizes in external storage, opens the properties activity on
 * it and waits for its background walk to finish. It then checks the walk's totals, the rows shown
 * on the type statistics and ranking tabs, the per-type counts and sizes, and the ranking order.
 * The activity is built from the very intent that FilePropertiesActivity.launch started, so
 * launch's extras are what the activity reads.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.util.SparseArray;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.files.stats.FileRanking;
import com.velvatra.superexplorer2.files.stats.FileTypeStat;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.panel.FileSelectionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Properties (job 10): the properties activity on a made folder walks it for type statistics and the ranking. */
@RunWith(RobolectricTestRunner.class)
public class FolderPropertiesTest {

	/**
	 * Writes size zero bytes, making parent folders first, so only the byte count matters to the
	 * statistics.
	 */
	private static void file(File dir, String name, int size) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
	}

	@Test
	public void propertiesOfMadeFolderCountTypesAndRankLargestFiles() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "made");
		// The sizes sum to 300+100+2000+5000+50+700+10+1 = 8161 bytes, in eight files and two
		// subfolders ("sub" and "sub/deep"); ".hidden.txt" is the only dot-file.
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
		// An empty selection means the properties are those of the single folder passed next.
		FileSelectionData<SEFile> none = new FileSelectionData<>();
		FilePropertiesActivity.launch(SEApp.get(), LocalStorage.LOCAL_DESCRIPTOR, none, new LocalFile(dir));
		Intent intent = Shadows.shadowOf(SEApp.get()).getNextStartedActivity();
		FilePropertiesActivity activity = Robolectric.buildActivity(FilePropertiesActivity.class, intent).setup().get();
		// Polls for about two seconds at most (100 rounds of 20 ms), idling the main looper so the
		// walker's posted results are delivered; walker is null until the walk has started.
		for (int i = 0; i < 100 && (activity.walker == null || !activity.walker.isFinished()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertNotNull("no walk started", activity.walker);
		assertTrue(activity.walker.isFinished());

		// The pager is expected to have four tabs.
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
			// Counts only data rows by subtracting header and footer views from the adapter count;
			// -1 marks a fragment whose list has not been made.
			int rows = list == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
			if (watcher instanceof FileTypeStat) {
				types = (FileTypeStat) watcher;
				// Five type rows are expected for this tree.
				assertEquals("type rows shown", 5, rows);
			}
			if (watcher instanceof FileRanking) {
				ranking = (FileRanking) watcher;
				assertEquals("ranking rows shown", 8, rows);
			}
		}
		assertNotNull("type statistics tab", types);
		FileTypeStat.Stat[] stats = types.getStats();
		// Images are a.jpg (300) and b.png (100): count 2, total 400.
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
		// The ranking is by size, largest first: 5000, 2000, 700, 300, 100, 50, 10, 1, and the
		// hidden file is included.
		assertEquals("[d.mp4, c.mp3, f.zip, a.jpg, b.png, e.pdf, g.xyz, .hidden.txt]", order.toString());
	}
}
