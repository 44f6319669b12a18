/*
 * Robolectric tests that launch the main activity over files written to the emulated external
 * storage, tap or select them in the panel list, and check which intent the app starts. Other apps
 * are faked by registering an activity and an intent filter with the shadow package manager;
 * started intents are read one at a time from the application shadow, and each test drains that
 * queue with an empty loop before the tap it checks. The helpers idle the main looper in short
 * rounds with real sleeps between them so work on other threads can progress. Every test writes
 * report.pdf because panel() waits until that file is listed.
 */
package com.velvatra.superexplorer2.files.opening;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.files.opening.ui.FileOpenSheet;
import com.velvatra.superexplorer2.files.opening.ui.ShareSheet;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.plugins.texteditor.TextEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Opening a file from the start command: plugin route, app chooser, remembered choice, open as, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class OpenFileJobTest {

	/**
	 * Prepares the process-wide state each test needs, then launches the app with a launcher
	 * intent and returns it as the main activity.
	 */
	static SolidExplorer start() throws Exception {
		SEApp app = SEApp.get();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// commit writes synchronously, so the flag is in place before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("license_accepted_v2", true).commit();
		// the storage list lives as long as the process, and each test gets its own external folder
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
		// so is the temp manager, which keeps its folder under the external folder it first saw
		java.lang.reflect.Field temp = com.velvatra.superexplorer2.files.TempManager.class.getDeclaredField("instance");
		temp.setAccessible(true);
		// Setting the static to null drops the instance kept from an earlier test, for the reason
		// given above.
		temp.set(null, null);
		return (SolidExplorer) StartCommandAccess.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * Each round runs main-looper tasks due within 20 ms and then sleeps 5 ms; idle(10) thus
	 * covers about 200 ms of looper time and at least 50 ms of real time.
	 */
	static void idle(int rounds) throws Exception {
		for (int i = 0; i < rounds; i++) {
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 1200 single rounds, at least 6 s of real sleep, and returns quietly on
		// timeout; callers assert the condition themselves afterwards.
		for (int i = 0; i < 1200 && !done.call(); i++) idle(1);
	}

	/** Another app's activity that takes the action for the MIME type. */
	static ComponentName fakeApp(String pkg, String action, String mime) throws Exception {
		// Rows in the chooser are labelled by activity name, so a fake app shows as its package
		// plus ".Viewer".
		ComponentName cn = new ComponentName(pkg, pkg + ".Viewer");
		ShadowPackageManager pm = Shadows.shadowOf(SEApp.get().getPackageManager());
		pm.addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(action);
		// The DEFAULT category is needed for the filter to match implicit activity intents.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(mime);
		pm.addIntentFilterForActivity(cn, filter);
		return cn;
	}

	static Panel panel(SolidExplorer se) throws Exception {
		// The panel may not yet have a list, a directory or its entries right after launch.
		waitFor(() -> se.panel().getListView() != null && se.panel().getCurrentDirectory() != null
				&& position(se.panel(), "report.pdf") >= 0);
		return se.panel();
	}

	/**
	 * Scans the adapter through the list view, skipping rows that are not SEFile, and returns -1
	 * when no file has that name.
	 */
	static int position(Panel panel, String name) {
		AbsListView lv = panel.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getItemAtPosition(i);
			if (o instanceof SEFile && ((SEFile) o).getName().equals(name)) return i;
		}
		return -1;
	}

	static void tap(Panel panel, String name) throws Exception {
		int pos = position(panel, name);
		assertTrue(name + " not listed", pos >= 0);
		AbsListView lv = panel.getListView();
		// getChildAt counts from the first visible row: position 7 with row 5 first visible is
		// child 2.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
		idle(10);
	}

	static void longPress(Panel panel, String name) throws Exception {
		int pos = position(panel, name);
		AbsListView lv = panel.getListView();
		// The long-click listener is called directly, which starts the selection that action()
		// then acts on.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
		idle(2);
	}

	/** Presses a selection action, from the bar or the overflow menu. */
	static void action(Panel panel, int id) throws Exception {
		// A visible button on the panel is clicked; otherwise the item is looked up in the
		// overflow popup.
		View v = panel.getView().findViewById(id);
		if (v != null && v.isShown()) {
			assertTrue(v.performClick());
		} else {
			assertTrue(panel.getView().findViewById(R.id.action_overflow).performClick());
			idle(2);
			android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
			assertNotNull("no overflow menu", popup);
			android.view.MenuItem item = popup.getMenu().findItem(id);
			assertNotNull("no item " + id, item);
			// The popup's listener is called directly with the found item.
			Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		}
		idle(5);
	}

	/** Labels of the rows a list shows, in order. */
	static java.util.List<String> rows(ListView list) {
		java.util.List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(label(list.getAdapter().getItem(i)));
		return out;
	}

	/** An app row by its activity's name, other rows by their text. */
	static String label(Object item) {
		// ActivityItem rows compare by activity class name, other rows by their string form.
		return item instanceof ActivityItem ? ((ActivityItem) item).activityInfo.name : String.valueOf(item);
	}

	static int row(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (label(list.getAdapter().getItem(i)).equals(label)) return i;
		// fail throws, so the return below is only there to satisfy the compiler.
		fail(label + " not in " + rows(list));
		return -1;
	}

	static Intent nextStarted(Activity shownOn) {
		// Reads from the application shadow, which records starts from any activity; each call
		// consumes one entry and gives null when none is left.
		return Shadows.shadowOf(SEApp.get()).getNextStartedActivity();
	}

	static String read(Uri uri) throws Exception {
		// left open: closing a provider's descriptor needs java.io opened to Robolectric, which this JVM does not
		InputStream in = SEApp.get().getContentResolver().openInputStream(uri);
		// Reads the whole stream and decodes it with the platform default charset.
		return new String(in.readAllBytes());
	}

	/**
	 * A PDF two other apps take: the tap shows the chooser with both, "always" on one starts it with a
	 * content URI the provider serves, and the next tap opens it straight away.
	 */
	@Test
	public void unknownTypeGoesToChooserAndTheChoiceIsRemembered() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// The content is 21 bytes long, the size the provider is expected to report below.
		Files.write(new File(root, "report.pdf").toPath(), "%PDF made for the run".getBytes());
		ComponentName a = fakeApp("com.reader.alpha", Intent.ACTION_VIEW, "application/pdf");
		fakeApp("com.reader.beta", Intent.ACTION_VIEW, "application/pdf");
		SolidExplorer se = start();
		Panel panel = panel(se);
		while (nextStarted(se) != null) ;

		tap(panel, "report.pdf");
		FileOpenSheet sheet = (FileOpenSheet) se.getFragmentManager().findFragmentByTag("open_file_dialog");
		assertNotNull("no chooser", sheet);
		// The chooser fills its list after it is shown, so the test waits for both rows.
		waitFor(() -> sheet.getListView().getAdapter().getCount() >= 2);
		ListView list = sheet.getListView();
		assertEquals("[com.reader.alpha.Viewer, com.reader.beta.Viewer]", rows(list).toString());
		// Nothing may start while the chooser waits for a choice.
		assertNull("started before a choice", nextStarted(se));
		int pos = row(list, "com.reader.alpha.Viewer");
		// Selecting the row first gives the "always" button an app to remember.
		list.performItemClick(list.getChildAt(pos), pos, pos);
		assertTrue(sheet.getDialog().findViewById(R.id.button1).performClick()); // always
		idle(5);

		Intent started = nextStarted(se);
		assertNotNull("nothing started", started);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(a, started.getComponent());
		assertEquals("application/pdf", started.getType());
		Uri uri = started.getData();
		assertEquals("content", uri.getScheme());
		// The URI points at the app's own provider, not at the file path.
		assertEquals("com.velvatra.superexplorer2.files", uri.getAuthority());
		// Without the read grant the receiving app could not open the content URI.
		assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// the other app reads the file through the provider
		assertEquals("%PDF made for the run", read(uri));
		try (Cursor c = SEApp.get().getContentResolver().query(uri,
				new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("report.pdf", c.getString(0));
			// 21 is the byte length of the text written above.
			assertEquals(21, c.getLong(1));
		}
		assertEquals("application/pdf", SEApp.get().getContentResolver().getType(uri));

		// the choice is remembered: the next tap opens the same app without asking
		tap(panel, "report.pdf");
		Intent again = nextStarted(se);
		assertNotNull("remembered app not started", again);
		assertEquals(a, again.getComponent());
		// The remembered start reuses the same content URI.
		assertEquals(uri, again.getData());
	}

	/** A text file opens in the built-in text editor; "open as" text on a PDF offers the editor. */
	@Test
	public void textGoesToTheEditorAndOpenAsPicksAType() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes());
		Files.write(new File(root, "report.pdf").toPath(), "%PDF".getBytes());
		SolidExplorer se = start();
		Panel panel = panel(se);
		while (nextStarted(se) != null) ;

		tap(panel, "notes.txt");
		Intent started = nextStarted(se);
		assertNotNull("text file not opened", started);
		assertEquals(TextEditor.class.getName(), started.getComponent().getClassName());
		// The editor receives the file itself as the "file1" extra, and its path as the data URI.
		assertEquals("notes.txt", ((SEFile) started.getParcelableExtra("file1")).getName());
		assertTrue(started.getData().getPath().endsWith("/notes.txt"));

		longPress(panel, "report.pdf");
		action(panel, R.id.action_open_as);
		android.app.DialogFragment openAs = (android.app.DialogFragment) se.getFragmentManager().findFragmentByTag("openas");
		assertNotNull("no open-as dialog", openAs);
		// The open-as list is found by searching the dialog's view tree for the first ListView.
		ListView types = (ListView) findList(openAs.getDialog().getWindow().getDecorView());
		int text = row(types, "Text");
		types.performItemClick(types.getChildAt(text), text, text);
		idle(5);
		FileOpenSheet sheet = (FileOpenSheet) se.getFragmentManager().findFragmentByTag("open_file_dialog");
		assertNotNull("no chooser after open as", sheet);
		waitFor(() -> sheet.getListView().getAdapter().getCount() >= 1);
		// Choosing Text turns the PDF into a text candidate, so the built-in editor appears among
		// the chooser rows.
		assertTrue(rows(sheet.getListView()).toString(), rows(sheet.getListView()).toString().contains(TextEditor.class.getName()));
	}

	/** Share of a selected file offers the apps that take it and sends ACTION_SEND with the file's content URI. */
	@Test
	public void shareSendsTheFile() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "report.pdf").toPath(), "shared bytes".getBytes());
		ComponentName mail = fakeApp("com.mail.app", Intent.ACTION_SEND, "application/pdf");
		SolidExplorer se = start();
		Panel panel = panel(se);
		while (nextStarted(se) != null) ;

		longPress(panel, "report.pdf");
		action(panel, R.id.action_share);
		// The share sheet is registered under the same tag as the open chooser.
		ShareSheet sheet = (ShareSheet) se.getFragmentManager().findFragmentByTag("open_file_dialog");
		assertNotNull("no share sheet", sheet);
		ListView list = (ListView) sheet.getDialog().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() >= 1);
		// Share rows are also labelled by activity name, hence the ".Viewer" suffix from fakeApp.
		int pos = row(list, "com.mail.app.Viewer");
		list.performItemClick(list.getChildAt(pos), pos, pos);
		idle(5);
		Intent sent = nextStarted(se);
		assertNotNull("nothing sent", sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(mail, sent.getComponent());
		assertEquals("application/pdf", sent.getType());
		// The file travels as the EXTRA_STREAM content URI rather than as the intent's data.
		assertEquals("shared bytes", read((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	/**
	 * A PDF inside a zip is not a local file: it is copied to the temp folder first, and the app
	 * starts once the copy is there, reading the copy through the provider.
	 */
	@Test
	public void fileInsideArchiveIsFetchedToTempBeforeOpening() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "report.pdf").toPath(), "%PDF".getBytes());
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(root, "box.zip")))) {
			out.putNextEntry(new java.util.zip.ZipEntry("inner.pdf"));
			out.write("%PDF from the zip".getBytes());
			out.closeEntry();
		}
		ComponentName reader = fakeApp("com.reader.alpha", Intent.ACTION_VIEW, "application/pdf");
		SolidExplorer se = start();
		Panel panel = panel(se);
		waitFor(() -> position(panel, "box.zip") >= 0);
		// Tapping the zip opens it as a folder in the panel, whose entries are then read through
		// se.panel().
		tap(panel, "box.zip");
		waitFor(() -> position(se.panel(), "inner.pdf") >= 0);
		while (nextStarted(se) != null) ;

		tap(se.panel(), "inner.pdf");
		// The one-element array lets the lambda below hand the started intent back to the test.
		Intent[] started = new Intent[1];
		// The app starts only once the copy is done, so the test polls rather than reading once.
		waitFor(() -> (started[0] = nextStarted(se)) != null);
		assertNotNull("not opened after the copy", started[0]);
		assertEquals(reader, started[0].getComponent());
		// The copy is looked up by name through the TempManager reset in start().
		File temp = com.velvatra.superexplorer2.files.TempManager.getInstance().getTempFile("inner.pdf", true).getFile();
		assertEquals("%PDF from the zip", new String(Files.readAllBytes(temp.toPath())));
		// The provider serves the bytes of the temp copy, which equal the zip entry's content.
		assertEquals("%PDF from the zip", read(started[0].getData()));
	}

	/** A file inside a password-protected archive asks for the password before it opens. */
	@Test
	public void lockedArchiveAsksForPasswordBeforeOpening() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "report.pdf").toPath(), "%PDF".getBytes());
		// The file to archive is written to the cache folder, outside the external root listed in
		// the panel.
		File inner = new File(SEApp.get().getCacheDir(), "note.txt");
		Files.write(inner.toPath(), "secret note".getBytes());
		SolidExplorer se = start();
		Panel panel = panel(se);
		com.velvatra.superexplorer2.plugins.archiver.ArchiveProperties properties = new com.velvatra.superexplorer2.plugins.archiver.ArchiveProperties();
		properties.name = "secret.7z";
		properties.directory = root.getPath();
		properties.format = net.sf.sevenzipjbinding.ArchiveFormat.SEVEN_ZIP;
		properties.compression = com.velvatra.superexplorer2.plugins.archiver.ArchiveProperties.Compression.NORMAL;
		properties.password = "pass";
		// The operation builds secret.7z in the external root with the password set above.
		com.velvatra.superexplorer2.operations.OperationHelper.execute(new com.velvatra.superexplorer2.plugins.archiver.ArchiveOperation(
				java.util.Arrays.<SEFile>asList(new com.velvatra.superexplorer2.filesystem.local.LocalFile(inner)), properties));
		File archive = new File(root, "secret.7z");
		waitFor(() -> archive.length() > 0);
		// Further rounds after the first bytes appear give the operation time to finish writing.
		idle(50);
		assertTrue("archive not made", archive.length() > 0);
		// The listing is refreshed so the archive made after launch shows up.
		panel.getExplorer().refresh();
		waitFor(() -> position(panel, "secret.7z") >= 0);
		tap(panel, "secret.7z");
		waitFor(() -> position(se.panel(), "note.txt") >= 0);
		while (nextStarted(se) != null) ;

		tap(se.panel(), "note.txt");
		// The tap must not start anything until the password is given.
		assertNull("opened without the password", nextStarted(se));
		android.app.DialogFragment ask = (android.app.DialogFragment) se.getFragmentManager().findFragmentByTag("password_dialog");
		assertNotNull("no password dialog", ask);
		View content = ask.getDialog().getWindow().getDecorView();
		((android.widget.EditText) findEdit(content)).setText("pass");
		// button1 confirms the password, after which the file is extracted and opened.
		assertTrue(content.findViewById(R.id.button1).performClick());
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(se)) != null);
		assertNotNull("not opened after the password", started[0]);
		// A text file from the archive opens in the built-in editor.
		assertEquals(TextEditor.class.getName(), started[0].getComponent().getClassName());
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null when there is
	 * none.
	 */
	static View findEdit(View v) {
		if (v instanceof android.widget.EditText) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findEdit(((ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		return null;
	}

	/**
	 * Same depth-first search for the first ListView, or null when there is none.
	 */
	static View findList(View v) {
		if (v instanceof ListView) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findList(((ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		return null;
	}
}
