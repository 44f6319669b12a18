package com.velvatra.superexplorer2.plugins.archiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.BrowserPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolPlugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.archive.ArchiveFileSystem;
import com.velvatra.superexplorer2.filesystem.archive.ArchivePlugin;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.operations.EventListener;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.operations.OperationState;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.operations.ui.OperationInputDialog;
import com.velvatra.superexplorer2.util.ResUtils;

import net.sf.sevenzipjbinding.ArchiveFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Archives are browsed as folders, extracted and created.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobTest {

	/** A made folder on the device's storage. */
	private File root;

	private final LocalFileSystem local = new LocalFileSystem();

	@Before
	public void setUp() throws Exception {
		root = new File(android.os.Environment.getExternalStorageDirectory(), "made-" + System.nanoTime());
		assertTrue(root.mkdirs());
		// storages are found again for this run's storage folder, as the app does when it starts
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
		Application app = RuntimeEnvironment.getApplication();
		// a fresh operation service, as in a new process: the one bound by an earlier test is forgotten
		java.lang.reflect.Field bound = OperationExecutor.class.getDeclaredField("sInstance");
		bound.setAccessible(true);
		bound.set(null, null);
		OperationExecutor executor = Robolectric.setupService(OperationExecutor.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OperationExecutor.class), executor.onBind(null));
		executor().setEventListener(new EventListener() {
			@Override
			public void onExecutionStarted(Summary summary) {
				started.add(summary);
			}

			@Override
			public void onFinishedAll() {
			}
		});
	}

	/** Summaries of the operations the service started. */
	private final List<Summary> started = new java.util.concurrent.CopyOnWriteArrayList<>();

	// ---- helpers ----

	static byte[] bytes(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Reads the stream to its end with full-buffer reads, as the program's copy loops do. */
	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (InputStream i = in) {
			byte[] buffer = new byte[16384];
			for (int n; (n = i.read(buffer)) != -1; ) out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** dir/sub/deep.txt, dir/mid.bin, top.txt */
	File makeZip(String name) throws Exception {
		File zip = new File(root, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, "dir/sub/deep.txt", bytes("deep down"));
			put(out, "dir/mid.bin", payload());
			put(out, "top.txt", bytes("top"));
		}
		return zip;
	}

	static void put(ZipOutputStream out, String name, byte[] data) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.closeEntry();
	}

	static byte[] payload() {
		byte[] data = new byte[100_000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + i / 7);
		return data;
	}

	/** Opens the archive the way the panel does: the registered archive browser on the local file system. */
	static FileSystem openArchive(File archive, final String password) throws SEException {
		BrowserPlugin browser = (BrowserPlugin) PluginRegistry.getInstance().getLocalPlugin(ArchivePlugin.class).getInterface(128, 0);
		LocalFile file = new LocalFile(archive);
		assertTrue(browser.getMatcher().matches(file));
		FileSystem fs = browser.createFileSystem(new LocalFileSystem(), BrowserPlugin.buildDescriptor(browser, file));
		fs.openFileSystem(new OpenCallback() {
			@Override
			protected void promptPassword(String message, boolean save, SynchronousBrace<Password> brace) {
				if (password == null) brace.sendFail();
				else brace.sendSuccess(new Password(password));
			}
		});
		return fs;
	}

	static List<String> names(List<SEFile> files) {
		List<String> names = new ArrayList<>();
		for (SEFile f : files) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		java.util.Collections.sort(names);
		return names;
	}

	static SEFile child(FileSystem fs, String dir, String name) throws SEException {
		for (SEFile f : fs.list(fs.getFileInstance(dir, SEFile.fromPath(dir).setType(SEFile.Type.DIRECTORY)))) {
			if (f.getName().equals(name)) return f;
		}
		throw new AssertionError(name + " not listed in " + dir);
	}

	/** Runs the operation on the operation service, as OperationHelper does, answering password prompts. */
	Summary runOperation(OperationThread op, String answer) throws Exception {
		OperationHelper.execute(op);
		return waitForStarted(answer);
	}

	/** Waits for the operation the service started last to finish, answering its password prompt if it asks. */
	Summary waitForStarted(String answer) throws Exception {
		int before = started.size();
		long end = System.currentTimeMillis() + 60_000;
		while (started.size() == 0) {
			ShadowLooper.idleMainLooper();
			if (System.currentTimeMillis() > end) fail("no operation started");
			Thread.sleep(20);
		}
		Summary summary = started.get(started.size() - 1);
		while (!summary.isFinished()) {
			ShadowLooper.idleMainLooper();
			if (summary.getState() == OperationState.BLOCKED && answer != null) {
				answerPrompt(answer);
				answer = null;
			}
			if (System.currentTimeMillis() > end) fail("operation did not finish: " + summary.status);
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		started.clear();
		return summary;
	}

	/** Answers the operation's input prompt through the input dialog its notification (or the service) opens. */
	static void answerPrompt(String text) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = null;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (n.contentIntent != null) {
				Intent saved = shadowOf(n.contentIntent).getSavedIntent();
				if (saved.getComponent() != null && saved.getComponent().getClassName().equals(OperationInputDialog.class.getName())) intent = saved;
			}
		}
		// with the progress window showing, the prompt is opened at once instead of notified
		for (Intent next; intent == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(OperationInputDialog.class.getName())) intent = next;
		}
		assertNotNull("no input prompt", intent);
		assertTrue(intent.getStringExtra("message").startsWith(ResUtils.getString(R.string.enter_archive_password)));
		OperationInputDialog dialog = Robolectric.buildActivity(OperationInputDialog.class, intent).setup().get();
		findEditText(dialog.getWindow().getDecorView()).setText(text);
		dialog.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
	}

	static EditText findEditText(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = findEditText(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	static OperationExecutor executor() {
		final OperationExecutor[] holder = new OperationExecutor[1];
		OperationExecutor.bind(new OperationExecutor.ServiceBinder() {
			@Override
			public void onBind(OperationExecutor executor) {
				holder[0] = executor;
			}
		});
		ShadowLooper.idleMainLooper();
		return holder[0];
	}

	/** Opens the folder in the focused panel and waits for its listing. */
	static void browseTo(SolidExplorer activity, File folder) throws Exception {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			com.velvatra.superexplorer2.panel.explorer.Explorer explorer = activity.panel().getExplorer();
			android.widget.AbsListView list = findList(activity.panel().getView());
			if (explorer != null && folder.getPath().equals(explorer.getCurrentDirectoryPath()) && list != null && list.getAdapter() != null) return;
			if (explorer != null && i % 50 == 0) explorer.browse(folder.getPath());
			Thread.sleep(20);
		}
		throw new AssertionError("the panel does not show " + folder);
	}

	static android.widget.AbsListView findList(android.view.View view) {
		if (view instanceof android.widget.AbsListView) return (android.widget.AbsListView) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.widget.AbsListView found = findList(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	SolidExplorer launchMain() throws Exception {
		Preferences.put("license_accepted_v2", true, false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SolidExplorer activity = Robolectric.buildActivity(SolidExplorer.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// the panel shows the storage; the made folder inside it changes while the operations run
		browseTo(activity, root.getParentFile());
		return activity;
	}

	/** A made selection: folder "pics" (a.txt, sub/b.bin) and file note.txt. */
	List<SEFile> makeSelection() throws Exception {
		File pics = new File(root, "pics");
		assertTrue(new File(pics, "sub").mkdirs());
		Files.write(new File(pics, "a.txt").toPath(), bytes("alpha"));
		Files.write(new File(pics, "sub/b.bin").toPath(), payload());
		Files.write(new File(root, "note.txt").toPath(), bytes("note"));
		return Arrays.<SEFile>asList(new LocalFile(pics), new LocalFile(new File(root, "note.txt")));
	}

	/** Archives the selection through the archive menu entry and its dialog, as a user does. */
	void archiveThroughDialog(SolidExplorer activity, List<SEFile> selection, String name, int format, String password) throws Exception {
		FileToolPlugin archiver = (FileToolPlugin) PluginRegistry.getInstance().getLocalPlugin(ArchiverPlugin.class).getInterface(16, 0);
		for (SEFile f : selection) assertTrue(archiver.getMenuInterface().getMatcher().matches(f));
		archiver.process(activity, selection, new LocalFileSystem());
		ShadowLooper.idleMainLooper();
		ArchiveDialog dialog = (ArchiveDialog) activity.getFragmentManager().findFragmentByTag("archive");
		android.app.Dialog shown = dialog.getDialog();
		((EditText) shown.findViewById(R.id.archive_name)).setText(name);
		((android.widget.Spinner) shown.findViewById(R.id.archive_format)).setSelection(format);
		if (password != null) ((EditText) shown.findViewById(R.id.archive_password)).setText(password);
		shown.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertCompleted(waitForStarted(null));
	}

	static void assertCompleted(Summary summary) {
		assertEquals(summary.warning, OperationState.COMPLETED, summary.getState());
	}

	// ---- tests ----

	@Test
	public void zipBrowsesAsFolderWithNestedEntries() throws Exception {
		FileSystem fs = openArchive(makeZip("made.zip"), null);

		assertEquals(Arrays.asList("dir/", "top.txt"), names(fs.list(fs.getRoots().get(0))));
		assertEquals(Arrays.asList("mid.bin", "sub/"), names(fs.list(child(fs, "/", "dir"))));
		SEFile deep = child(fs, "/dir/sub", "deep.txt");
		assertEquals("/dir/sub/deep.txt", deep.getPath());
		assertEquals(9, deep.getSize());
		assertArrayEquals(bytes("deep down"), readAll(fs.read(deep)));
		assertArrayEquals(payload(), readAll(fs.read(child(fs, "/dir", "mid.bin"))));
		assertFalse(fs.isLocked());
		fs.close();
	}

	@Test
	public void extractAllPutsSeveralEntriesInFolderNamedAfterArchive() throws Exception {
		File zip = makeZip("bundle.zip");
		FileToolPlugin extractor = (FileToolPlugin) PluginRegistry.getInstance().getLocalPlugin(ArchiverPlugin.class).getInterface(16, 1);
		assertTrue(extractor.getMenuInterface().getMatcher().matches(new LocalFile(zip)));
		extractor.process(RuntimeEnvironment.getApplication(), Arrays.<SEFile>asList(new LocalFile(zip)), local);
		assertCompleted(waitForStarted(null));

		File out = new File(root, "bundle");
		assertArrayEquals(bytes("deep down"), Files.readAllBytes(new File(out, "dir/sub/deep.txt").toPath()));
		assertArrayEquals(payload(), Files.readAllBytes(new File(out, "dir/mid.bin").toPath()));
		assertArrayEquals(bytes("top"), Files.readAllBytes(new File(out, "top.txt").toPath()));
	}

	@Test
	public void selectionIsArchivedAsZipAndAsEncrypted7z() throws Exception {
		SolidExplorer activity = launchMain();
		List<SEFile> selection = makeSelection();

		archiveThroughDialog(activity, selection, "packed", 0, null);
		FileSystem zip = openArchive(new File(root, "packed.zip"), null);
		assertEquals(Arrays.asList("note.txt", "pics/"), names(zip.list(zip.getRoots().get(0))));
		assertEquals(Arrays.asList("a.txt", "sub/"), names(zip.list(child(zip, "/", "pics"))));
		assertArrayEquals(payload(), readAll(zip.read(child(zip, "/pics/sub", "b.bin"))));
		assertFalse(zip.isLocked());
		zip.close();

		archiveThroughDialog(activity, selection, "secret", 1, "pass");
		FileSystem sevenZip = openArchive(new File(root, "secret.7z"), null);
		assertEquals(Arrays.asList("note.txt", "pics/"), names(sevenZip.list(sevenZip.getRoots().get(0))));
		// entries are encrypted: the archive stays locked until the right password is given
		assertTrue(sevenZip.isLocked());
		try {
			sevenZip.unlock("wrong");
			fail("a wrong password unlocked the archive");
		} catch (SEException e) {
			assertEquals(ResUtils.getString(R.string.password_incorrect), e.getMessage());
		}
		assertTrue(sevenZip.isLocked());
		sevenZip.unlock("pass");
		assertFalse(sevenZip.isLocked());
		assertArrayEquals(payload(), readAll(sevenZip.read(child(sevenZip, "/pics/sub", "b.bin"))));
		assertArrayEquals(bytes("note"), readAll(sevenZip.read(child(sevenZip, "/", "note.txt"))));
		sevenZip.close();
	}

	@Test
	public void tappingMadeZipInPanelOpensItAsFolder() throws Exception {
		makeZip("made.zip");
		SolidExplorer activity = launchMain();
		browseTo(activity, root);

		int position = positionOf(activity, "made.zip");
		android.widget.AbsListView list = findList(activity.panel().getView());
		list.performItemClick(null, position + ((com.velvatra.superexplorer2.common.interfaces.SolidListView) list).getHeaderViewsCount(), position);
		assertEquals(Arrays.asList("dir/", "top.txt"), waitForArchiveListing(activity, Arrays.asList("dir/", "top.txt")));

		// the zip has no entry of its own for "dir" (only for the files in it); it opens all the same
		position = positionOf(activity, "dir");
		list = findList(activity.panel().getView());
		list.performItemClick(null, position + ((com.velvatra.superexplorer2.common.interfaces.SolidListView) list).getHeaderViewsCount(), position);
		assertEquals(Arrays.asList("mid.bin", "sub/"), waitForArchiveListing(activity, Arrays.asList("mid.bin", "sub/")));
	}

	/** Waits up to 30 s for the panel to list the expected archive entries; returns what it lists. */
	static List<String> waitForArchiveListing(SolidExplorer activity, List<String> expected) throws Exception {
		List<String> shown = null;
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !expected.equals(shown); ) {
			ShadowLooper.idleMainLooper();
			android.widget.AbsListView list = findList(activity.panel().getView());
			if (activity.panel().getExplorer().getFileSystem() instanceof ArchiveFileSystem && list.getAdapter() != null)
				shown = names(listed(list));
			Thread.sleep(20);
		}
		return shown;
	}

	static List<SEFile> listed(android.widget.AbsListView list) {
		List<SEFile> files = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SEFile) files.add((SEFile) item);
		}
		return files;
	}

	/** Waits until the panel's list shows the named file and returns its adapter position. */
	static int positionOf(SolidExplorer activity, String name) throws Exception {
		for (int attempt = 0; attempt < 500; attempt++) {
			ShadowLooper.idleMainLooper();
			android.widget.AbsListView list = findList(activity.panel().getView());
			android.widget.Adapter adapter = list.getAdapter() instanceof android.widget.HeaderViewListAdapter
					? ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				if (item instanceof SEFile && ((SEFile) item).getName().equals(name)) return i;
			}
			Thread.sleep(20);
		}
		throw new AssertionError(name + " is not shown");
	}

	@Test
	public void selectedEntriesAreCopiedOutOfArchive() throws Exception {
		FileSystem zip = openArchive(makeZip("made.zip"), null);
		File target = new File(root, "picked");
		assertTrue(target.mkdir());
		SEFile targetDir = local.getFileInstance(target.getPath(), SEFile.fromPath(target.getPath()).setType(SEFile.Type.DIRECTORY));

		assertTrue(zip.isReadOnly(child(zip, "/", "dir")));
		OperationHelper.paste(Arrays.asList(child(zip, "/", "dir")), zip, local, targetDir, true);
		assertCompleted(waitForStarted(null));

		assertEquals(Arrays.asList("dir"), Arrays.asList(target.list()));
		assertArrayEquals(bytes("deep down"), Files.readAllBytes(new File(target, "dir/sub/deep.txt").toPath()));
		assertArrayEquals(payload(), Files.readAllBytes(new File(target, "dir/mid.bin").toPath()));
		assertFalse(new File(target, "top.txt").exists());
	}

	@Test
	public void encryptedArchiveAsksForPasswordWhenExtracted() throws Exception {
		Files.write(new File(root, "only.txt").toPath(), bytes("secret text"));
		ArchiveProperties properties = new ArchiveProperties();
		properties.name = "locked.7z";
		properties.directory = root.getPath();
		properties.format = ArchiveFormat.SEVEN_ZIP;
		properties.compression = ArchiveProperties.Compression.NORMAL;
		properties.password = "right";
		assertCompleted(runOperation(new ArchiveOperation(Arrays.<SEFile>asList(new LocalFile(new File(root, "only.txt"))), properties), null));
		assertTrue(new File(root, "only.txt").delete());
		LocalFile archive = new LocalFile(new File(root, "locked.7z"));

		// a wrong password fails the extraction and leaves no partial file
		Summary failed = runOperation(new ExtractOperation(archive, local, null, null), "wrong");
		assertEquals(OperationState.FAILED, failed.getState());
		assertEquals(ResUtils.getString(R.string.archive_io_error), failed.warning);
		assertFalse(new File(root, "only.txt").exists());

		// the right one extracts the single entry next to the archive
		assertCompleted(runOperation(new ExtractOperation(archive, local, null, null), "right"));
		assertArrayEquals(bytes("secret text"), Files.readAllBytes(new File(root, "only.txt").toPath()));
	}

	@Test
	public void entryNamesKeepTheirCharacters() throws Exception {
		File zip = new File(root, "names.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, "\u0434\u043e\u043a/\u00e9t\u00e9.txt", bytes("x"));
			put(out, "\u65e5\u672c.txt", bytes("y"));
		}
		FileSystem fs = openArchive(zip, null);
		assertEquals(Arrays.asList("\u0434\u043e\u043a/", "\u65e5\u672c.txt"), names(fs.list(fs.getRoots().get(0))));
		assertArrayEquals(bytes("x"), readAll(fs.read(child(fs, "/\u0434\u043e\u043a", "\u00e9t\u00e9.txt"))));
		fs.close();
	}

	@Test
	public void tarAndGzipBrowseAsFolders() throws Exception {
		File tar = new File(root, "made.tar");
		try (FileOutputStream out = new FileOutputStream(tar)) {
			tarEntry(out, "docs/", null);
			tarEntry(out, "docs/readme.txt", bytes("read me"));
			out.write(new byte[1024]);
		}
		FileSystem tarFs = openArchive(tar, null);
		assertEquals(Arrays.asList("docs/"), names(tarFs.list(tarFs.getRoots().get(0))));
		assertArrayEquals(bytes("read me"), readAll(tarFs.read(child(tarFs, "/docs", "readme.txt"))));
		tarFs.close();

		// a gzip holds one unnamed stream, shown under the archive's name without its extension
		File gz = new File(root, "notes.gz");
		try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(payload());
		}
		FileSystem gzFs = openArchive(gz, null);
		assertEquals(Arrays.asList("notes"), names(gzFs.list(gzFs.getRoots().get(0))));
		assertArrayEquals(payload(), readAll(gzFs.read(child(gzFs, "/", "notes"))));
		gzFs.close();
	}

	/** Writes one ustar entry; a null body makes a folder. */
	static void tarEntry(java.io.OutputStream out, String name, byte[] body) throws Exception {
		byte[] header = new byte[512];
		System.arraycopy(bytes(name), 0, header, 0, name.length());
		field(header, 100, 8, body == null ? "0000755" : "0000644");
		field(header, 108, 8, "0000000");
		field(header, 116, 8, "0000000");
		field(header, 124, 12, String.format("%011o", body == null ? 0 : body.length));
		field(header, 136, 12, String.format("%011o", 1_600_000_000L));
		header[156] = (byte) (body == null ? '5' : '0');
		System.arraycopy(bytes("ustar\u000000"), 0, header, 257, 8);
		java.util.Arrays.fill(header, 148, 156, (byte) ' ');
		int sum = 0;
		for (byte b : header) sum += b & 0xFF;
		field(header, 148, 8, String.format("%06o\u0000 ", sum).substring(0, 7));
		out.write(header);
		if (body != null) {
			out.write(body);
			out.write(new byte[(512 - body.length % 512) % 512]);
		}
	}

	static void field(byte[] header, int offset, int length, String value) {
		byte[] b = bytes(value);
		System.arraycopy(b, 0, header, offset, Math.min(b.length, length));
	}
}
