/*
 * Opens text files in the editor activity under Robolectric and checks the round trip between the
 * bytes on disk, the HTML page handed to the WebView and the bytes written on save. The page's
 * script does not run; the shadow WebView exposes the last HTML passed to loadDataWithBaseURL and
 * the registered JavaScript interface, and the test plays the script's part by calling that
 * interface itself. The cases are UTF-8 text with HTML-special characters, a Latin-1 file re-read
 * after its encoding is chosen, and the font-size dialog, which must push the size to the page and
 * store it in preferences.
 */
package com.velvatra.superexplorer2.plugins.texteditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Each test writes its own file under the docs folder of external storage and opens it with a
 * text/plain VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {

	/** A fresh process: storage and temp folder of this test (Robolectric gives each test its own folders). */
	@Before
	public void freshStorage() throws Exception {
		// Nulls the private static field instance of TempManager through reflection, so the object
		// kept from an earlier test is dropped.
		StorageManager.getInstance().refresh();
		Field temp = TempManager.class.getDeclaredField("instance");
		temp.setAccessible(true);
		temp.set(null, null);
	}

	/**
	 * Polls up to 1500 times with a 20 ms sleep, about 30 seconds in all, idling the main looper
	 * before each check, and fails with the label on timeout.
	 */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * The bytes are written as given, with no encoding step, so each test decides the exact
	 * charset on disk; Files.write replaces any earlier file of the same name.
	 */
	private static File file(String name, byte[] bytes) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "docs");
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * The cast only holds if a text/plain VIEW intent for this file launches TextEditor.
	 */
	private static TextEditor open(File file) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
		return (TextEditor) StartCommandAccess.launch(view);
	}

	/** The text the page shows (what the page script reads as innerText), after the given number of loads. */
	private static String shownText(TextEditor editor) {
		// Takes everything from just after the '>' that opens the div with id text up to the last
		// "</div>" in the page, then undoes the escaping. "&amp;" is replaced last, so an escaped
		// literal such as "&amp;lt;" comes back as "&lt;" and not as "<".
		String html = Shadows.shadowOf(editor.mWebView).getLastLoadDataWithBaseURL().data;
		int start = html.indexOf('>', html.indexOf("<div id=\"text\"")) + 1;
		String body = html.substring(start, html.lastIndexOf("</div>"));
		return body.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}

	/**
	 * Waits only until some HTML has been loaded, then compares the trimmed text; trimming drops
	 * the file's final newline, which is why the expected strings lack it.
	 */
	private static void waitForText(TextEditor editor, String part) throws InterruptedException {
		ShadowWebView web = Shadows.shadowOf(editor.mWebView);
		waitFor("text", () -> web.getLastLoadDataWithBaseURL() != null);
		assertEquals(part, shownText(editor).trim());
	}

	/** The page's script: typing, then Save sends the text back through the JavaScript interface. */
	private static void typeAndSave(TextEditor editor, String newText) throws Exception {
		// onTextChanged stands in for the page reporting an edit, after which the subtitle must
		// carry a leading "*". Save must load a javascript URL that calls returnTextAreaContent,
		// asking the page for its text; the test answers that request by passing newText back,
		// then waits for mContentChanged to clear and the star to disappear.
		ShadowWebView web = Shadows.shadowOf(editor.mWebView);
		TextEditor.TextAreaInterface page = (TextEditor.TextAreaInterface) web.getJavascriptInterface("seTextArea");
		page.onTextChanged();
		ShadowLooper.idleMainLooper();
		assertEquals("*" + editor.mFile.getName(), editor.getSupportActionBar().getSubtitle());
		assertTrue(Shadows.shadowOf(editor).clickMenuItem(R.id.action_save));
		assertTrue(web.getLastLoadedUrl().contains("seTextArea.returnTextAreaContent"));
		page.returnTextAreaContent(newText);
		waitFor("saved", () -> !editor.mContentChanged);
		assertEquals(editor.mFile.getName(), editor.getSupportActionBar().getSubtitle());
	}

	@Test
	public void opensEditsAndSavesUtf8Text() throws Exception {
		// The content mixes umlauts, a raw "<" and "&", and a literal "&lt;", so escaping for the
		// page must be undone exactly once; the saved bytes are compared exactly in UTF-8, final
		// newline included.
		File file = file("notes.txt", "Grüße a<b & c &lt;\nline2\n".getBytes(StandardCharsets.UTF_8));
		TextEditor editor = open(file);
		waitForText(editor, "Grüße a<b & c &lt;\nline2");

		typeAndSave(editor, shownText(editor).replace("line2", "line2 edited"));
		assertArrayEquals("Grüße a<b & c &lt;\nline2 edited\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void detectsLatin1AndSavesInTheChosenEncoding() throws Exception {
		// In Latin-1, é and è are single bytes that do not form valid UTF-8, so reading "café
		// crème" correctly on first open shows the charset was detected; choosing ISO-8859-1 in
		// the dialog then has to re-read the file.
		File file = file("latin.txt", "café crème\n".getBytes(StandardCharsets.ISO_8859_1));
		TextEditor editor = open(file);
		waitForText(editor, "café crème");

		assertTrue(Shadows.shadowOf(editor).clickMenuItem(R.id.action_encoding));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		int latin1 = -1;
		// The dialog row is found by its charset name; if no row matches, latin1 stays at -1.
		for (int i = 0; i < list.getCount(); i++) if ("ISO-8859-1".equals(list.getItemAtPosition(i))) latin1 = i;
		Shadows.shadowOf(list).performItemClick(latin1);
		// Waits both for the selected charset and for the IO manager to stop reading, so the text
		// checked next comes from the re-read and not from the first load.
		waitFor("re-read", () -> "ISO-8859-1".equals(editor.mSelectedCharset) && !editor.mIOManager.isReading());
		waitForText(editor, "café crème");

		typeAndSave(editor, shownText(editor).replace("crème", "brûlée"));
		// The file must come back as Latin-1, one byte per accented letter, so the chosen encoding
		// is used for writing as well as reading.
		assertArrayEquals("café brûlée\n".getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void fontSizeDialogAppliesTheChosenSize() throws Exception {
		TextEditor editor = open(file("size.txt", "x\n".getBytes(StandardCharsets.UTF_8)));
		waitForText(editor, "x");

		assertTrue(Shadows.shadowOf(editor).clickMenuItem(R.id.action_font_size));
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		DiscreteSeekBar bar = dialog.findViewById(R.id.seekBar);
		// Setting 18 and confirming with button1 must reach the page as a setFontSize call in a
		// javascript: URL and be stored under FONT_SIZE; 11 is only the fallback for a missing
		// value.
		bar.setProgress(18);
		dialog.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:setFontSize(18);", Shadows.shadowOf(editor.mWebView).getLastLoadedUrl());
		assertEquals(18, Preferences.get(TextEditor.FONT_SIZE, 11));
	}
}
