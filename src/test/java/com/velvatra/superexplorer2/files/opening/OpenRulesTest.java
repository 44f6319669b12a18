/*
 * Checks the rules that opening and sharing files rest on, each in isolation under Robolectric:
 * content URIs from FileProvider that survive a round trip as text, MIME lookup by extension and
 * back, which saved file association counts as a default, and the action and type of share
 * intents. Every test that needs files writes them into the per-test external storage folder and
 * reads them back through the application's ContentResolver. The association test starts from an
 * empty association table and the share test from a fresh LocalFileSystem, so no test depends on
 * another's state.
 */
package com.velvatra.superexplorer2.files.opening;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.util.MimeTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The rules opening rests on: provider URIs, MIME types, association lookup. */
@RunWith(RobolectricTestRunner.class)
public class OpenRulesTest {

	@Test
	public void providerServesFilesWhoseNamesNeedEscaping() throws Exception {
		// Each name holds a character with a meaning in URI text: space, '%' (starts an escape),
		// '#' (starts a fragment) and '?' (starts a query). Each file's content is its own name,
		// so the read-back assertion also proves that the right file was served.
		for (String name : new String[] {"my file.txt", "50% off.txt", "song #1.txt", "why?.txt"}) {
			File f = new File(Environment.getExternalStorageDirectory(), name);
			Files.write(f.toPath(), name.getBytes());
			Uri uri = FileProvider.getUri(LocalStorage.LOCAL_DESCRIPTOR, new LocalFile(f));
			// the other app gets the URI as text
			Uri received = Uri.parse(uri.toString());
			// Reading through the parsed URI, not the original object, shows that the escaped path
			// decodes back to the same file.
			InputStream in = SEApp.get().getContentResolver().openInputStream(received);
			assertEquals(name, new String(in.readAllBytes()));
			try (Cursor c = SEApp.get().getContentResolver().query(received, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				assertTrue(c.moveToFirst());
				assertEquals(name, c.getString(0));
			}
			// The type comes from the ".txt" extension, so every one of the four names must yield
			// text/plain.
			assertEquals("text/plain", SEApp.get().getContentResolver().getType(received));
		}
	}

	@Test
	public void mimeTypesByExtensionAndBack() {
		MimeTypes types = MimeTypes.getInstance();
		// Lookup accepts a full name or a bare extension, and matches the extension regardless of
		// case ("JPG").
		assertEquals("image/jpeg", types.getType("Photo.JPG"));
		assertEquals("image/jpeg", types.getType("jpg"));
		// Only the last extension counts: "a.tar.gz" is typed by "gz", not "tar".
		assertEquals("application/gzip", types.getType("a.tar.gz"));
		assertEquals("*/*", types.getType("README"));
		assertEquals("*/*", types.getType(new LocalFile("/x/.nomedia")));
		assertEquals("jpg", types.getExtensionFromMimeType("image/jpeg"));
		// The reverse lookup gives an empty string for an unknown type, not null.
		assertEquals("", types.getExtensionFromMimeType("application/x-made-up"));
	}

	@Test
	public void onlyAnAlwaysChoiceIsADefaultAndALaterChoiceReplacesIt() {
		FileAssociationTable table = (FileAssociationTable) SEDatabase.getInstance().getTable("associations");
		OpenManager manager = new OpenManager();
		LocalFile pdf = new LocalFile("/x/REPORT.PDF");
		// The file is upper case ("REPORT.PDF") while the rows use "pdf", so these checks also
		// prove that matching ignores case.
		assertFalse(manager.hasDefaultAssociation(pdf));
		table.insert(new FileAssociation(1, "pdf", "com.a", "com.a.Viewer", false)); // only once
		assertFalse(manager.hasDefaultAssociation(pdf));
		table.insert(new FileAssociation(0, "pdf", "com.b", "com.b.Viewer", false)); // always
		assertTrue(manager.hasDefaultAssociation(pdf));
		// Both rows share the extension "pdf", so a single row left means the second insert
		// replaced the first instead of adding to it.
		assertEquals(1, table.select().size());
		// The probe row sets only the first field and the extension, and the lookup finds the
		// replacing row by them alone.
		assertEquals("com.b.Viewer", table.selectOne(new FileAssociation(0, "pdf", null, null, false)).className);
		// A stored pdf association must not leak onto another extension.
		assertFalse(manager.hasDefaultAssociation(new LocalFile("/x/report.txt")));
	}

	@Test
	public void shareIntentTypeCoversAllFiles() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// Each file holds its own name as bytes, so a shared stream can be matched to its file.
		for (String n : new String[] {"a.jpg", "b.png", "c.pdf"}) Files.write(new File(root, n).toPath(), n.getBytes());
		com.velvatra.superexplorer2.filesystem.FileSystem fs = new com.velvatra.superexplorer2.filesystem.local.LocalFileSystem();
		android.content.Intent one = new OpenManager.ShareIntentCreator(java.util.Arrays.asList(
				new LocalFile(new File(root, "c.pdf"))), fs).call();
		assertEquals(android.content.Intent.ACTION_SEND, one.getAction());
		// With one file the intent is ACTION_SEND and carries that file's exact type.
		assertEquals("application/pdf", one.getType());
		android.content.Intent images = new OpenManager.ShareIntentCreator(java.util.Arrays.asList(
				new LocalFile(new File(root, "a.jpg")), new LocalFile(new File(root, "b.png"))), fs).call();
		assertEquals(android.content.Intent.ACTION_SEND_MULTIPLE, images.getAction());
		assertEquals("image/*", images.getType());
		java.util.ArrayList<Uri> uris = images.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
		// EXTRA_STREAM keeps the order of the input list, so index 1 must serve b.png's bytes.
		assertEquals("b.png", new String(SEApp.get().getContentResolver().openInputStream(uris.get(1)).readAllBytes()));
		android.content.Intent mixed = new OpenManager.ShareIntentCreator(java.util.Arrays.asList(
				new LocalFile(new File(root, "a.jpg")), new LocalFile(new File(root, "c.pdf"))), fs).call();
		assertEquals("application/*", mixed.getType());
	}
}
