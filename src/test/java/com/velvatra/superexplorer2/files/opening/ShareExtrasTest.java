/*
 * Drives the app under Robolectric to check the extra action on the share sheet. A file in a cloud
 * account gets a link button, whose dialog asks a fake server for a public link, and a local file
 * gets an NFC button only when the device reports NFC hardware. start prepares permissions, the
 * license flag and storage before launching the main activity. share finds the file in either
 * panel and opens the sheet, and linkDialog presses the extra button. The fake server is kept in a
 * static field so the @After method can remove the file the cloud test leaves on it.
 */
package com.velvatra.superexplorer2.files.opening;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.files.opening.ui.ShareSheet;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptorTable;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.plugins.cloud.FakeCloud;
import com.velvatra.superexplorer2.plugins.cloud.dropbox.DropboxFileSystemTest;
import com.velvatra.superexplorer2.plugins.cloud.dropbox.DropboxPlugin;
import com.velvatra.superexplorer2.util.NFCHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.nio.file.Files;

/** Share extras: the public link of a cloud file, and NFC for local files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class ShareExtrasTest {

	/**
	 * The order matters: permissions are granted before storage is read, and the storage list is
	 * refreshed because it lives as long as the process while each test gets its own external
	 * folder.
	 */
	static SolidExplorer start(Intent intent) throws Exception {
		SEApp app = SEApp.get();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("license_accepted_v2", true).commit();
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
		return (SolidExplorer) StartCommandAccess.launch(intent);
	}

	/** Waits for the file in either panel, long-presses it and presses share; returns the sheet. */
	static ShareSheet share(SolidExplorer se, String name) throws Exception {
		// A one-slot array, because the lambda may only capture effectively final locals. It
		// records whichever panel lists the name, and when both do, the other panel wins because
		// it is checked last.
		Panel[] found = new Panel[1];
		OpenFileJobTest.waitFor(() -> {
			for (Panel p : new Panel[] {se.panel(), se.otherPanel()})
				if (p != null && p.getListView() != null && OpenFileJobTest.position(p, name) >= 0) found[0] = p;
			return found[0] != null;
		});
		assertNotNull(name + " not listed", found[0]);
		OpenFileJobTest.longPress(found[0], name);
		OpenFileJobTest.action(found[0], R.id.action_share);
		// The sheet is looked up by the tag it is shown under, so a null means the share action
		// opened nothing under that tag.
		ShareSheet sheet = (ShareSheet) se.getFragmentManager().findFragmentByTag("open_file_dialog");
		assertNotNull("no share sheet", sheet);
		return sheet;
	}

	/**
	 * Gives the resource id the extra button's drawable was created from, so it can be compared
	 * with R.drawable constants, or 0 when the button is not visible; 0 thus reads as no extra
	 * action offered.
	 */
	static int extraIcon(ShareSheet sheet) {
		ImageButton extra = (ImageButton) sheet.getDialog().findViewById(R.id.action_extra);
		return extra.getVisibility() == View.VISIBLE ? Shadows.shadowOf(extra.getDrawable()).getCreatedFromResId() : 0;
	}

	private static DropboxFileSystemTest.FakeDropbox sDropbox;

	/** The server is shared with the Dropbox tests, which expect its root as they left it. */
	@After
	public void removeSharedFile() {
		// The file may be missing if the test stopped between removing and re-adding it, so
		// removal happens only when find returns a node.
		FakeCloud.Node left = sDropbox != null ? sDropbox.find("/shared.txt") : null;
		if (left != null) sDropbox.remove(left);
	}

	/**
	 * performClick returns false when the view has no click listener, so the assertion also fails
	 * when the extra button does nothing.
	 */
	static DialogFragment linkDialog(SolidExplorer se, ShareSheet sheet) throws Exception {
		assertTrue(sheet.getDialog().findViewById(R.id.action_extra).performClick());
		OpenFileJobTest.idle(2);
		DialogFragment dialog = (DialogFragment) se.getFragmentManager().findFragmentByTag("linkDialog");
		assertNotNull("no link dialog", dialog);
		return dialog;
	}

	/**
	 * A Dropbox file opened from a shortcut to the account: its share sheet offers the public link,
	 * the link dialog shows the link the server made (or that it could not), and sharing the link
	 * lists the apps viewing it and starts the one picked on the link.
	 */
	@Test
	public void cloudFileSharesItsPublicLink() throws Exception {
		// The field is assigned before anything can fail, so cleanup finds the server even when a
		// later assertion throws.
		DropboxFileSystemTest.FakeDropbox server = sDropbox = DropboxFileSystemTest.server();
		FakeCloud.Node file = server.add(server.root, "shared.txt", "cloud text");
		// An account row aimed at the fake server, with the server's token stored as its password;
		// the shortcut below opens this account's root by its id.
		FileSystemDescriptor account = new FileSystemDescriptor()
				.setPluginIdentifier(new Identifier(PluginRegistry.getInstance().getLocalPlugin(DropboxPlugin.class), 4, 0))
				.setDisplayName("My Dropbox").setUsername("Tester").setPassword(server.token);
		assertTrue(((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).insert(account) > 0);
		// Gives the first sheet, which is for ACTION_SEND of text/plain, a row to list.
		OpenFileJobTest.fakeApp("com.mail.app", Intent.ACTION_SEND, "text/plain");
		ComponentName browser = new ComponentName("com.browser", "com.browser.Viewer");
		Shadows.shadowOf(SEApp.get().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("http");
		links.addDataType("text/*");
		Shadows.shadowOf(SEApp.get().getPackageManager()).addIntentFilterForActivity(browser, links);

		SolidExplorer se = start(new Intent("com.velvatra.superexplorer2.ACTION_OPEN_SHORTCUT")
				.putExtra("extra_id", account.getId()).putExtra("extra_path", "/"));
		ShareSheet sheet = share(se, "shared.txt");
		ListView list = (ListView) sheet.getDialog().findViewById(android.R.id.list);
		OpenFileJobTest.waitFor(() -> list.getAdapter().getCount() >= 1);
		assertTrue(OpenFileJobTest.rows(list).toString(), OpenFileJobTest.rows(list).contains("com.mail.app.Viewer"));
		assertEquals(R.drawable.ic_link_grey, extraIcon(sheet));

		// the server cannot make a link: the dialog says so, share does nothing, cancel leaves the sheet
		server.remove(file);
		DialogFragment failed = linkDialog(se, sheet);
		EditText failedText = (EditText) failed.getDialog().findViewById(R.id.text);
		OpenFileJobTest.waitFor(() -> failedText.getError() != null);
		assertEquals(se.getString(R.string.unable_to_retrieve_the_link), String.valueOf(failedText.getError()));
		// Share without a link must leave the dialog open and the sheet still on ACTION_SEND;
		// cancel then removes the dialog and keeps the sheet.
		assertTrue(failed.getDialog().findViewById(R.id.button1).performClick());
		OpenFileJobTest.idle(2);
		assertTrue("closed without a link", failed.getDialog() != null && failed.getDialog().isShowing());
		assertEquals(Intent.ACTION_SEND, sheet.getIntent().getAction());
		assertTrue(failed.getDialog().findViewById(R.id.button2).performClick());
		OpenFileJobTest.idle(2);
		assertNull(se.getFragmentManager().findFragmentByTag("linkDialog"));
		assertTrue(sheet.getDialog().isShowing());

		// The re-added node has a new id, and the expected link is the base URL, then "/s/", then
		// that id.
		file = server.add(server.root, "shared.txt", "cloud text");
		DialogFragment linkDialog = linkDialog(se, sheet);
		EditText text = (EditText) linkDialog.getDialog().findViewById(R.id.text);
		String link = server.baseUrl + "/s/" + file.id;
		OpenFileJobTest.waitFor(() -> text.getText().length() > 0);
		assertEquals(link, text.getText().toString());
		assertEquals(View.GONE, linkDialog.getDialog().findViewById(R.id.progress).getVisibility());

		assertTrue(linkDialog.getDialog().findViewById(R.id.button1).performClick());
		OpenFileJobTest.idle(5);
		Intent view = sheet.getIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(link), view.getData());
		assertEquals("text/*", view.getType());
		OpenFileJobTest.waitFor(() -> OpenFileJobTest.rows(list).contains("com.browser.Viewer"));
		assertEquals("[com.browser.Viewer]", OpenFileJobTest.rows(list).toString());
		assertTrue("sheet closed on share", sheet.getDialog().isShowing());

		// the chosen app gets the link once the file is fetched, as for any remote file
		while (OpenFileJobTest.nextStarted(se) != null) ;
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent[] started = new Intent[1];
		OpenFileJobTest.waitFor(() -> (started[0] = OpenFileJobTest.nextStarted(se)) != null);
		assertNotNull("link not opened", started[0]);
		assertEquals(browser, started[0].getComponent());
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals(Uri.parse(link), started[0].getData());
	}

	/** With NFC hardware a local file's share sheet offers sending by NFC; without it, no extra action. */
	@Test
	public void localFileOffersNfcOnlyWithAnAdapter() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "report.pdf").toPath(), "local".getBytes());
		// The helper's static instance is cleared through reflection before each half, so it is
		// built again and reads the NFC state set right after.
		java.lang.reflect.Field helper = NFCHelper.class.getDeclaredField("sInstance");
		helper.setAccessible(true);

		helper.set(null, null);
		ShadowNfcAdapter.setNfcHardwareExists(false);
		SolidExplorer se = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		ShareSheet sheet = share(se, "report.pdf");
		assertEquals(0, extraIcon(sheet));
		// The sheet is dismissed and selection mode left, so the second long-press starts a new
		// selection instead of acting on the old one.
		sheet.dismiss();
		OpenFileJobTest.idle(2);
		se.panel().disableSelectionMode();

		helper.set(null, null);
		// Both the package manager feature and the shadow adapter report NFC, so the sheet sees
		// the hardware whichever of the two it checks.
		Shadows.shadowOf(SEApp.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		sheet = share(se, "report.pdf");
		assertEquals(R.drawable.ic_nfc_grey, extraIcon(sheet));
	}
}
