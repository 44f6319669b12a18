package com.velvatra.superexplorer2.common.plugin.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvatra.superexplorer2.FirstRunTest;
import com.velvatra.superexplorer2.CloudWizardTest;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;

/**
 * External plugins over IPC: a cloud plugin installed as another package (made by aapt, its
 * interface, wizard pages and icons in its own resources) is found by the registry, offered by the
 * add-storage wizard under the label from its resources, and its login page binds the plugin's
 * service and signs in through the binder proxy and stub as another process would (a refusal shows
 * the plugin's message); uninstalling the app drops it. The plugin's file system is not reached:
 * IFileSystem has no calls yet and CloudPluginIPC creates no file system over it.
 */
@RunWith(RobolectricTestRunner.class)
public class IPCPluginTest {
	private static final String PKG = "com.example.cloudplugin";

	/** The plugin app as its build makes it: manifest with the service and its "interface" meta-data, arrays. */
	private static File makeApk(File folder) throws Exception {
		File manifest = new File(folder, "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + PKG + "\" android:versionCode=\"3\"><application android:label=\"Example Cloud Plugin\">"
				+ "<service android:name=\".CloudService\" android:exported=\"true\">"
				+ "<meta-data android:name=\"interface\" android:resource=\"@array/cloud\"/></service>"
				+ "</application></manifest>").getBytes());
		File values = new File(folder, "res/values");
		values.mkdirs();
		Files.write(new File(values, "arrays.xml").toPath(), ("<resources>"
				+ "<array name=\"cloud\"><item>4</item><item>Example Cloud</item><item>Folders of the example cloud</item>"
				+ "<item>@array/icons</item><item>@array/pages</item></array>"
				+ "<array name=\"icons\"><item>#ff336699</item><item>#ff996633</item></array>"
				+ "<array name=\"pages\"><item>@array/name_page</item><item>@array/login_page</item></array>"
				+ "<array name=\"name_page\"><item>2</item></array>"
				+ "<array name=\"login_page\"><item>7</item><item>Sign in to Example Cloud</item></array>"
				+ "</resources>").getBytes());
		File apk = new File(folder, "plugin.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S", new File(folder, "res").getPath(),
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		return apk;
	}

	@Test
	public void installedPluginAppIsListedAndSignsInThroughItsService() throws Exception {
		File work = Files.createTempDirectory("ipcplugin").toFile();
		ExampleCloudService.sFolder = new File(work, "cloud-owner"); // made after the first sign-in

		// the system installs the plugin app: its package, its code path, its service
		File apk = makeApk(work);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		Shadows.shadowOf(pm).installPackage(info);
		ComponentName service = new ComponentName(PKG, PKG + ".CloudService");
		IBinder stub = Robolectric.buildService(ExampleCloudService.class).create().get().onBind(new Intent().setComponent(service));
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setComponent(service), service, ExampleCloudService.remote(stub));

		Preferences.put("license_accepted_v2", true, false);
		FirstRunTest.bindEachService();
		Activity main = StartCommandAccess.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

		Plugin plugin = null;
		for (Plugin p : PluginRegistry.getInstance().getPlugins(Plugin.CLOUD)) if (PKG.equals(p.getPackage())) plugin = p;
		assertNotNull("plugin app registered", plugin);
		assertEquals("Example Cloud Plugin", plugin.getName());
		CloudPluginIPC cloud = (CloudPluginIPC) plugin.getInterface(Plugin.CLOUD, 0);
		assertEquals("Example Cloud", cloud.getLabel());
		assertEquals("Folders of the example cloud", cloud.getDescription(null));
		assertEquals(0xff996633, ((ColorDrawable) cloud.getIcon(null, MenuInterface.Variant.DARK)).getColor());

		// drawer menu -> storage manager -> add: the wizard offers the plugin's cloud
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.action_overflow).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_storage_manager));
		Activity manager = CloudWizardTest.start(main);
		manager.findViewById(R.id.fab_add).performClick();
		Activity wizard = CloudWizardTest.start(manager);
		ListView kinds = page(wizard).getView().findViewById(android.R.id.list);
		int position = -1;
		for (int i = 0; i < kinds.getAdapter().getCount(); i++)
			if ("Example Cloud".equals(String.valueOf(kinds.getAdapter().getItem(i)))) position = i;
		assertTrue("wizard lists the plugin", position >= 0);
		kinds.performItemClick(null, position, kinds.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
		next(wizard);

		// the plugin's pages: display name (defaults to its label), then its own sign-in
		assertEquals("Example Cloud", String.valueOf(((TextView) page(wizard).getView().findViewById(R.id.input)).getText()));
		next(wizard);
		Fragment login = page(wizard);
		assertTrue(login.getClass().getName(), login instanceof WizardFragmentIPC);
		// a refused sign-in shows the plugin's message and keeps the page; retry signs in
		login.getView().findViewById(R.id.button).performClick();
		CloudWizardTest.waitFor(null, () -> withText(login.getView(), "no account") != null);
		assertFalse(wizard.findViewById(R.id.next_button).isEnabled());
		ExampleCloudService.sFolder.mkdirs();
		withText(login.getView(), wizard.getString(R.string.retry)).performClick();
		login.getView().findViewById(R.id.button).performClick();
		CloudWizardTest.waitFor(null, () -> withText(login.getView(), "You are logged into Example Cloud") != null);
		CloudWizardTest.waitFor(null, () -> wizard.findViewById(R.id.next_button).isEnabled());
		next(wizard);
		// review shows the account the plugin answered with
		ListView review = page(wizard).getView().findViewById(android.R.id.list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < review.getAdapter().getCount(); i++)
			texts(review.getAdapter().getView(i, null, review), rows.append(';'));
		assertTrue(rows.toString(), rows.toString().contains("cloud-owner"));

		// the plugin app is uninstalled: the registry drops it
		Shadows.shadowOf(pm).removePackage(PKG);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
		CloudWizardTest.waitFor(null, () -> PluginRegistry.getInstance().getPluginById(cloud.getIdentifier()) == null);
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The wizard page now showing. */
	private static Fragment page(Activity wizard) {
		ViewPager pager = wizard.findViewById(R.id.pager);
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		pager.getAdapter().finishUpdate(pager);
		return f;
	}

	private static void next(Activity wizard) {
		View next = wizard.findViewById(R.id.next_button);
		assertTrue("Next enabled", next.isEnabled() && next.getVisibility() == View.VISIBLE);
		next.performClick();
		ShadowLooper.idleMainLooper();
	}
}
