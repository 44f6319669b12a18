/*
 * Checks the image viewer with a small folder holding three solid-colour PNGs and a text file. The
 * test opens the middle image with a VIEW intent, waits for the folder's images to load and for
 * the opened picture to show, then jumps to the last image and deletes it through the menu and its
 * confirmation dialog. Folder loading and drawing finish some time after the launch returns, so
 * the test polls through waitFor. It then checks what remains on disk and in the viewer.
 */
package com.velvatra.superexplorer2.plugins.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

	/**
	 * Runs pending main-looper work, tests the condition, then sleeps 20 ms; 1500 tries give about
	 * 30 seconds of sleep before the test fails with the given description.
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
	 * Writes a 40×30 bitmap filled with one colour as a PNG, so each test image is a distinct
	 * decodable file.
	 */
	private File image(File dir, String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void opensImageSwipesThroughFolderAndDeletes() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "pics");
		dir.mkdirs();
		File a = image(dir, "a.png", Color.RED);
		File b = image(dir, "b.png", Color.GREEN);
		File c = image(dir, "c.png", Color.BLUE);
		// A non-image file in the same folder; the expected count of 3 shows the viewer leaves it
		// out.
		new File(dir, "notes.txt").createNewFile();

		// this test's storage (each test gets its own folder)
		StorageManager.getInstance().refresh();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(b), "image/png");
		ImageViewer viewer = (ImageViewer) StartCommandAccess.launch(view);

		// the folder's images load once the opened one shows
		waitFor("folder list", () -> viewer.mAllImages != null && viewer.mAllImages.size() == 3);
		assertEquals("b.png", viewer.getCurrentFile().getName());
		// Index 1 puts b between a and c, so the test expects the images in name order.
		assertEquals(1, viewer.mViewPager.getCurrentItem());
		waitFor("shown image", () -> {
			for (int i = 0; i < viewer.mViewPager.getChildCount(); i++) {
				ImageView image = viewer.mViewPager.getChildAt(i).findViewById(R.id.image);
				if (image.getDrawable() != null && b.getPath().equals(String.valueOf(image.getTag()).replace("file://", ""))) return true;
			}
			return false;
		});

		// Jumps without smooth scrolling, so getCurrentFile follows at once.
		viewer.mViewPager.setCurrentItem(2, false);
		assertEquals("c.png", viewer.getCurrentFile().getName());

		// delete the shown image after confirming
		assertTrue(Shadows.shadowOf(viewer).clickMenuItem(R.id.action_delete));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// Clicks the dialog's button1 to confirm the delete.
		dialog.findViewById(R.id.button1).performClick();
		waitFor("file deleted", () -> !c.exists());
		// After c goes, two images remain, and the viewer shows b, the image before the removed
		// last one, instead of closing.
		assertEquals(2, viewer.mAllImages.size());
		assertEquals("b.png", viewer.getCurrentFile().getName());
		assertTrue(a.exists());
		assertTrue(b.exists());
		assertFalse(viewer.isFinishing());
	}
}
