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
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorageManager;
import com.velvatra.superexplorer2.plugins.network.LoopbackServers;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 14: from the drawer's storage manager, the wizard adds an FTP storage on a loopback server;
 * its password is kept encrypted under a master password made on saving, and the storage shows
 * in the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionWizardTest {
	private static final String MASTER = "master-pw-7";
	private LoopbackServers servers;

	@Before
	public void setUp() throws Exception {
		servers = new LoopbackServers();
	}

	@After
	public void tearDown() throws Exception {
		servers.close();
	}

	@Test
	public void wizardAddsFtpStorageWithEncryptedPassword() throws Exception {
		int port = servers.startFtp(servers.served("ftp"), false);

		Preferences.put("license_accepted_v2", true, false);
		Activity main = StartCommand.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.action_overflow).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_storage_manager));
		RemoteStorageManager manager = (RemoteStorageManager) start(main);

		manager.findViewById(R.id.fab_add).performClick();
		NetworkConnectionWizard wizard = (NetworkConnectionWizard) start(manager);

		choose(wizard, "FTP");                  // connection kind
		next(wizard);
		next(wizard);                           // FTP type page: plain FTP
		assertFalse("an empty host is refused", wizard.findViewById(R.id.next_button).isEnabled());
		type(page(wizard), R.id.host_name, "127.0.0.1");
		type(page(wizard), R.id.port, String.valueOf(port));
		next(wizard);
		next(wizard);                           // authentication: username and password
		type(page(wizard), R.id.username, LoopbackServers.USER);
		type(page(wizard), R.id.password, LoopbackServers.PASSWORD);
		next(wizard);
		next(wizard);                           // advanced settings: no
		next(wizard);                           // review
		page(wizard).findViewById(R.id.button).performClick(); // verify: connects to the server
		for (int i = 0; i < 300 && !wizard.verifyFragment.isVerified(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("connection verified", wizard.verifyFragment.isVerified());
		next(wizard);                           // finish

		// saving asks whether to protect passwords with a master password, then makes it
		click(ShadowDialog.getLatestDialog(), R.id.button1);
		Dialog creator = ShadowDialog.getLatestDialog();
		type(creator.getWindow().getDecorView(), R.id.new_password, MASTER);
		type(creator.getWindow().getDecorView(), R.id.new_password_retype, MASTER);
		click(creator, R.id.button1);
		assertTrue("wizard closed after saving", wizard.isFinishing());

		List<FileSystemDescriptor> saved = ((FileSystemDescriptorTable) SEDatabase.getInstance().getTable("file_systems")).select();
		assertEquals(1, saved.size());
		FileSystemDescriptor stored = saved.get(0);
		assertEquals("127.0.0.1", stored.getServer());
		assertEquals(port, stored.getPort());
		assertNotEquals("stored encrypted", LoopbackServers.PASSWORD, stored.getPassword());
		PrefsPasswordEncryptor encryptor = new PrefsPasswordEncryptor();
		try {
			encryptor.setKey("wrong");
			fail("a wrong master password was taken");
		} catch (SESecurityException expected) {
		}
		assertFalse(SolidSecurityManager.getInstance().isKeyValid("wrong"));
		encryptor.setKey(MASTER);
		assertEquals(LoopbackServers.PASSWORD, encryptor.decrypt(stored.getPassword()));

		ShadowLooper.idleMainLooper();
		List<String> texts = StartCommand.shownTexts(manager.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("127.0.0.1"));
	}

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
		Fragment f = (Fragment) wizard.pagerAdapter.instantiateItem(wizard.viewPager, wizard.viewPager.getCurrentItem());
		wizard.pagerAdapter.finishUpdate(wizard.viewPager);
		return f.getView();
	}

	private static void next(NetworkConnectionWizard wizard) {
		View next = wizard.findViewById(R.id.next_button);
		assertTrue("Next enabled on page " + wizard.viewPager.getCurrentItem(), next.isEnabled() && next.getVisibility() == View.VISIBLE);
		next.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void choose(NetworkConnectionWizard wizard, String label) {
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
		dialog.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}
}
