package com.velvatra.superexplorer2.operations;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.filesystem.SEFile;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class OperationsJobTest {

	static SolidExplorer start() throws Exception {
		SEApp app = SEApp.get();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("license_accepted_v2", true).commit();
		Activity a = StartCommandAccess.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		return (SolidExplorer) a;
	}

	static void idle(int rounds) throws Exception {
		for (int i = 0; i < rounds; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	@Test
	public void explore() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
		new File(root, "dst").mkdirs();
		SolidExplorer se = start();
		idle(50);
		for (int p = 0; p < 2; p++) {
			Panel panel = p == 0 ? se.panel() : se.otherPanel();
			System.out.println("panel " + panel.getIndex() + " dir " + (panel.getCurrentDirectory() == null ? null : panel.getCurrentDirectory().directory.getPath()));
			android.widget.AbsListView lv = panel.getListView();
			System.out.println(" list count " + lv.getCount() + " children " + lv.getChildCount());
			for (int i = 0; i < lv.getCount(); i++) System.out.println("  " + lv.getItemAtPosition(i));
		}
		StartCommandAccess.screenshot(se, new File("/tmp/ops-start.png"));
		for (String t : StartCommandAccess.shownTexts(se.getWindow().getDecorView())) System.out.println("T " + t);
	}
}
