/*
 * Checks that an installed app shows under Applications and can be backed up. A package is
 * registered with Robolectric's package manager, its sourceDir pointing at a small file in the
 * cache folder. The explorer opens on a backups folder, the drawer's Applications row leads to the
 * apps root and then to user apps, where the entry is named after the package with ".apk" but
 * displays its label. Pasting that entry into backups through OperationHelper must produce the
 * label plus ".apk", with the source file's bytes.
 */
package com.velvatra.superexplorer2.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.widget.ListView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Applications in the drawer lists an installed app under user apps; copying its entry backs its APK up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class AppsBrowserTest {

	@Test
	public void listsInstalledAppAndBacksItsApkUp() throws Exception {
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "demo-base.apk");
		// Not a real package; only the bytes are compared after the copy.
		Files.write(apk.toPath(), "PK-demo".getBytes());
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.demo";
		info.versionName = "1.2";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.nonLocalizedLabel = "Demo";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

		File backups = new File(Environment.getExternalStorageDirectory(), "backups");
		backups.mkdirs();
		Preferences.put("license_accepted_v2", true, false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(backups), "resource/folder"));
		Panel panel = ((SolidExplorer) activity).panel();
		// The drawer is opened only after the panel has reached the backups folder.
		PickersTest.waitFor("start", () -> backups.getPath().equals(PickersTest.path(panel)));

		// Applications from the drawer's collections
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		ShadowLooper.idleMainLooper();
		ListView drawer = activity.findViewById(R.id.panel_drawer);
		int row = -1;
		List<String> all = new ArrayList<>();
		// Every row's texts are gathered for the failure message; row ends as the last row whose
		// texts include the Applications label.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			List<String> t = new ArrayList<>();
			BlacklistTest.texts(drawer.getAdapter().getView(i, null, drawer), t);
			all.addAll(t);
			if (t.contains(activity.getString(R.string.applications))) row = i;
		}
		assertTrue(all.toString(), row >= 0);
		drawer.performItemClick(null, row, drawer.getItemIdAtPosition(row));
		String userApps = activity.getString(R.string.user_apps);
		// The apps root lists at "/", and sectionedAdapter must exist before
		// BlacklistTest.position can read it.
		PickersTest.waitFor("apps root", () -> "/".equals(PickersTest.path(panel)) && panel.sectionedAdapter != null
				&& BlacklistTest.position(panel, userApps) >= 0);
		PickersTest.click(panel, userApps);
		PickersTest.waitFor("user apps", () -> ("/" + userApps).equals(PickersTest.path(panel))
				&& BlacklistTest.position(panel, "com.example.demo.apk") >= 0);
		// BlacklistTest.position returns a list position including headers, so they are subtracted
		// to index the adapter.
		SEFile entry = (SEFile) panel.sectionedAdapter.getItem(BlacklistTest.position(panel, "com.example.demo.apk")
				- panel.listView.getHeaderViewsCount());
		assertEquals("Demo", entry.getDisplayName());

		// the backup: the entry copied into a local folder is the app's APK under its label
		OperationHelper.paste(Collections.singletonList(entry), panel.getExplorer().getFileSystem(), new LocalFileSystem(),
				new LocalFile(backups), true);
		File copy = new File(backups, "Demo.apk");
		// The copy runs in the background; waiting on equal lengths covers both a missing file
		// (length 0) and a partly written one.
		PickersTest.waitFor("backup", () -> copy.length() == apk.length());
		assertEquals("PK-demo", new String(Files.readAllBytes(copy.toPath())));
	}
}
