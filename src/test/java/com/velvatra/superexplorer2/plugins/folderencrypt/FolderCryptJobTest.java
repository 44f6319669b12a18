/*
 * Drives folder and single-file encryption end to end on device storage under Robolectric, through
 * the plugin's menu entries, dialogs and the background operation service. setUp makes a fresh
 * folder, replaces the bound operation service with a new one whose listener records each started
 * operation, and builds the main activity with its panel showing storage. Tests start an encrypt
 * or decrypt operation, then poll the main looper with runQueuedOperation until the latest
 * recorded operation finishes, answering password dialogs or input prompts on the way. The
 * encrypted container is checked on disk, opened through the browser plugin with a given password,
 * and decrypted back so the original bytes can be compared.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.BrowserPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolPlugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.operations.EventListener;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.OperationState;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.operations.ui.OperationInputDialog;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ResUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A folder is encrypted, browsed while encrypted and decrypted back.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderCryptJobTest {

	/** A made folder on the device's storage. */
	private File root;
	/**
	 * Main activity built in setUp; dialogs and the panel are looked up through it.
	 */
	private SolidExplorer activity;
	/** Summaries of the operations the service started. */
	private final List<Summary> started = new java.util.concurrent.CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		// A nanoTime suffix gives every test its own folder on the shared external storage.
		root = new File(Environment.getExternalStorageDirectory(), "made-" + System.nanoTime());
		assertTrue(root.mkdirs());
		// storages are found again for this run's storage folder, as the app does when it starts
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
		Application app = RuntimeEnvironment.getApplication();
		// a fresh operation service, as in a new process: the one bound by an earlier test is forgotten
		java.lang.reflect.Field bound = OperationExecutor.class.getDeclaredField("sInstance");
		bound.setAccessible(true);
		bound.set(null, null);
		// Robolectric creates the service, and the shadow application is told to hand its binder
		// to any bindService call for that component.
		OperationExecutor executor = Robolectric.setupService(OperationExecutor.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OperationExecutor.class), executor.onBind(null));
		// The listener records every operation the service starts; runQueuedOperation reads from
		// this list.
		executor().setEventListener(new EventListener() {
			@Override
			public void onExecutionStarted(Summary summary) {
				started.add(summary);
			}

			@Override
			public void onFinishedAll() {
			}
		});
		Preferences.put("license_accepted_v2", true, false);
		// Storage permissions are granted before the activity is built, so it can list external
		// storage.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity = Robolectric.buildActivity(SolidExplorer.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// the panel shows the storage; the made folder inside it changes while the operations run
		browseTo(activity, root.getParentFile());
	}

	/** Opens the folder in the focused panel and waits for its listing. */
	static void browseTo(SolidExplorer activity, File folder) throws Exception {
		// Polls up to 500 rounds of about 20 ms: it returns once the explorer shows the folder and
		// its list has an adapter, and re-requests the folder every 50 rounds, starting at round
		// 0.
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

	/**
	 * Depth-first search returning the first AbsListView in child order, or null when the tree has
	 * none.
	 */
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

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * 70000 bytes where byte i is i*13 + i/5 truncated to a byte: i=5 gives 66 and i=20 gives 264,
	 * stored as 8; the length spans five 16384-byte reads in readAll.
	 */
	static byte[] payload() {
		byte[] data = new byte[70_000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13 + i / 5);
		return data;
	}

	/** Reads the stream to its end with full-buffer reads, as the program's copy loops do. */
	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The try-with-resources closes the given stream even when a read fails.
		try (InputStream i = in) {
			byte[] buffer = new byte[16384];
			for (int n; (n = i.read(buffer)) != -1; ) out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** vault/a.txt, vault/sub/b.bin */
	File makeFolder() throws Exception {
		File vault = new File(root, "vault");
		assertTrue(new File(vault, "sub").mkdirs());
		Files.write(new File(vault, "a.txt").toPath(), bytes("plain text"));
		Files.write(new File(vault, "sub/b.bin").toPath(), payload());
		return vault;
	}

	/**
	 * The holder array lets the anonymous binder store its result; the looper is idled so the bind
	 * callback arrives, and null is returned if it has not by then.
	 */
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

	/** Waits for the operation the service started last to finish. */
	Summary runQueuedOperation() throws Exception {
		// One 60-second deadline covers both waiting for the operation to start and waiting for it
		// to finish.
		long end = System.currentTimeMillis() + 60_000;
		while (started.isEmpty()) {
			ShadowLooper.idleMainLooper();
			if (System.currentTimeMillis() > end) fail("no operation started");
			Thread.sleep(20);
		}
		// Only the most recently started operation is awaited.
		Summary summary = started.get(started.size() - 1);
		while (!summary.isFinished()) {
			ShadowLooper.idleMainLooper();
			if (System.currentTimeMillis() > end) fail("operation did not finish: " + summary.status);
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		// Clearing the list makes the next call wait for a new operation instead of one already
		// finished.
		started.clear();
		// The summary's warning is the failure message when the state is not COMPLETED.
		assertEquals(summary.warning, OperationState.COMPLETED, summary.getState());
		return summary;
	}

	/**
	 * The tests use index 0 for the encrypt menu entry and index 1 for decrypt.
	 */
	static FileToolPlugin tool(int index) {
		return (FileToolPlugin) PluginRegistry.getInstance().getLocalPlugin(FolderCryptPlugin.class).getInterface(16, index);
	}

	/** Opens the encrypted folder the way the panel does, answering the password prompt with the given password. */
	static FileSystem browse(File container, final String password) throws SEException {
		// The browser interface is looked up from the plugin, and its matcher must accept the
		// container before a file system is built over the local one.
		BrowserPlugin browser = (BrowserPlugin) PluginRegistry.getInstance().getLocalPlugin(FolderCryptPlugin.class).getInterface(128, 0);
		LocalFile file = new LocalFile(container);
		assertTrue(browser.getMatcher().matches(file));
		FileSystem fs = browser.createFileSystem(new LocalFileSystem(), BrowserPlugin.buildDescriptor(browser, file));
		fs.openFileSystem(new OpenCallback() {
			@Override
			protected void promptPassword(String message, boolean save, SynchronousBrace<Password> brace) {
				brace.sendSuccess(new Password(password));
			}
		});
		return fs;
	}

	static List<String> names(List<SEFile> files) {
		List<String> names = new ArrayList<>();
		for (SEFile f : files) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		Collections.sort(names);
		return names;
	}

	/**
	 * Lists the directory and returns the entry with that exact name, failing the test when none
	 * matches.
	 */
	static SEFile child(FileSystem fs, SEFile dir, String name) throws SEException {
		for (SEFile f : fs.list(dir)) if (f.getName().equals(name)) return f;
		throw new AssertionError(name + " not listed in " + dir.getPath());
	}

	/**
	 * Recursive listing of every file and folder below dir, parents before their contents; an
	 * unreadable folder contributes nothing.
	 */
	static List<File> walk(File dir) {
		List<File> all = new ArrayList<>();
		File[] children = dir.listFiles();
		if (children != null) for (File f : children) {
			all.add(f);
			if (f.isDirectory()) all.addAll(walk(f));
		}
		return all;
	}

	@Test
	public void folderIsEncryptedBrowsedAndDecryptedBack() throws Exception {
		File vault = makeFolder();

		// encrypt through the menu entry and its dialog, removing the originals
		FileToolPlugin encryptor = tool(0);
		assertTrue(encryptor.getMenuInterface().getMatcher().matches(new LocalFile(vault)));
		// Processing the selection shows the encrypt dialog, which is fetched by its "encrypt"
		// fragment tag once the looper runs.
		encryptor.process(activity, Arrays.<SEFile>asList(new LocalFile(vault)), new LocalFileSystem());
		ShadowLooper.idleMainLooper();
		Dialog dialog = ((EncryptDialog) activity.getFragmentManager().findFragmentByTag("encrypt")).getDialog();
		((EditText) dialog.findViewById(R.id.password)).setText("s3cret");
		((EditText) dialog.findViewById(R.id.password_repeat)).setText("s3cret");
		((CheckBox) dialog.findViewById(R.id.checkbox_remove)).setChecked(true);
		// The confirm button queues the encryption in the operation service.
		dialog.findViewById(R.id.button1).performClick();
		runQueuedOperation();

		// on disk: the originals are gone, names are encoded and contents are ciphertext
		File container = new File(root, "vault.sec");
		assertTrue(container.isDirectory());
		assertFalse(vault.exists());
		List<File> stored = walk(container);
		assertEquals(4, stored.size()); // key file, a.txt, sub, sub/b.bin
		for (File f : stored) {
			// No stored entry keeps a plain name, and none is named ".key".
			assertFalse(f.getName(), Arrays.asList("a.txt", "sub", "b.bin", ".key").contains(f.getName()));
			// A stored file 36 bytes longer than the payload is taken as b.bin, and its bytes
			// after the first 36 must differ from the payload.
			if (f.length() == payload().length + 36) assertFalse(Arrays.equals(payload(), Arrays.copyOfRange(Files.readAllBytes(f.toPath()), 36, (int) f.length())));
		}

		// tapped in the panel, the encrypted folder asks for its password, then lists its files
		browseTo(activity, root);
		android.widget.AbsListView list = findList(activity.panel().getView());
		// Clicks the list row whose item is the container file.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof SEFile && "vault.sec".equals(((SEFile) list.getAdapter().getItem(i)).getName()))
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
		android.view.View prompt = null;
		// Waits up to 1500 rounds for the panel to show a password field.
		for (int i = 0; i < 1500 && prompt == null; i++) {
			ShadowLooper.idleMainLooper();
			if ((prompt = activity.panel().getView().findViewById(R.id.password)) == null) Thread.sleep(20);
		}
		assertNotNull("no password prompt", prompt);
		((EditText) prompt).setText("s3cret");
		android.view.View promptDialog = prompt; // the panel stacks this prompt over its "Processing" one
		while (promptDialog.findViewById(R.id.button1) == null) promptDialog = (android.view.View) promptDialog.getParent();
		promptDialog.findViewById(R.id.button1).performClick();
		List<String> shown = null;
		// Waits until the panel's file system is the encrypted one and its listing has finished
		// loading with the decoded names.
		for (int i = 0; i < 1500 && !Arrays.asList("a.txt", "sub/").equals(shown); i++) {
			ShadowLooper.idleMainLooper();
			com.velvatra.superexplorer2.panel.explorer.Explorer.DirectoryInfo listed = activity.panel().getExplorer().getCurrentDirectory();
			if (activity.panel().getExplorer().getFileSystem() instanceof CryptFileSystem && listed != null && !listed.loading) shown = names(listed.files);
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList("a.txt", "sub/"), shown);
		assertTrue(com.velvatra.superexplorer2.StartCommandAccess.shownTexts(activity.getWindow().getDecorView()).contains("a.txt"));

		// browsed: names decoded, sizes of the plain data, bytes decrypted
		FileSystem fs = browse(container, "s3cret");
		SEFile top = fs.getRoots().get(0);
		assertEquals(Arrays.asList("a.txt", "sub/"), names(fs.list(top)));
		SEFile a = child(fs, top, "a.txt");
		assertEquals(10, a.getSize());
		assertArrayEquals(bytes("plain text"), readAll(fs.read(a)));
		try (InputStream in = fs.read(a)) {
			assertEquals('p', in.read()); // a single-byte read is decrypted too
		}
		SEFile b = child(fs, child(fs, top, "sub"), "b.bin");
		// The reported size is the plain length, not the longer stored one.
		assertEquals(payload().length, b.getSize());
		assertArrayEquals(payload(), readAll(fs.read(b)));

		// decrypted back through the menu entry, into the folder the container sits in
		FileToolPlugin decryptor = tool(1);
		assertTrue(decryptor.getMenuInterface().getMatcher().matches(new LocalFile(container)));
		decryptor.process(activity, Arrays.<SEFile>asList(new LocalFile(container)), new LocalFileSystem());
		// The decrypt entry asks for the password in a dialog before its operation is queued.
		answerPasswordDialog("s3cret");
		runQueuedOperation();
		assertArrayEquals(bytes("plain text"), Files.readAllBytes(new File(vault, "a.txt").toPath()));
		assertArrayEquals(payload(), Files.readAllBytes(new File(vault, "sub/b.bin").toPath()));
	}

	/** Types the password into the password dialog the program shows. */
	void answerPasswordDialog(String password) throws Exception {
		// Waits up to 500 rounds for the fragment tagged "PasswordInput", then types the password
		// and confirms.
		android.app.DialogFragment fragment = null;
		for (int i = 0; i < 500 && fragment == null; i++) {
			ShadowLooper.idleMainLooper();
			fragment = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("PasswordInput");
			if (fragment == null) Thread.sleep(20);
		}
		assertNotNull("no password dialog", fragment);
		Dialog dialog = fragment.getDialog();
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// The folder is encrypted straight through the operation helper, skipping the menu and
		// dialog.
		File vault = makeFolder();
		List<SEFile> selection = Arrays.<SEFile>asList(new LocalFile(vault));
		CryptProperties properties = new CryptProperties();
		properties.password = "right";
		com.velvatra.superexplorer2.operations.OperationHelper.execute(new EncryptOperation(new LocalFileSystem(), selection, properties));
		runQueuedOperation();

		try {
			// The wrong password makes opening fail with the password_incorrect message.
			browse(new File(root, "vault.sec"), "wrong");
			fail("a wrong password opened the encrypted folder");
		} catch (SEException e) {
			assertEquals(ResUtils.getString(R.string.password_incorrect), e.getMessage());
		}
	}

	@Test
	public void singleFileIsEncryptedAndDecryptedWithPrompt() throws Exception {
		File plain = new File(root, "photo.jpg");
		Files.write(plain.toPath(), payload());
		CryptProperties properties = new CryptProperties();
		properties.password = "pin";
		// deleteSource makes the operation remove the plain file once it is sealed.
		properties.deleteSource = true;
		com.velvatra.superexplorer2.operations.OperationHelper.execute(
				new SingleFileEncryptOperation(new LocalFileSystem(), Arrays.<SEFile>asList(new LocalFile(plain)), properties));
		runQueuedOperation();
		File sealed = new File(root, "photo.jpg.sec");
		assertTrue(sealed.isFile());
		assertFalse(plain.exists());
		// The sealed file is 36 bytes longer than the plain data: 70036 bytes for the 70000-byte
		// payload.
		assertEquals(payload().length + 36, sealed.length());

		// the decrypt menu entry asks for the password; a wrong one fails as the code says
		FileToolPlugin decryptor = tool(1);
		decryptor.process(activity, Arrays.<SEFile>asList(new LocalFile(sealed)), new LocalFileSystem());
		// Answered with a wrong password, the decrypt operation ends FAILED with
		// password_incorrect as its warning and leaves no plain file behind.
		Summary failed = runQueuedOperation("nope", OperationState.FAILED);
		assertEquals(ResUtils.getString(R.string.password_incorrect), failed.warning);
		assertFalse(plain.exists());

		decryptor.process(activity, Arrays.<SEFile>asList(new LocalFile(sealed)), new LocalFileSystem());
		// A second decrypt run with the right password restores the original bytes.
		runQueuedOperation("pin", OperationState.COMPLETED);
		assertArrayEquals(payload(), Files.readAllBytes(plain.toPath()));
	}

	/** Waits for the operation the service started last, answering its input prompt through the input dialog. */
	Summary runQueuedOperation(String answer, OperationState expected) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (started.isEmpty()) {
			ShadowLooper.idleMainLooper();
			if (System.currentTimeMillis() > end) fail("no operation started");
			Thread.sleep(20);
		}
		Summary summary = started.get(started.size() - 1);
		while (!summary.isFinished()) {
			ShadowLooper.idleMainLooper();
			// A BLOCKED operation is waiting for input; the answer is sent once and then cleared
			// so it is not typed again.
			if (summary.getState() == OperationState.BLOCKED && answer != null) {
				answerPrompt(answer);
				answer = null;
			}
			if (System.currentTimeMillis() > end) fail("operation did not finish: " + summary.status);
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		started.clear();
		// Unlike the one-argument version, the caller chooses the state to expect, so failures can
		// be checked.
		assertEquals(summary.warning, expected, summary.getState());
		return summary;
	}

	/** Answers the operation's input prompt through the input dialog its notification (or the service) opens. */
	static void answerPrompt(String text) {
		Application app = RuntimeEnvironment.getApplication();
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Intent intent = null;
		// Notification content intents are searched first; when several target the input dialog,
		// the last one found is used.
		for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
			if (n.contentIntent != null) {
				Intent saved = shadowOf(n.contentIntent).getSavedIntent();
				if (saved.getComponent() != null && saved.getComponent().getClassName().equals(OperationInputDialog.class.getName())) intent = saved;
			}
		}
		// With no such notification, activities the application started are checked in order for
		// one that opens the input dialog.
		for (Intent next; intent == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(OperationInputDialog.class.getName())) intent = next;
		}
		assertNotNull("no input prompt", intent);
		// The dialog is built as an activity from the found intent; its first text field gets the
		// answer before the confirm button is clicked.
		OperationInputDialog dialog = Robolectric.buildActivity(OperationInputDialog.class, intent).setup().get();
		findEditText(dialog.getWindow().getDecorView()).setText(text);
		dialog.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search returning the first EditText in child order, or null when there is none.
	 */
	static EditText findEditText(android.view.View view) {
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
}
