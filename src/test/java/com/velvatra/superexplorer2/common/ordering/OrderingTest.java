/*
 * Unit checks of the sort comparators, the section creators and the per-folder sort record, using
 * real files made in a JUnit temporary folder and wrapped as LocalFile. file gives a file an exact
 * length and modification time, so the size and date comparators and sections get known inputs.
 * OrderedComparator.sFoldersFirst is a static shared by every test, so the tests that depend on it
 * set it first. The one that clears it puts it back to true in a finally block.
 */
package com.velvatra.superexplorer2.common.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velvatra.superexplorer2.common.ordering.sections.FileDateSectionCreator;
import com.velvatra.superexplorer2.common.ordering.sections.FileExtensionSectionCreator;
import com.velvatra.superexplorer2.common.ordering.sections.FileNameSectionCreator;
import com.velvatra.superexplorer2.common.ordering.sections.FileSizeSectionCreator;
import com.velvatra.superexplorer2.common.ordering.sections.SectionCreator;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadata;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadataTable;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.lists.ListType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/** Edge cases of the sort orders, their section headers and the remembered per-folder sort. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * setLength gives the file its exact size without writing any data; the result of
	 * setLastModified is not checked.
	 */
	SEFile file(String name, long size, long time) throws Exception {
		File file = new File(tmp.getRoot(), name);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(size);
		}
		file.setLastModified(time);
		return new LocalFile(file);
	}

	SEFile folder(String name) throws Exception {
		return new LocalFile(tmp.newFolder(name));
	}

	/**
	 * Builds the section for one file at position 0 and keeps only its title.
	 */
	static String title(SectionCreator<SEFile> creator, SEFile file) {
		return creator.createSection(file, 0).title;
	}

	@Test
	public void alphanumOrdersNumbersByValueAndHandlesEmptyAndCase() {
		List<String> names = new ArrayList<>(Arrays.asList("file10", "File9", "a1b", "a1", "", "b", "007", "10"));
		names.sort(AlphanumComparator::compare);
		// Case is ignored and digit runs compare by value, so File9 sorts before file10, and the
		// empty name comes first.
		assertEquals(Arrays.asList("", "10", "007", "a1", "a1b", "b", "File9", "file10"), names);
		// Two nulls are equal, and null sorts before any string.
		assertEquals(0, AlphanumComparator.compare(null, null));
		assertTrue(AlphanumComparator.compare(null, "a") < 0);
		// a digit run longer than a long still compares by value
		assertTrue(AlphanumComparator.compare("x99999999999999999999", "x100000000000000000000") < 0);
	}

	@Test
	public void comparatorsKeepFoldersFirstInBothOrders() throws Exception {
		OrderedComparator.sFoldersFirst = true;
		long day = 86400000L;
		// The dates and sizes differ so each descending order puts a different file second, while
		// the folder must stay first in every order.
		SEFile old = file("old.txt", 5000, 10 * day), young = file("young.txt", 10, 20 * day), dir = folder("zdir");
		for (OrderedComparator<SEFile> c : Arrays.<OrderedComparator<SEFile>>asList(new FileDateComparator<>(OrderedComparator.DESCENDING),
				new FileSizeComparator<>(OrderedComparator.DESCENDING), new FileNameComparator<>(), new FileTypeComparator<>())) {
			List<SEFile> list = new ArrayList<>(Arrays.asList(old, young, dir));
			list.sort(c);
			assertEquals(c.getType().toString(), "zdir", list.get(0).getName());
		}
		// Descending order puts the newer file and the larger file first.
		assertTrue(new FileDateComparator<>(OrderedComparator.DESCENDING).compare(young, old) < 0);
		assertTrue(new FileSizeComparator<>(OrderedComparator.DESCENDING).compare(old, young) < 0);
		FileTypeComparator<SEFile> type = new FileTypeComparator<>();
		// Type order compares extensions first, so doc sorts before txt whatever the names. Within
		// one extension, names compare by number value, so n2 sorts before n10.
		assertTrue(type.compare(file("b.doc", 1, 0), file("a.txt", 1, 0)) < 0);
		assertTrue(type.compare(file("n2.txt", 1, 0), file("n10.txt", 1, 0)) < 0);
		// the stored copy keeps type and order
		OrderedComparator<SEFile> copy = new FileSizeComparator<SEFile>(OrderedComparator.DESCENDING).copy();
		assertTrue(copy instanceof FileSizeComparator && copy.getOrder() == OrderedComparator.DESCENDING);
	}

	@Test
	public void sizeOrderWithoutFoldersFirstIsSymmetricForEqualSizes() throws Exception {
		OrderedComparator.sFoldersFirst = false;
		try {
			FileSizeComparator<SEFile> size = new FileSizeComparator<>();
			SEFile dir = folder("adir"), empty = file("b.txt", 0, 0);
			// With folders not forced first, a folder and an empty file get opposite signs in each
			// direction, so the comparison stays consistent.
			assertTrue(size.compare(dir, empty) < 0);
			assertTrue(size.compare(empty, dir) > 0);
		} finally {
			OrderedComparator.sFoldersFirst = true;
		}
	}

	@Test
	public void sectionCreatorsEdges() throws Exception {
		OrderedComparator.sFoldersFirst = true;
		FileNameSectionCreator<SEFile> names = new FileNameSectionCreator<>();
		assertEquals("Hidden folders", title(names, folder(".git")));
		assertEquals("Hidden files", title(names, file(".bashrc", 1, 0)));
		SEFile apple = file("apple", 1, 0), avocado = file("Avocado", 1, 0);
		assertEquals("A", title(names, apple));
		assertTrue(names.hasSectionForObject(avocado));

		FileSizeSectionCreator<SEFile> sizes = new FileSizeSectionCreator<>();
		// The buckets split at 1024 bytes: 1023 falls below 1KB and 1024 starts the next bucket,
		// while one byte under 1024³ is still in the bucket below 1GB.
		assertEquals("< 1KB", title(sizes, file("s1", 1023, 0)));
		assertEquals("1KB - 1MB", title(sizes, file("s2", 1024, 0)));
		assertEquals("100MB - 1GB", title(sizes, file("s3", 1024L * 1024 * 1024 - 1, 0)));
		assertEquals("> 1GB", title(sizes, file("s4", 1024L * 1024 * 1024, 0)));

		FileDateSectionCreator<SEFile> dates = new FileDateSectionCreator<>();
		// GregorianCalendar months start at 0, so 0 is January and 1 is February; the first and
		// last moments of January fall in one section, and February does not.
		SEFile first = file("d1", 1, new GregorianCalendar(2021, 0, 1, 0, 0, 0).getTimeInMillis());
		SEFile last = file("d2", 1, new GregorianCalendar(2021, 0, 31, 23, 59, 59).getTimeInMillis());
		SEFile next = file("d3", 1, new GregorianCalendar(2021, 1, 1, 0, 0, 0).getTimeInMillis());
		assertEquals("January 2021", title(dates, first));
		// hasSectionForObject is asked after title built the section for the first file. That is
		// how Avocado counts as part of the "A" section despite its capital letter.
		assertTrue(dates.hasSectionForObject(last));
		assertTrue(!dates.hasSectionForObject(next));

		FileExtensionSectionCreator<SEFile> types = new FileExtensionSectionCreator<>();
		// A folder is put under Folders even when its name has an extension.
		assertEquals("Folders", title(types, folder("photos.jpg")));
		assertEquals("Unknown type", title(types, file("README", 1, 0)));
		assertNotEquals(title(types, file("x.JPG", 1, 0)), "Folders");
	}

	@Test
	public void folderSortAndListTypeRoundTripThroughTheTable() throws Exception {
		DirectoryMetadataTable table = (DirectoryMetadataTable) SEDatabase.getInstance().getTable("dirinfo");
		// Stores and reads back every sort type in both orders. The id is unique for each type and
		// order pair, so no insert overwrites another.
		for (OrderedComparator.Type type : OrderedComparator.Type.values()) {
			for (int order : new int[]{OrderedComparator.ASCENDING, OrderedComparator.DESCENDING}) {
				OrderedComparator<SEFile> sort = OrderedComparator.ofType(type);
				sort.setOrder(order);
				String id = "/folder-" + type + order;
				table.insert(new DirectoryMetadata().setFileId(id).setFileSystemId(1).setSort(sort).setListType(ListType.GALLERY));
				DirectoryMetadata read = table.selectOne(new DirectoryMetadata().setFileId(id).setFileSystemId(1));
				assertTrue(type + "/" + order, read.getSort().sameAs(sort));
				assertEquals(ListType.GALLERY, read.getListType());
			}
		}
	}
}
