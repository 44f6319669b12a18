/*
 * Drives the network connection wizard and the storage manager through the running app, against
 * FTP and SMB servers that LoopbackServers runs on loopback for each test. Each test launches the
 * main activity with every manifest service bound, then opens the manager from the drawer's
 * overflow menu. start builds each next activity from the intent the previous one started. page
 * reaches the current wizard page through its pager adapter, and next checks that the Next button
 * is enabled and visible before it taps it. After saving, the tests read the file_systems and
 * storages tables directly, and they poll the shown texts because lists load off the main thread.
 */
package com.velvatra.superexplorer2;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.common.security.PrefsPasswordEncryptor;
import com.velvatra.superexplorer2.common.security.SESecurityException;
import com.velvatra.superexplorer2.common.security.SolidSecurityManager;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptorTable;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.StoragePlugin;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorageManager;
import com.velvatra.superexplorer2.filesystem.storage.StoragesTable;
import com.velvatra.superexplorer2.plugins.network.ftp.FTPPlugin;
import com.velvatra.superexplorer2.plugins.network.LoopbackServers;
import com.velvatra.superexplorer2.plugins.network.smb.SubnetScanner;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * From the drawer's storage manager, the wizard adds an FTP storage on a loopback server;
 * its password is kept encrypted under a master password made on saving, and the storage shows
 * in the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionWizardTest {
	/**
	 * Master password made while saving in the FTP test and later set on a new encryptor to
	 * decrypt the stored password.
	 */
	private static final String MASTER = "master-pw-7";
	private LoopbackServers servers;

	@Before
	public void setUp() throws Exception {
		// A new server set for each test, closed in tearDown, so servers and their ports are not
		// shared between tests.
		servers = new LoopbackServers();
	}

	@After
	public void tearDown() throws Exception {
		servers.close();
	}

	@Test
	public void wizardAddsFtpStorageWithEncryptedPassword() throws Exception {
		// The returned port is typed into the wizard and later compared with the stored
		// descriptor's port.
		int port = servers.startFtp(servers.served("ftp"), false);

		Activity main = startMain();
		RemoteStorageManager manager = openStorageManager(main);
		manager.findViewById(R.id.fab_add).performClick();
		// The add button starts the wizard, and start builds it from that intent.
		NetworkConnectionWizard wizard = (NetworkConnectionWizard) start(manager);

		choose(wizard, "FTP");                  // connection kind
		next(wizard);
		next(wizard);                           // FTP type page: plain FTP
		// The host page keeps Next disabled until a host is typed.
		assertFalse("an empty host is refused", wizard.findViewById(R.id.next_button).isEnabled());
		type(page(wizard), R.id.host_name, "127.0.0.1");
		type(page(wizard), R.id.port, String.valueOf(port));
		type(page(wizard), R.id.name, "Loopback FTP");
		next(wizard);
		next(wizard);                           // authentication: username and password
		type(page(wizard), R.id.username, LoopbackServers.USER);
		type(page(wizard), R.id.password, LoopbackServers.PASSWORD);
		next(wizard);
		next(wizard);                           // advanced settings: no
		next(wizard);                           // review
		verifyAndFinish(wizard);

		// saving asks whether to protect passwords with a master password, then makes it
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		Dialog creator = ShadowDialog.getLatestDialog();
		type(creator.getWindow().getDecorView(), R.id.new_password, MASTER);
		type(creator.getWindow().getDecorView(), R.id.new_password_retype, MASTER);
		click(creator, R.id.button1);
		assertTrue("wizard closed after saving", wizard.isFinishing());

		// The saved storage is found by display name; if none matches, stored stays null and the
		// next assertion throws a NullPointerException.
		List<FileSystemDescriptor> saved = ((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).select();
		FileSystemDescriptor stored = null;
		for (FileSystemDescriptor d : saved)
			if ("Loopback FTP".equals(d.getDisplayName()))
				stored = d;
		assertEquals("127.0.0.1", stored.getServer());
		assertEquals(port, stored.getPort());
		assertNotEquals("stored encrypted", LoopbackServers.PASSWORD, stored.getPassword());
		PrefsPasswordEncryptor encryptor = new PrefsPasswordEncryptor();
		try {
			// setKey must reject a key that is not the master password with SESecurityException;
			// reaching fail means it accepted it.
			encryptor.setKey("wrong");
			fail("a wrong master password was taken");
		} catch (SESecurityException expected) {
		}
		assertFalse(SolidSecurityManager.getInstance().isKeyValid("wrong"));
		encryptor.setKey(MASTER);
		// Only the master password makes the encryptor return the plain password from the stored
		// value.
		assertEquals(LoopbackServers.PASSWORD, encryptor.decrypt(stored.getPassword()));

		List<String> texts = waitForText(manager, "Loopback FTP");
		// The text for an empty list must be gone, proving the new row replaced the empty state.
		assertTrue(texts.toString(), texts.contains("Loopback FTP") && !texts.contains(manager.getString(R.string.empty)));

		// the drawer lists the storage too; tapping it browses the server in the panel
		manager.finish();
		// Finishing the manager returns to the main activity, whose drawer list loads the storage
		// asynchronously too.
		waitForText(main, "Loopback FTP");
		ListView drawer = main.findViewById(R.id.panel_drawer);
		View item = null;
		for (int i = 0; i < drawer.getChildCount() && item == null; i++)
			if (StartCommand.shownTexts(drawer.getChildAt(i)).contains("Loopback FTP"))
				item = drawer.getChildAt(i);
		assertTrue("storage in the drawer: " + StartCommand.shownTexts(drawer), item != null);
		// The position comes from the view and not the loop index, since a ListView child index
		// and its adapter position can differ.
		int position = drawer.getPositionForView(item);
		drawer.performItemClick(item, position, drawer.getItemIdAtPosition(position));
		texts = waitForText(main, "a.txt");
		assertTrue(texts.toString(), texts.contains("a.txt") && texts.contains("sub"));

		// back on the local storage, the storage tapped in the manager opens in the panel as well
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		// Back leaves the remote folder; the listing of the server must then be gone from the
		// panel.
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertFalse(StartCommand.shownTexts(main.getWindow().getDecorView()).contains("a.txt"));
		manager = openStorageManager(main);
		waitForText(manager, "Loopback FTP");
		// Gives the manager a calling activity, as when the main activity starts it for a result,
		// so tapping a row ends the manager with a result.
		Shadows.shadowOf(manager).setCallingActivity(main.getComponentName());
		ListView rows = manager.findViewById(R.id.main);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (StartCommand.shownTexts(rows.getChildAt(i)).contains("Loopback FTP"))
				rows.performItemClick(rows.getChildAt(i), rows.getPositionForView(rows.getChildAt(i)), 0);
		assertTrue("manager returned the storage", manager.isFinishing());
		// Hands the manager's result code and data to the main activity, which then opens the
		// chosen storage just as from the drawer.
		Shadows.shadowOf(main).receiveResult(manager.getIntent(), Shadows.shadowOf(manager).getResultCode(), Shadows.shadowOf(manager).getResultIntent());
		texts = waitForText(main, "a.txt");
		assertTrue(texts.toString(), texts.contains("a.txt") && texts.contains("sub"));
	}

	/** The storage manager edits a storage's name through the wizard and removes the storage. */
	@Test
	public void managerEditsAndRemovesStorage() throws Exception {
		FileSystemDescriptorTable descriptors = (FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems");
		StoragesTable storages = (StoragesTable) SEDatabase.getInstance().getTable("storages");
		// The descriptor and its storage row are written straight to the tables, so editing starts
		// from a known saved state.
		FileSystemDescriptor d = new FileSystemDescriptor()
				.setPluginIdentifier(LoopbackServers.identifier(FTPPlugin.class, 2, 0))
				.setDisplayName("Old name").setServer("127.0.0.1").setPort(2121).setUsername("u");
		// insert returns the new row id, which is positive on success.
		assertTrue(descriptors.insert(d) > 0);
		assertTrue(storages.insert(new RemoteStorage((StoragePlugin) PluginRegistry.getInstance()
				.getPluginInterface(d.getPluginIdentifier())).setFileSystem(d)) > 0);

		Activity main = startMain();
		RemoteStorageManager manager = openStorageManager(main);
		waitForText(manager, "Old name");
		menuOfRow(manager, "Old name", R.id.action_edit);
		NetworkConnectionWizard wizard = (NetworkConnectionWizard) start(manager);
		// In edit mode the wizard opens on the review page, where Next reads Save; that page index
		// is kept so the test can return to it.
		assertEquals(wizard.getString(R.string.save), ((TextView) wizard.findViewById(R.id.next_button)).getText().toString());
		int review = wizard.viewPager.getCurrentItem();
		// Steps back one page at a time until the host page shows.
		while (page(wizard).findViewById(R.id.host_name) == null) { // back to the host page
			wizard.findViewById(R.id.prev_button).performClick();
			ShadowLooper.idleMainLooper();
		}
		type(page(wizard), R.id.name, "New name");
		// Moves forward to the remembered review page; the next tap there saves with no verify
		// step.
		while (wizard.viewPager.getCurrentItem() < review)
			next(wizard);
		next(wizard);                           // save
		assertTrue(wizard.isFinishing());
		assertEquals("New name", FileSystemDescriptor.getById(d.getId()).getDisplayName());

		waitForText(manager, "New name");
		menuOfRow(manager, "New name", R.id.action_delete);
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		// Deleting removes both the descriptor and the storage row that points at it.
		assertEquals(null, FileSystemDescriptor.getById(d.getId()));
		assertEquals(null, RemoteStorage.getByDescriptorId(d.getId()));
	}

	/** Turning on "save password" for a storage that kept its password unsaved stores it encrypted. */
	@Test
	public void editTurnsOnSavingThePasswordEncrypted() throws Exception {
		// Stored with password mode 1 and a password, so the test can check how mode and password
		// change once saving is turned on.
		FileSystemDescriptor d = new FileSystemDescriptor()
				.setPluginIdentifier(LoopbackServers.identifier(FTPPlugin.class, 2, 0))
				.setDisplayName("Kept").setServer("127.0.0.1").setPort(2121).setUsername("u")
				.setPassword("secret").setPasswordMode(1);
		assertTrue(((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).insert(d) > 0);
		assertTrue(((StoragesTable) SEDatabase.getInstance().getTable("storages")).insert(new RemoteStorage((StoragePlugin) PluginRegistry
				.getInstance().getPluginInterface(d.getPluginIdentifier())).setFileSystem(d)) > 0);

		// the master password was declined before: passwords are encrypted with the app's own key, no dialog
		Preferences.put("security_prompted", true, false);
		RemoteStorageManager manager = openStorageManager(startMain());
		waitForText(manager, "Kept");
		menuOfRow(manager, "Kept", R.id.action_edit);
		NetworkConnectionWizard wizard = (NetworkConnectionWizard) start(manager);
		int review = wizard.viewPager.getCurrentItem();
		// Steps back until the page with the save-password checkbox shows; the click then toggles
		// it.
		while (page(wizard).findViewById(R.id.checkbox_password) == null) { // back to the login page
			wizard.findViewById(R.id.prev_button).performClick();
			ShadowLooper.idleMainLooper();
		}
		page(wizard).findViewById(R.id.checkbox_password).performClick();
		while (wizard.viewPager.getCurrentItem() < review)
			next(wizard);
		next(wizard);                           // save
		assertTrue(wizard.isFinishing());

		FileSystemDescriptor stored = FileSystemDescriptor.getById(d.getId());
		// After saving, the mode reads 2 and the password is no longer the plain text.
		assertEquals(2, stored.getPasswordMode());
		assertNotEquals("stored encrypted", "secret", stored.getPassword());
	}

	/** Taps the overflow button of the manager's row showing label, then the menu item. */
	private static void menuOfRow(RemoteStorageManager manager, String label, int item) {
		ListView list = manager.findViewById(R.id.main);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (StartCommand.shownTexts(row).contains(label)) {
				row.findViewById(R.id.action_overflow).performClick();
				PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
				Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no row " + label + " in " + StartCommand.shownTexts(list));
	}

	/** The program as the launcher starts it, with the terms accepted. */
	private static Activity startMain() throws Exception {
		Preferences.put("license_accepted_v2", true, false);
		bindEachService();
		return StartCommand.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Drawer, its overflow menu, "storage manager". */
	private static RemoteStorageManager openStorageManager(Activity main) throws Exception {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.panel_drawer).findViewById(R.id.action_overflow).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_storage_manager));
		return (RemoteStorageManager) start(main);
	}

	/** The texts the activity shows once text is among them (lists load off the main thread), or after 15 s. */
	private static List<String> waitForText(Activity activity, String text) throws InterruptedException {
		List<String> texts = null;
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			texts = StartCommand.shownTexts(activity.getWindow().getDecorView());
			if (texts.contains(text))
				break;
			Thread.sleep(50);
		}
		return texts;
	}

	/** The verify page connects to the server; Finish then saves. */
	private static void verifyAndFinish(NetworkConnectionWizard wizard) throws Exception {
		page(wizard).findViewById(R.id.button).performClick();
		for (int i = 0; i < 400 && !wizard.verifyFragment.isVerified(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("connection verified", wizard.verifyFragment.isVerified());
		next(wizard);
	}

	/**
	 * SMB through the wizard: the LAN host page lists the computers the scan of the range
	 * setting finds; picking the loopback Samba host and guest access saves an SMB storage.
	 */
	@Test
	public void wizardFindsSmbServerByScanAndSavesGuestStorage() throws Exception {
		// The scan range is set to the single loopback address, so the scan can find only this
		// host.
		servers.startSmbd(servers.served("pub"), servers.folder("priv"));
		Preferences.put(SubnetScanner.RANGE_KEY, "127.0.0.1");
		Activity main = startMain();
		RemoteStorageManager manager = openStorageManager(main);
		manager.findViewById(R.id.fab_add).performClick();
		NetworkConnectionWizard wizard = (NetworkConnectionWizard) start(manager);

		choose(wizard, "LAN / SMB");
		next(wizard);
		ListView computers = null;
		// The scan runs in the background, so the host list is polled up to 200 times at 50 ms
		// until it has an entry.
		for (int i = 0; i < 200; i++) {
			computers = page(wizard).findViewById(android.R.id.list);
			if (computers.getAdapter().getCount() > 0)
				break;
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, computers.getAdapter().getCount());
		// A null view is enough, since the list's click listener gets the position.
		computers.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		next(wizard);
		choose(wizard, RuntimeEnvironment.getApplication().getString(R.string.guest));
		next(wizard);                           // authentication: guest
		next(wizard);                           // review
		verifyAndFinish(wizard);
		assertTrue("wizard closed after saving", wizard.isFinishing());

		FileSystemDescriptor stored = null;
		// The SMB storage is picked out by its plugin package suffix; if none exists, stored stays
		// null and the next line throws.
		for (FileSystemDescriptor d : ((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).select())
			if (d.getPluginIdentifier().getPluginPackage().endsWith(".smb"))
				stored = d;
		// The chosen host is stored as its address, converted by Utils.ipToInt, in the connection
		// mode field.
		assertEquals(Utils.ipToInt("127.0.0.1"), stored.getConnectionMode());
		List<String> texts = waitForText(manager, stored.getDisplayName());
		assertTrue(stored.getDisplayName() + " in " + texts, texts.contains(stored.getDisplayName()));
	}

	/** Each service of the manifest answers the binds of its own intent, as the system does. */
	@SuppressWarnings("unchecked")
	private static void bindEachService() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		for (android.content.pm.ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_SERVICES).services) {
			android.content.ComponentName name = new android.content.ComponentName(app, service.name);
			Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(service.name);
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
					Robolectric.buildService(type).create().get().onBind(new Intent().setComponent(name)));
		}
	}

	/**
	 * Idles first so a queued startActivity has run. It then takes the next intent started from
	 * the given activity (a missing intent throws NullPointerException) and builds that activity
	 * through create, start and resume.
	 */
	private static Activity start(Activity from) throws Exception {
		ShadowLooper.idleMainLooper();
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, next).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The view of the wizard page that shows. */
	private static View page(NetworkConnectionWizard wizard) {
		// instantiateItem returns the fragment for the current page, and finishUpdate commits any
		// fragment transaction it began, so getView is set.
		Fragment f = (Fragment) wizard.pagerAdapter.instantiateItem(wizard.viewPager, wizard.viewPager.getCurrentItem());
		wizard.pagerAdapter.finishUpdate(wizard.viewPager);
		return f.getView();
	}

	private static void next(NetworkConnectionWizard wizard) {
		View next = wizard.findViewById(R.id.next_button);
		// The page index in the message shows which page blocked the wizard.
		assertTrue("Next enabled on page " + wizard.viewPager.getCurrentItem(), next.isEnabled() && next.getVisibility() == View.VISIBLE);
		next.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void choose(NetworkConnectionWizard wizard, String label) {
		// Matches a list item by the String.valueOf of the adapter item, and fails if no item
		// matches.
		ListView list = page(wizard).findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no choice " + label);
	}

	private static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
		ShadowLooper.idleMainLooper();
	}

	private static void click(Dialog dialog, int id) {
		// Idles so the click's queued work, such as a dialog closing or saving, has run before the
		// caller asserts.
		dialog.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}
}
