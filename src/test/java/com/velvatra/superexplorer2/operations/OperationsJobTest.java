/*
 * Robolectric tests of file operations driven through the explorer's UI: start resets the JVM-wide
 * singletons and launches the activity, idle moves the main looper's clock forward, and the finder
 * helpers locate views, list rows and dialog fields. Each test writes its files under external
 * storage, acts through panels, dialogs, drag events or OperationHelper, polls with waitFor and
 * then checks both the disk and the names each panel lists. State is shared through statics:
 * OperationExecutor.sInstance, the storage manager, each panel's Clipboard and ShadowLog, whose
 * log lines scans reads. pasteAnswering and backgroundOperationNotifies work through the conflict
 * dialog, FileExistsDialog, opened from a started intent or from a notification.
 */
package com.velvatra.superexplorer2.operations;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.panel.Panel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/**
 * File operations: from the start command, files made for the run are copied, moved, dragged, renamed,
 * created and deleted through the panels' action bar, FAB and dialogs; name conflicts, the progress window,
 * notifications and the queue of the operation service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class OperationsJobTest {

	/**
	 * The preference is written with commit, so it is stored before launch; callers then use
	 * panels to wait until both panels show a folder.
	 */
	static SolidExplorer start() throws Exception {
		SEApp app = SEApp.get();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("license_accepted_v2", true).commit();
		// state an earlier test of this JVM left: storages of its own temp folders, its executor
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
		OperationExecutor.sInstance = null;
		Activity a = StartCommandAccess.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		return (SolidExplorer) a;
	}

	/**
	 * Each round moves the main looper's clock forward 20 ms and sleeps 5 ms of real time for
	 * worker threads, so idle(60) covers about 1.2 s of looper time.
	 */
	static void idle(int rounds) throws Exception {
		for (int i = 0; i < rounds; i++) {
			// the clock moves as on a device, so delayed work of the background loopers runs too
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	/** Views with the id inside root that show on screen. */
	static android.view.View shown(android.view.View root, int id) {
		// Depth first, returns the first view with the id that is VISIBLE and whose ancestors are
		// all visible too (isShown), or null if there is none.
		if (root.getId() == id && root.getVisibility() == android.view.View.VISIBLE && root.isShown()) return root;
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				android.view.View v = shown(g.getChildAt(i), id);
				if (v != null) return v;
			}
		}
		return null;
	}

	/**
	 * Returns the adapter position of the SEFile with this name, skipping items that are not
	 * SEFile, or -1 if the name is not listed.
	 */
	static int position(Panel panel, String name) {
		android.widget.AbsListView lv = panel.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getItemAtPosition(i);
			if (o instanceof SEFile && ((SEFile) o).getName().equals(name)) return i;
		}
		return -1;
	}

	/**
	 * Sorted, so the assertions do not depend on the panel's sort order.
	 */
	static java.util.List<String> names(Panel panel) {
		java.util.List<String> out = new java.util.ArrayList<>();
		android.widget.AbsListView lv = panel.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getItemAtPosition(i);
			if (o instanceof SEFile) out.add(((SEFile) o).getName());
		}
		java.util.Collections.sort(out);
		return out;
	}

	static void longPress(Panel panel, String name) throws Exception {
		int pos = position(panel, name);
		assertTrue(name + " not listed", pos >= 0);
		android.widget.AbsListView lv = panel.getListView();
		// Calls the long-click listener directly; the child index is pos minus the first visible
		// position, so the row must be on screen or the view passed is null.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
		idle(2);
	}

	static void tap(Panel panel, String name) throws Exception {
		int pos = position(panel, name);
		assertTrue(name + " not listed", pos >= 0);
		android.widget.AbsListView lv = panel.getListView();
		// The same click opens a folder outside selection mode and toggles the selection inside
		// it, which is how a.txt and tree end up selected together.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
		idle(10);
	}

	/**
	 * Fails unless the button is shown in the panel and performClick finds a click listener.
	 */
	static void press(Panel panel, int id) throws Exception {
		android.view.View v = shown(panel.getView(), id);
		assertNotNull("no button " + id, v);
		assertTrue(v.performClick());
		idle(2);
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Stops at the first true result or after 1200 rounds without failing, since callers
		// assert afterwards; the 60 extra rounds run in either case.
		for (int i = 0; i < 1200 && !done.call(); i++) idle(1);
		// the panels take in file events once a second
		idle(60);
	}

	/**
	 * Depth first, returns the first EditText or null.
	 */
	static android.widget.EditText editText(android.view.View root) {
		if (root instanceof android.widget.EditText) return (android.widget.EditText) root;
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				android.widget.EditText e = editText(g.getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	/** Types into the latest dialog's field, if it has one, and presses its first button. */
	static void answerDialog(String text) throws Exception {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		assertTrue(dialog.isShowing());
		android.view.View content = dialog.getWindow().getDecorView();
		if (text != null) editText(content).setText(text);
		assertTrue(content.findViewById(R.id.button1).performClick());
		idle(5);
	}

	static String read(File f) throws Exception {
		// Decodes with the default charset; the tests write only ASCII.
		return new String(Files.readAllBytes(f.toPath()));
	}

	static Panel[] panels(SolidExplorer se) throws Exception {
		// Waits in two stages: up to 1000 rounds until both panels have a current directory, then
		// waitFor until the list views exist too. The assertion message names the explorer if one
		// is still empty.
		for (int i = 0; i < 1000 && (se.panel().getCurrentDirectory() == null || se.otherPanel().getCurrentDirectory() == null); i++) idle(1);
		waitFor(() -> se.panel().getListView() != null && se.otherPanel().getListView() != null
				&& se.panel().getCurrentDirectory() != null && se.otherPanel().getCurrentDirectory() != null);
		for (Panel panel : new Panel[] {se.panel(), se.otherPanel()})
			assertNotNull("panel " + panel.getIndex() + " shows no folder, explorer " + panel.getExplorer(), panel.getCurrentDirectory());
		return new Panel[] {se.panel(), se.otherPanel()};
	}

	/** Swipes the pager to the panel, which focuses it. */
	static void show(SolidExplorer se, Panel panel) throws Exception {
		((com.velvatra.superexplorer2.common.gui.HorizontalPager) se.findViewById(R.id.pager)).setCurrentScreen(panel.getIndex(), false);
		idle(2);
		assertSame(panel, se.panel());
	}

	static void open(SolidExplorer se, Panel panel, String dir) throws Exception {
		// Tapping a folder outside selection mode navigates into it; the wait ends once the
		// panel's directory has that name.
		tap(panel, dir);
		waitFor(() -> panel.getCurrentDirectory().directory.getName().equals(dir));
		assertEquals(dir, panel.getCurrentDirectory().directory.getName());
	}

	/** Copy, cut, paste into the other panel, delete, rename, new folder and file: the panels' UI, the files on disk, the lists shown. */
	@Test
	public void fileOperationsThroughThePanels() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
		new File(root, "tree/sub").mkdirs();
		byte[] bin = new byte[3000];
		// Seed 1 gives the same 3000 bytes on every run.
		new java.util.Random(1).nextBytes(bin);
		Files.write(new File(root, "tree/sub/b.bin").toPath(), bin);
		// a user's photo of the name the media scanner's folder workaround uses
		Files.write(new File(root, "tree/a.jpg").toPath(), "photo".getBytes());
		new File(root, "dst").mkdirs();
		new File(root, "box").mkdirs();
		SolidExplorer se = start();
		java.util.List<Summary> started = new java.util.ArrayList<>();
		// Records each operation's summary as it starts, so started.get(0) is the copy and the
		// last entry is the latest operation.
		OperationExecutor.sInstance.setEventListener(new EventListener() {
			@Override
			public void onExecutionStarted(Summary summary) {
				started.add(summary);
			}

			@Override
			public void onFinishedAll() {
			}
		});
		Panel[] p = panels(se);
		Panel left = p[0], right = p[1];
		open(se, right, "dst");

		// copy two entries in the left panel, paste in the right one
		show(se, left);
		// The long press starts selection mode with a.txt, and the tap then adds tree, giving two
		// items.
		longPress(left, "a.txt");
		tap(left, "tree");
		assertEquals(2, left.getSelectedItems().size());
		press(left, R.id.action_copy);
		show(se, right);
		// With a single filled clipboard the FAB pastes at once; pasteChoosesAmongFilledClipboards
		// covers the case of two.
		press(right, R.id.fab_expand_menu_button);
		// the progress window shows on the focused panel while it runs
		for (int i = 0; i < 100 && shown(right.getView(), R.id.progress) == null; i++) idle(1);
		assertNotNull("no progress window", shown(right.getView(), R.id.progress));
		// The deepest file reaching its full 3000 bytes shows that the recursive copy has
		// finished.
		waitFor(() -> new File(root, "dst/tree/sub/b.bin").length() == 3000);
		assertEquals("hello", read(new File(root, "dst/a.txt")));
		assertArrayEquals(bin, Files.readAllBytes(new File(root, "dst/tree/sub/b.bin").toPath()));
		// The source is still there, so the operation was a copy, not a move.
		assertEquals("hello", read(new File(root, "a.txt")));
		assertEquals("[a.txt, tree]", names(right).toString());
		assertEquals(100, started.get(0).getProgress());
		// the media scanner is told of the new file
		String scanned = "File scanned: " + new File(root, "dst/a.txt").getPath() + ";";
		waitFor(() -> scans().contains(scanned));
		assertTrue(scans(), scans().contains(scanned));

		// cut in the right panel, paste into the left panel's folder: the right list drops it
		open(se, left, "box");
		show(se, right);
		longPress(right, "a.txt");
		press(right, R.id.action_cut);
		show(se, left);
		press(left, R.id.fab_expand_menu_button);
		// The move is done once the file is in box and gone from dst.
		waitFor(() -> new File(root, "box/a.txt").exists() && !new File(root, "dst/a.txt").exists());
		assertEquals("hello", read(new File(root, "box/a.txt")));
		assertFalse(new File(root, "dst/a.txt").exists());
		assertEquals("[tree]", names(right).toString());

		// rename from the selection's menu
		longPress(right, "tree");
		// Rename sits either on the action bar or in the overflow menu, and renameSelected handles
		// both.
		renameSelected(right);
		answerDialog("renamed");
		waitFor(() -> new File(root, "dst/renamed/sub/b.bin").isFile());
		assertFalse(new File(root, "dst/tree").exists());
		assertEquals("[renamed]", names(right).toString());
		// the renamed folder's media scan leaves the user's own a.jpg alone
		assertTrue("a.jpg in the renamed folder", new File(root, "dst/renamed/a.jpg").isFile());

		// delete with its confirmation
		longPress(right, "renamed");
		press(right, R.id.action_delete);
		// Null types nothing and presses the confirmation button.
		answerDialog(null);
		waitFor(() -> !new File(root, "dst/renamed").exists());
		assertFalse(new File(root, "dst/renamed").exists());
		assertEquals("[]", names(right).toString());
		// The delete is the most recent operation to start.
		Summary deleted = started.get(started.size() - 1);
		assertEquals(OperationState.COMPLETED, deleted.getState());
		assertEquals(100, deleted.getProgress());

		// new folder and new file from the FAB menu
		press(right, R.id.fab_expand_menu_button);
		press(right, R.id.action_new_folder);
		answerDialog("made");
		waitFor(() -> new File(root, "dst/made").isDirectory());
		assertTrue(new File(root, "dst/made").isDirectory());
		press(right, R.id.fab_expand_menu_button);
		press(right, R.id.action_new_file);
		answerDialog("note.txt");
		waitFor(() -> new File(root, "dst/note.txt").isFile());
		assertTrue(new File(root, "dst/note.txt").isFile());
		assertEquals("[made, note.txt]", names(right).toString());
	}

	/**
	 * Depth first, returns the first AdapterView, which is the choice list inside a dialog, or
	 * null.
	 */
	static android.widget.AdapterView<?> adapterView(android.view.View root) {
		if (root instanceof android.widget.AdapterView) return (android.widget.AdapterView<?>) root;
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				android.widget.AdapterView<?> a = adapterView(g.getChildAt(i));
				if (a != null) return a;
			}
		}
		return null;
	}

	/** Files dragged from one panel and dropped on the other: the dialog asks copy or move, move moves them. */
	@Test
	public void dragToOtherPanelMovesAfterAsking() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
		new File(root, "dst").mkdirs();
		SolidExplorer se = start();
		Panel[] p = panels(se);
		Panel left = p[0], right = p[1];
		open(se, right, "dst");
		show(se, left);
		longPress(left, "a.txt");
		// the pager's drag dispatcher hands the drop to the list under the finger, the source panel as local state
		android.widget.AbsListView target = right.getListView();
		// Sends DRAG_STARTED and then DROP to the right list at x 10, 10 px above its bottom, with
		// the left panel as local state; each dispatch must be taken.
		for (int action : new int[] {android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DROP}) {
			android.view.DragEvent event = org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action)
					.setX(10).setY(target.getHeight() - 10).setLocalState(left)
					.setClipData(android.content.ClipData.newPlainText("files", "0")).build();
			assertTrue(target.dispatchDragEvent(event));
		}
		idle(5);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		android.widget.AdapterView<?> choices = adapterView(dialog.getWindow().getDecorView());
		assertEquals(2, choices.getCount());
		// Row 1 of the two choices is the one the checks below show to move: the source is gone
		// afterwards.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		waitFor(() -> new File(root, "dst/a.txt").exists() && !new File(root, "a.txt").exists());
		assertEquals("hello", read(new File(root, "dst/a.txt")));
		assertFalse(new File(root, "a.txt").exists());
		// The move ends the left panel's selection mode and removes a.txt from its list.
		assertFalse(left.isSelectionModeEnabled());
		assertFalse(names(left).contains("a.txt"));
	}

	/** Two panels with filled clipboards: paste asks which one, pastes it and empties only that one. */
	@Test
	public void pasteChoosesAmongFilledClipboards() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "a.txt").toPath(), "A".getBytes());
		new File(root, "dst").mkdirs();
		Files.write(new File(root, "dst/b.txt").toPath(), "B".getBytes());
		SolidExplorer se = start();
		Panel[] p = panels(se);
		Panel left = p[0], right = p[1];
		open(se, right, "dst");
		show(se, left);
		longPress(left, "a.txt");
		press(left, R.id.action_copy);
		show(se, right);
		longPress(right, "b.txt");
		// Each panel copies into its own clipboard, so two are filled.
		press(right, R.id.action_copy);
		assertEquals(2, com.velvatra.superexplorer2.common.Clipboard.getFilledClipboardsCount());
		press(right, R.id.fab_expand_menu_button);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		android.widget.AdapterView<?> choices = adapterView(dialog.getWindow().getDecorView());
		assertEquals(2, choices.getCount());
		// The chooser rows follow the order of Clipboard.getActive(), so the left panel's row is 0
		// when the first active clipboard is the left one's, and 1 otherwise.
		int leftRow = com.velvatra.superexplorer2.common.Clipboard.getActive()[0].getIndex() == left.getIndex() ? 0 : 1;
		choices.performItemClick(choices.getChildAt(leftRow), leftRow, leftRow);
		waitFor(() -> new File(root, "dst/a.txt").exists());
		assertEquals("A", read(new File(root, "dst/a.txt")));
		// Only the pasted clipboard is emptied; the right panel keeps its clipboard and stays in
		// selection mode.
		assertTrue(com.velvatra.superexplorer2.common.Clipboard.getInstance(left.getIndex()).isEmpty());
		assertFalse(left.isSelectionModeEnabled());
		assertTrue(com.velvatra.superexplorer2.common.Clipboard.getInstance(right.getIndex()).hasContent());
		assertTrue(right.isSelectionModeEnabled());
		assertEquals("[a.txt, b.txt]", names(right).toString());
	}

	/**
	 * Joins, from the log lines tagged "SolidExplorer" that start with "File scanned", each
	 * message up to and including its first ';'; a message without ';' adds nothing.
	 */
	static String scans() {
		StringBuilder out = new StringBuilder();
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("SolidExplorer"))
			if (item.msg.startsWith("File scanned")) out.append(item.msg.substring(0, item.msg.indexOf(';') + 1));
		return out.toString();
	}

	/** Pastes the files into dir as the panel does, answers the name conflicts shown with the given buttons, waits for the end. */
	static OperationThread pasteAnswering(FileSystem fs, File dir, boolean remember, int[] answers, String... names) throws Exception {
		java.util.List<SEFile> files = new java.util.ArrayList<>();
		for (String name : names) files.add(new LocalFile(new File(Environment.getExternalStorageDirectory(), name)));
		// Source and target use the same file system.
		OperationThread thread = OperationHelper.paste(files, fs, fs, new LocalFile(dir), true);
		// For each answer, waits up to 200 rounds for a started FileExistsDialog while the thread
		// is BLOCKED, builds that activity from the intent, sets "remember", clicks the answer's
		// view and checks that the dialog finishes.
		for (int answer : answers) {
			Intent next = null;
			for (int i = 0; i < 200 && next == null; i++) {
				idle(1);
				next = Shadows.shadowOf(SEApp.get()).getNextStartedActivity();
			}
			assertNotNull("no conflict dialog, " + thread.getOperationState() + " " + thread.getSummary().details + " dismissed " + thread.isInBackground(), next);
			assertEquals(com.velvatra.superexplorer2.operations.ui.FileExistsDialog.class.getName(), next.getComponent().getClassName());
			assertEquals(OperationState.BLOCKED, thread.getOperationState());
			Activity dialog = org.robolectric.Robolectric.buildActivity(com.velvatra.superexplorer2.operations.ui.FileExistsDialog.class, next).setup().get();
			idle(2);
			// the alert names the file that exists
			String alert = ((android.widget.TextView) dialog.findViewById(R.id.name)).getText().toString();
			assertTrue(alert, alert.contains(((SEFile) next.getParcelableExtra("file2")).getName()));
			((android.widget.CheckBox) dialog.findViewById(R.id.remember)).setChecked(remember);
			assertTrue(dialog.findViewById(answer).performClick());
			assertTrue(dialog.isFinishing());
		}
		// After the answers, the operation must end without starting a further dialog.
		waitFor(thread::isFinished);
		assertNull("a conflict more than answered", Shadows.shadowOf(SEApp.get()).getNextStartedActivity());
		return thread;
	}

	/** Name conflicts: the dialog's skip, overwrite, keep both, apply to all and cancel each do what they say. */
	@Test
	public void nameConflictsFollowTheChoice() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File dst = new File(root, "dst");
		dst.mkdirs();
		Files.write(new File(root, "a.txt").toPath(), "NEW".getBytes());
		Files.write(new File(root, "b.txt").toPath(), "NEWB".getBytes());
		Files.write(new File(dst, "a.txt").toPath(), "old".getBytes());
		Files.write(new File(dst, "b.txt").toPath(), "oldb".getBytes());
		SolidExplorer se = start();
		FileSystem fs = panels(se)[0].getExplorer().getFileSystem();

		// option_old keeps the existing file and option_new overwrites it.
		pasteAnswering(fs, dst, false, new int[] {R.id.option_old}, "a.txt");
		assertEquals("old", read(new File(dst, "a.txt")));
		pasteAnswering(fs, dst, false, new int[] {R.id.option_new}, "a.txt");
		assertEquals("NEW", read(new File(dst, "a.txt")));
		// button1 keeps both: the copy is stored as b-1.txt beside the old b.txt, and the state is
		// COMPLETED.
		assertEquals(OperationState.COMPLETED, pasteAnswering(fs, dst, false, new int[] {R.id.button1}, "b.txt").getOperationState());
		assertEquals("oldb", read(new File(dst, "b.txt")));
		assertEquals("NEWB", read(new File(dst, "b-1.txt")));

		// one answer with "apply to all" settles the second conflict too
		Files.write(new File(root, "a.txt").toPath(), "NEWER".getBytes());
		Files.write(new File(root, "b.txt").toPath(), "NEWERB".getBytes());
		// A single answer with remember checked covers both files; pasteAnswering's final check
		// proves that no second dialog appeared.
		pasteAnswering(fs, dst, true, new int[] {R.id.option_new}, "a.txt", "b.txt");
		assertEquals("NEWER", read(new File(dst, "a.txt")));
		assertEquals("NEWERB", read(new File(dst, "b.txt")));

		// cancel stops the operation, nothing is written
		Files.write(new File(root, "a.txt").toPath(), "LAST".getBytes());
		// button2 at the first conflict cancels everything: the state is FAILED with cancelled
		// set, a.txt keeps "NEWER", and dst still holds only a.txt, b.txt and b-1.txt.
		OperationThread cancelled = pasteAnswering(fs, dst, false, new int[] {R.id.button2}, "a.txt", "b.txt");
		assertEquals(OperationState.FAILED, cancelled.getOperationState());
		assertTrue(cancelled.getSummary().cancelled);
		assertEquals("NEWER", read(new File(dst, "a.txt")));
		assertEquals(3, dst.list().length);
	}

	/**
	 * With no progress window listening the operation runs in the background: a conflict's notification opens the
	 * dialog, the result goes to a notification; a local operation waits in the queue while another runs.
	 */
	@Test
	public void backgroundOperationNotifies() throws Exception {
		SEApp app = SEApp.get();
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
		OperationExecutor.sInstance = null;
		// The service is built directly, and binding to its intent returns its binder; with no
		// activity launched, nothing shows a progress window.
		OperationExecutor executor = org.robolectric.Robolectric.setupService(OperationExecutor.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OperationExecutor.class),
				new android.content.ComponentName(app, OperationExecutor.class), executor.onBind(null));
		File root = Environment.getExternalStorageDirectory();
		File dst = new File(root, "dst");
		dst.mkdirs();
		Files.write(new File(root, "a.txt").toPath(), "NEW".getBytes());
		Files.write(new File(dst, "a.txt").toPath(), "old".getBytes());
		FileSystem fs = new com.velvatra.superexplorer2.filesystem.local.LocalFileSystem();
		OperationThread thread = OperationHelper.paste(java.util.Collections.singletonList(new LocalFile(new File(root, "a.txt"))),
				fs, fs, new LocalFile(dst), true);
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		org.robolectric.shadows.ShadowNotificationManager notifications = Shadows.shadowOf(nm);
		// Waits up to 300 rounds for the a.txt conflict to block the thread.
		for (int i = 0; i < 300 && thread.getOperationState() != OperationState.BLOCKED; i++) idle(1);
		assertEquals(OperationState.BLOCKED, thread.getOperationState());
		assertTrue(thread.isInBackground());
		assertNull("no dialog over other apps", Shadows.shadowOf(app).getNextStartedActivity());
		android.app.Notification conflict = null;
		// Picks out the notification whose content intent starts FileExistsDialog.
		for (android.app.Notification n : notifications.getAllNotifications())
			if (n.contentIntent != null && Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent() != null
					&& Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName().endsWith("FileExistsDialog")) conflict = n;
		assertNotNull("conflict notification in " + notifications.getAllNotifications(), conflict);
		Files.write(new File(root, "c.txt").toPath(), "C".getBytes());
		OperationThread second = OperationHelper.paste(java.util.Collections.singletonList(new LocalFile(new File(root, "c.txt"))),
				fs, fs, new LocalFile(dst), true);
		// c.txt has no conflict but waits in the queue behind the blocked operation, still NEW,
		// and a toast reports it.
		for (int i = 0; i < 300 && !second.getSummary().isQueued(); i++) idle(1);
		idle(5);
		assertTrue(second.getSummary().isQueued());
		assertEquals(OperationState.NEW, second.getOperationState());
		assertEquals(com.velvatra.superexplorer2.util.ResUtils.getString(R.string.operation_added_to_queue),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Opens the dialog from the notification's saved intent; option_new overwrites, which
		// unblocks the first operation and lets the queued one run.
		Intent open = Shadows.shadowOf(conflict.contentIntent).getSavedIntent();
		Activity dialog = org.robolectric.Robolectric.buildActivity(com.velvatra.superexplorer2.operations.ui.FileExistsDialog.class, open).setup().get();
		idle(2);
		assertTrue(dialog.findViewById(R.id.option_new).performClick());
		waitFor(() -> thread.isFinished() && second.isFinished());
		assertEquals("NEW", read(new File(dst, "a.txt")));
		assertEquals("C", read(new File(dst, "c.txt")));
		String shown = "";
		// Joins the titles of all notifications; one of them must report that the first operation,
		// by its summary title, has been completed.
		for (android.app.Notification n : notifications.getAllNotifications())
			shown += n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ";";
		assertTrue(shown, shown.contains(com.velvatra.superexplorer2.util.ResUtils.getString(R.string.x_has_been_completed, thread.getSummary().title)));
	}

	/**
	 * Clicks the rename button if it is shown; otherwise it opens the overflow menu and invokes
	 * the popup's listener with the rename item, failing if there is no menu or no item.
	 */
	static void renameSelected(Panel panel) throws Exception {
		android.view.View rename = shown(panel.getView(), R.id.action_rename);
		if (rename != null) {
			assertTrue(rename.performClick());
		} else {
			press(panel, R.id.action_overflow);
			android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
			assertNotNull("no overflow menu", popup);
			android.view.MenuItem item = popup.getMenu().findItem(R.id.action_rename);
			assertNotNull("no rename item", item);
			Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		}
		idle(5);
	}
}
