/*
 * Runs the app's add-account wizard end to end under Robolectric against the fake cloud servers of
 * the file system tests, then opens the stored accounts from the main screen's drawer. Each
 * account goes through add, which taps the storage manager's add button, starts the wizard with
 * start, moves through its pages with choose, type and next, and hands the sign-in page to a
 * SignIn callback that plays the service's part. After each step the main looper is idled so
 * posted work runs, and waitFor polls for results of background work. openStorageManager has to
 * run before the drawer browsing because it sets sMain.
 */
package com.velvatra.superexplorer2;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.wizard.ui.WebLoginFragment;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptorTable;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;
import com.velvatra.superexplorer2.filesystem.storage.StoragesTable;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.plugins.cloud.drive.DriveFileSystemTest;
import com.velvatra.superexplorer2.plugins.cloud.FakeCloud;
import com.velvatra.superexplorer2.plugins.cloud.box.BoxFileSystemTest;
import com.velvatra.superexplorer2.plugins.cloud.copy.CopyFileSystemTest;
import com.velvatra.superexplorer2.plugins.cloud.dropbox.DropboxFileSystemTest;
import com.velvatra.superexplorer2.plugins.cloud.dropbox.DropboxPlugin;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.MediafireFileSystemTest;
import com.velvatra.superexplorer2.plugins.cloud.sugarsync.SugarsyncFileSystemTest;
import com.velvatra.superexplorer2.plugins.cloud.onedrive.OneDriveFileSystemTest;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The wizard part: from the drawer's storage manager a cloud account is added; the
 * sign-in service is not rebuilt (the test plays the sign-in page's redirect or the device's account
 * chooser), the wizard checks the account against its loopback server and stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudWizardTest {

	/**
	 * All seven kinds are added in one run through the same storage manager activity, and the loop
	 * at the end browses every one of them, so each add must succeed first.
	 */
	@Test
	public void wizardAddsEachCloudAccount() throws Exception {
		// Handles are kept only where a sign-in callback needs a server's token or address; the
		// others are started here and fetched again by server() for the browsing loop.
		DropboxFileSystemTest.FakeDropbox dropbox = DropboxFileSystemTest.server();
		DriveFileSystemTest.FakeDrive drive = DriveFileSystemTest.server();
		OneDriveFileSystemTest.FakeLive live = OneDriveFileSystemTest.server();
		BoxFileSystemTest.server();
		MediafireFileSystemTest.server();
		SugarsyncFileSystemTest.server();
		CopyFileSystemTest.server();
		Activity manager = openStorageManager();

		// Dropbox: the sign-in page redirects with the token and the state it was given
		FileSystemDescriptor stored = add(manager, "Dropbox", ".dropbox", wizard -> {
			WebLoginFragment login = (WebLoginFragment) fragment(wizard);
			// The state is read from the URL the login page last loaded so the simulated redirect
			// can hand back the same value.
			String state = Uri.parse(Shadows.shadowOf(login.mWebView).getLastLoadedUrl()).getQueryParameter("state");
			// Calling onPageStarted with the callback address stands for the browser reaching the
			// redirect; the token travels after the # as a fragment, not in the query string.
			login.getWebViewClient().onPageStarted(login.mWebView,
					"http://localhost/#access_token=" + dropbox.token + "&token_type=bearer&uid=1&state=" + state, null);
		});
		assertEquals("Tester", stored.getUsername());

		// Google Drive: the account is on the device and Drive access was granted to it
		DriveFileSystemTest.signIn(drive.token);
		// The accounts permission is granted before the wizard runs so the account lookup behind
		// the page's button is allowed.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		stored = add(manager, "Google Drive", ".drive", wizard -> {
			// The button starts an activity for result, which Robolectric only records; the
			// recorded intent is answered below with the chosen account name, as the chooser would
			// return it.
			page(wizard).findViewById(R.id.button).performClick();
			ShadowLooper.idleMainLooper();
			Intent chooser = Shadows.shadowOf(wizard).getNextStartedActivityForResult().intent;
			Shadows.shadowOf(wizard).receiveResult(chooser, Activity.RESULT_OK,
					new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, DriveFileSystemTest.ACCOUNT));
		});
		assertEquals("Drive Tester", stored.getUsername());

		// OneDrive: the sign-in page redirects to the desktop address with a code
		stored = add(manager, "OneDrive", ".onedrive", wizard -> {
			WebLoginFragment login = (WebLoginFragment) fragment(wizard);
			// Checks that the login page was pointed at the fake server's authorize address before
			// the redirect is played.
			assertTrue(Shadows.shadowOf(login.mWebView).getLastLoadedUrl().startsWith(live.baseUrl + "/oauth20_authorize.srf"));
			// For this kind the redirect is delivered through onPageFinished, and the code arrives
			// in the query string of the desktop address.
			login.getWebViewClient().onPageFinished(login.mWebView,
					live.baseUrl + "/oauth20_desktop.srf?code=" + OneDriveFileSystemTest.FakeLive.CODE + "&lc=1033");
		});
		assertEquals("Live Tester", stored.getUsername());

		// Box: the sign-in page redirects with a code
		stored = add(manager, "Box", ".box", wizard -> {
			WebLoginFragment login = (WebLoginFragment) fragment(wizard);
			login.getWebViewClient().onPageStarted(login.mWebView, "https://localhost/?code=" + BoxFileSystemTest.FakeBox.CODE, null);
		});
		assertEquals("Tester", stored.getUsername());

		// MediaFire and SugarSync: email and password
		stored = add(manager, "MediaFire", ".mediafire", wizard -> {
			// Credential kinds have no web page: filling both fields is the whole sign-in, and add
			// then waits until Next is enabled.
			type(page(wizard), R.id.username, MediafireFileSystemTest.EMAIL);
			type(page(wizard), R.id.password, MediafireFileSystemTest.PASSWORD);
		});
		assertEquals(MediafireFileSystemTest.EMAIL, stored.getUsername());
		stored = add(manager, "SugarSync", ".sugarsync", wizard -> {
			type(page(wizard), R.id.username, SugarsyncFileSystemTest.USER);
			type(page(wizard), R.id.password, SugarsyncFileSystemTest.PASSWORD);
		});
		assertEquals(SugarsyncFileSystemTest.USER, stored.getUsername());

		// Copy (OAuth 1): the sign-in page shows the request token's page, then one with the verifier
		stored = add(manager, "Copy", ".copy", wizard -> {
			WebLoginFragment login = (WebLoginFragment) fragment(wizard);
			// The page is loaded only after background work fetches the request token, so the URL
			// is polled until it is set.
			waitFor(wizard, () -> Shadows.shadowOf(login.mWebView).getLastLoadedUrl() != null);
			String page = Shadows.shadowOf(login.mWebView).getLastLoadedUrl();
			assertEquals(CopyFileSystemTest.FakeCopy.REQUEST, Uri.parse(page).getQueryParameter("oauth_token"));
			// Appending the verifier to the same page URL stands for the service's second page.
			login.getWebViewClient().onPageFinished(login.mWebView, page + "&oauth_verifier=" + CopyFileSystemTest.FakeCopy.VERIFIER);
		});
		assertEquals("Test", stored.getUsername());

		// each account shows in the drawer; tapping it browses the account's files in the panel
		manager.finish();
		ShadowLooper.idleMainLooper();
		// Index k pairs each server with the kind whose display name add set to "My " plus the
		// kind, so both arrays must stay in the same order.
		FakeCloud[] servers = {dropbox, drive, live, BoxFileSystemTest.server(), MediafireFileSystemTest.server(),
				SugarsyncFileSystemTest.server(), CopyFileSystemTest.server()};
		String[] kinds = {"Dropbox", "Google Drive", "OneDrive", "Box", "MediaFire", "SugarSync", "Copy"};
		for (int k = 0; k < kinds.length; k++) {
			// A new file on each server gives browse a name to wait for in the panel, which shows
			// the account's listing has loaded.
			FakeCloud.Node file = servers[k].add(servers[k].root, "in " + kinds[k] + ".txt", "x");
			// The finally block removes the file even when browse fails its wait.
			try {
				browse(sMain, "My " + kinds[k], file.name);
			} finally {
				servers[k].remove(file); // the servers are shared with the file system tests
			}
		}
	}

	/** The drawer's figure: after an upload to an account the drawer shows the account's new free space. */
	@Test
	public void drawerShowsTheSpaceLeftAfterAnUpload() throws Exception {
		// The account is written straight to the database instead of through the wizard, then the
		// main screen is launched with a new operation service.
		DropboxFileSystemTest.FakeDropbox dropbox = DropboxFileSystemTest.server();
		FileSystemDescriptor account = new FileSystemDescriptor()
				.setPluginIdentifier(new Identifier(PluginRegistry.getInstance().getLocalPlugin(DropboxPlugin.class), 4, 0))
				.setDisplayName("My Dropbox").setUsername("Tester").setPassword(dropbox.token);
		// Both inserts must return a positive value for the test to go on; the storages row
		// carries the account descriptor.
		assertTrue(((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).insert(account) > 0);
		assertTrue(((StoragesTable) SEDatabase.getInstance().getTable("storages")).insert(new RemoteStorage(null).setFileSystem(account)) > 0);
		Preferences.put("license_accepted_v2", true, false);
		ReflectionHelpers.setStaticField(OperationExecutor.class, "sInstance", null); // a fresh service, as in a new process
		FirstRunTest.bindEachService();
		SolidExplorer main = (SolidExplorer) StartCommand.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		File upload = new File(android.os.Environment.getExternalStorageDirectory(), "upload.bin");
		// 300000 bytes raise server.used(), which free() subtracts, so the expected drawer text
		// after the upload differs from the one before.
		java.nio.file.Files.write(upload.toPath(), new byte[300_000]);
		// The marker file is what browse waits for in the panel.
		FakeCloud.Node marker = dropbox.add(dropbox.root, "before upload.txt", "x");
		try {
			browse(main, "My Dropbox", marker.name); // signing in stores the account's figure
			ListView drawer = main.findViewById(R.id.panel_drawer);
			// free(dropbox) is recomputed on every poll from the server's current usage, so this
			// waits for the figure before the upload.
			waitFor(main, () -> texts(drawer.getAdapter().getView(position(drawer, "My Dropbox"), null, drawer)).contains(free(dropbox)));
			// Copies the local file into the folder the panel is showing, which is inside the
			// account.
			OperationHelper.paste(java.util.Arrays.asList(new LocalFile(upload)), new LocalFileSystem(), main.panel().getExplorer().getFileSystem(),
					main.panel().getExplorer().getCurrentDirectory().directory, true);
			// Both parts are needed: the file reaching the server, and the drawer figure catching
			// up with the new usage.
			waitFor(main, () -> dropbox.find("/upload.bin") != null
					&& texts(drawer.getAdapter().getView(position(drawer, "My Dropbox"), null, drawer)).contains(free(dropbox)));
		} finally {
			dropbox.remove(marker); // the server is shared with the file system tests
			// The upload may not have arrived if a wait failed, so it is looked up before removal.
			if (dropbox.find("/upload.bin") != null) dropbox.remove(dropbox.find("/upload.bin"));
		}
	}

	/** The drawer's text for the fake account's free space (it counts 7 shared bytes as used). */
	private static String free(FakeCloud server) {
		// Example: with quota 1000 and used() 300 the first argument is formatSize(693) and the
		// second formatSize(1000).
		return RuntimeEnvironment.getApplication().getString(R.string.x_bytes_free_from_y_total,
				Utils.formatSize(server.quota - server.used() - 7), Utils.formatSize(server.quota));
	}

	/** Taps the storage in the panel's drawer and waits for the file to show in the panel. */
	private static void browse(Activity main, String storage, String file) throws Exception {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		// Idling lets the drawer build its rows before they are read.
		ShadowLooper.idleMainLooper();
		ListView drawer = main.findViewById(R.id.panel_drawer);
		if (position(drawer, storage) < 0) {
			// the drawer shows two storages and folds the rest under a count; the count unfolds them
			int more = -1;
			for (int i = 0; i < drawer.getAdapter().getCount() && more < 0; i++)
				if (texts(drawer.getAdapter().getView(i, null, drawer)).toString().matches("\\[\\d+\\]")) more = i;
			// If no count row is found nothing is clicked, and the wait below decides.
			if (more >= 0) drawer.performItemClick(null, more, drawer.getAdapter().getItemId(more));
			ShadowLooper.idleMainLooper();
		}
		// Rows may appear after background loading, so the position is polled rather than read
		// once.
		waitFor(main, () -> position(drawer, storage) >= 0);
		int position = position(drawer, storage);
		drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
		// Success is the file name among the texts shown anywhere in the window.
		waitFor(main, () -> StartCommand.shownTexts(main.getWindow().getDecorView()).contains(file));
	}

	/**
	 * Returns the first row whose texts include the storage string exactly, since contains
	 * compares whole list elements, or -1 when none does; each row view is built fresh by getView
	 * with no recycled view.
	 */
	private static int position(ListView drawer, String storage) {
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (texts(drawer.getAdapter().getView(i, null, drawer)).contains(storage)) return i;
		return -1;
	}

	/**
	 * Collects texts depth first, a parent's text before its children's; a view that is neither
	 * TextView nor ViewGroup adds nothing.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new java.util.ArrayList<>();
		if (view instanceof TextView) texts.add(String.valueOf(((TextView) view).getText()));
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/**
	 * Plays the service's part while the wizard shows its sign-in page; it may throw so callbacks
	 * can use waitFor and assertions.
	 */
	private interface SignIn {
		void on(NetworkConnectionWizard wizard) throws Exception;
	}

	/** Runs the wizard for one account: kind, display name, sign-in, review, verify, finish. */
	private static FileSystemDescriptor add(Activity manager, String kind, String pluginPackageEnd, SignIn signIn) throws Exception {
		manager.findViewById(R.id.fab_add).performClick();
		// The add button's click only records the started activity; start builds it and runs it
		// through its lifecycle.
		NetworkConnectionWizard wizard = (NetworkConnectionWizard) start(manager);
		choose(wizard, kind);
		next(wizard);
		type(page(wizard), R.id.input, "My " + kind);
		next(wizard);
		signIn.on(wizard);
		// Next stays disabled until sign-in completes, which can finish in the background.
		waitFor(wizard, () -> wizard.findViewById(R.id.next_button).isEnabled());
		next(wizard);
		next(wizard);                           // review
		page(wizard).findViewById(R.id.button).performClick(); // verify: opens the account
		// The verify button opens the account against the fake server, and the wizard's verify
		// fragment reports when that has succeeded.
		waitFor(wizard, () -> wizard.verifyFragment.isVerified());
		next(wizard);                           // finish
		// Any dialog left showing after finish is dismissed before the database is read.
		declineMasterPassword();
		// Looks up the account by the end of its plugin package, so each kind needs a distinct
		// suffix.
		FileSystemDescriptor stored = stored(pluginPackageEnd);
		assertEquals("My " + kind, stored.getDisplayName());
		return stored;
	}

	private static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
		// Idling lets listeners on the field react to the new text before the next step.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Set by openStorageManager and read by the first test's browsing; it is null until
	 * openStorageManager runs.
	 */
	private static Activity sMain;

	private static Activity openStorageManager() throws Exception {
		// With the terms marked accepted, launch lands on the main activity rather than the
		// welcome pages.
		Preferences.put("license_accepted_v2", true, false);
		FirstRunTest.bindEachService();
		Activity main = sMain = StartCommand.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		// The overflow opens a popup; calling its listener with the storage manager item stands
		// for tapping that item.
		main.findViewById(R.id.action_overflow).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_storage_manager));
		return start(main);
	}

	private static void declineMasterPassword() {
		// Acts only when a dialog is showing, and presses its button2.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Keeps the last descriptor whose plugin package ends with the suffix, so with several matches
	 * the one listed last wins; the test fails when none matches.
	 */
	private static FileSystemDescriptor stored(String pluginPackageEnd) {
		FileSystemDescriptor stored = null;
		for (FileSystemDescriptor d : ((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).select())
			if (d.getPluginIdentifier().getPluginPackage().endsWith(pluginPackageEnd)) stored = d;
		assertNotNull("account stored", stored);
		return stored;
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Activity activity, Condition condition) throws InterruptedException {
		// Polls up to 600 times with a 50 ms sleep and a looper idle between checks, about 30
		// seconds in all; the final assert checks once more, so a success on the last round still
		// passes.
		for (int i = 0; i < 600 && !condition.holds(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.holds());
	}

	/** The activity the given one started, run through its lifecycle. */
	public static Activity start(Activity from) throws Exception {
		// Idling first lets a start that was posted to the looper be recorded;
		// getNextStartedActivity takes the intent off the queue, so each started activity is
		// returned once.
		ShadowLooper.idleMainLooper();
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		// setup() runs the activity through create, start and resume so its views exist.
		Activity activity = Robolectric.buildActivity(type, next).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Fragment fragment(NetworkConnectionWizard wizard) {
		// instantiateItem at the pager's current index returns that page's fragment, and
		// finishUpdate commits the adapter's pending transaction so the fragment has a view.
		Fragment f = (Fragment) wizard.pagerAdapter.instantiateItem(wizard.viewPager, wizard.viewPager.getCurrentItem());
		wizard.pagerAdapter.finishUpdate(wizard.viewPager);
		return f;
	}

	private static View page(NetworkConnectionWizard wizard) {
		return fragment(wizard).getView();
	}

	private static void next(NetworkConnectionWizard wizard) {
		View next = wizard.findViewById(R.id.next_button);
		// The failure message names the page index so a stuck page can be found.
		assertTrue("Next enabled on page " + wizard.viewPager.getCurrentItem(), next.isEnabled() && next.getVisibility() == View.VISIBLE);
		next.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void choose(NetworkConnectionWizard wizard, String label) {
		ListView list = page(wizard).findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared by String.valueOf, and the first equal one is clicked.
			if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no choice " + label);
	}
}
