package com.velvatra.superexplorer2.filesystem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The listing cache that remote file systems keep while open. */
@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

	/** After the cache is cleared (a close) or switched off and on, files are cached again from the root. */
	@Test
	public void filesAreAddedAfterTheCacheIsClearedOrSwitchedOffAndOn() throws Exception {
		FileCache cache = new FileCache(null);
		cache.setEnabled(true);
		cache.invalidateCache();
		cache.add(SEFile.fromPath("/a.txt"));
		assertEquals(1, cache.get("/").size());

		cache.setEnabled(false);
		cache.setEnabled(true);
		cache.add(SEFile.fromPath("/b.txt"));
		assertEquals("/b.txt", cache.get("/").get(0).getPath());
	}
}
