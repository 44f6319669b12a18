/*
 * Checks BatchRenameProcessor on its own, with SEFile objects built from paths and never touching
 * the disk. Each test builds a processor from a pattern, sometimes adds a find/replace, and
 * compares what process returns for a file. The counter lives in the processor instance, so the
 * order of process calls on one processor sets the numbers.
 */
package com.velvatra.superexplorer2.operations.batch;

import static org.junit.Assert.assertEquals;

import com.velvatra.superexplorer2.filesystem.SEFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The rules batch rename rests on: variables, the counter, find/replace. */
@RunWith(RobolectricTestRunner.class)
public class BatchRenameRulesTest {

	/**
	 * The timestamp is fixed in local time so the date and time tokens give known digits; its
	 * milliseconds are left as they were, which no token shown uses.
	 */
	static SEFile file(String path, SEFile.Type type) {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 7, 9, 5, 3);
		return SEFile.fromPath(path, type, SEFile.LocationType.LOCAL).setTimestamp(c.getTimeInMillis());
	}

	@Test
	public void variablesExpandFromTheFile() {
		SEFile photo = file("/pics/Summer/IMG.Beach.JPG", SEFile.Type.FILE);
		// The extension is split at the last dot, so "IMG.Beach.JPG" gives %n "IMG.Beach" and %e
		// "JPG"; %p is the parent folder's name.
		assertEquals("IMG.Beach|JPG|IMG.Beach.JPG|Summer", new BatchRenameProcessor("%n|%e|%f|%p").process(photo));
		assertEquals("2024-03-07_09.05.03", new BatchRenameProcessor("%y-%m-%d_%h.%i.%s").process(photo));
		// a folder has no extension; an unknown token and a trailing '%' stay as written
		SEFile dir = file("/pics/Summer", SEFile.Type.DIRECTORY);
		assertEquals("Summer%q%", new BatchRenameProcessor("%n%e%q%").process(dir));
	}

	@Test
	public void emptyValueIsDroppedAndTheNextTokenStillExpands() {
		SEFile readme = file("/docs/README", SEFile.Type.FILE);
		// A file without a dot has an empty %e, which adds nothing, and the following %n still
		// expands.
		assertEquals("README", new BatchRenameProcessor("%e%n").process(readme));
		// "%n-%e#" gives "README-" and then a one-digit counter, 1.
		assertEquals("README-1", new BatchRenameProcessor("%n-%e#").process(readme));
	}

	@Test
	public void counterCountsFilesAndPadsToItsWidth() {
		BatchRenameProcessor processor = new BatchRenameProcessor("img_###_#");
		SEFile a = file("/p/a.jpg", SEFile.Type.FILE), b = file("/p/b.jpg", SEFile.Type.FILE);
		assertEquals("img_001_1", processor.process(a));
		assertEquals("img_002_2", processor.process(b));
		// a second counter starts again at 1
		assertEquals("img_001_1", new BatchRenameProcessor("img_###_#").process(b));
	}

	@Test
	public void findReplaceIsLiteralUnlessRegex() {
		SEFile f = file("/p/a.b.c.txt", SEFile.Type.FILE);
		// An empty pattern keeps the whole name, so the replace runs on "a.b.c.txt" and changes
		// every dot.
		BatchRenameProcessor literal = new BatchRenameProcessor("");
		literal.replaceText(".", "_", false);
		assertEquals("a_b_c_txt", literal.process(f));
		// "$" and "\" in a plain replacement are written as they are
		BatchRenameProcessor dollar = new BatchRenameProcessor("");
		dollar.replaceText("b", "$1\\", false);
		assertEquals("a.$1\\.c.txt", dollar.process(f));
		BatchRenameProcessor regex = new BatchRenameProcessor("%n");
		// The regex runs on the expanded %n, "a.b.c": "^(\w)\." matches "a.", which leaves "Xb.c".
		regex.replaceText("^(\\w)\\.", "X", true);
		assertEquals("Xb.c", regex.process(f));
	}
}
