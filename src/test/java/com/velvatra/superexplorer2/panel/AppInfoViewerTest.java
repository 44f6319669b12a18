package com.velvatra.superexplorer2.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.plugins.apps.AppInfoViewer;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Tapping an APK opens it in AppInfoViewer (not in the archive browser). The host cannot verify
 * APK signatures (the v1 verifier's StrictJarFile has no zip natives here, README), so the package is
 * unsigned and the viewer reports it cannot be parsed, as a device does for an unsigned package.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class AppInfoViewerTest {

	/** A package made by aapt from a made manifest, as a build makes one. */
	static File makeApk(File folder) throws Exception {
		File manifest = new File(folder.getParentFile(), "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"com.example.made\" android:versionCode=\"7\" android:versionName=\"1.7\">"
				+ "<uses-permission android:name=\"android.permission.INTERNET\"/>"
				+ "<application android:label=\"Made App\"><activity android:name=\".Main\"/></application></manifest>").getBytes());
		File apk = new File(folder, "made.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		return apk;
	}

	@Test
	public void tappedApkOpensInTheAppViewer() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "apks");
		folder.mkdirs();
		makeApk(folder);
		Preferences.put("license_accepted_v2", true, false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		com.velvatra.superexplorer2.filesystem.storage.StorageManager.getInstance().refresh();
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(folder), "resource/folder"));
		Panel panel = ((SolidExplorer) activity).panel();
		PickersTest.waitForListing(panel, folder, 1);

		PickersTest.click(panel, "made.apk");
		Intent[] started = new Intent[1];
		PickersTest.waitFor("viewer started", () -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(AppInfoViewer.class.getName(), started[0].getComponent().getClassName());
		AppInfoViewer viewer = Robolectric.buildActivity(AppInfoViewer.class, started[0]).setup().get();
		// the package carries no certificate, which the viewer's GET_SIGNATURES read refuses, as on a device
		PickersTest.waitFor("parse result", () -> ShadowDialog.getLatestDialog() != null && StartCommandAccess.shownTexts(
				ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(viewer.getString(R.string.unable_to_parse_the_package)));
		assertTrue(viewer.findViewById(R.id.progress).isShown());
	}
}
