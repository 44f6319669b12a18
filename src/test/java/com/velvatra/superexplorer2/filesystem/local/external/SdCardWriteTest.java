package com.velvatra.superexplorer2.filesystem.local.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.gui.dialogs.ConfirmDialog;
import com.velvatra.superexplorer2.common.interfaces.AsyncResult;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.operations.impl.DeleteOperation;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * SD card writes: on a removable card java.io can neither read nor write, the panel lists
 * a folder, and a paste, rename and delete in it go through the storage access framework with the
 * tree the user granted earlier (a persisted grant; the grant prompt itself is not driven here).
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardWriteTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pasteRenameDeleteOnCardGoThroughGrantedTree() throws Exception {
		// the card's mount path lies below a regular file, so java.io fails there even as root;
		// the documents provider keeps the card's files in a real folder
		String uuid = "ABCD-1234";
		File mount = new File(tmp.newFile("not-a-dir"), uuid);
		File card = tmp.newFolder("card");
		File music = new File(card, "Music");
		music.mkdir();
		Files.write(new File(music, "old.txt").toPath(), "old".getBytes());
		CardDocumentsProvider.sUuid = uuid;
		CardDocumentsProvider.sCard = card;
		Robolectric.setupContentProvider(CardDocumentsProvider.class, CardDocumentsProvider.AUTHORITY);

		// the system reports the internal storage; the card comes in once the app runs (a card present
		// at start is where the second panel opens, and that asks for the grant at once)
		File primary = Environment.getExternalStorageDirectory();
		android.os.storage.StorageManager volumes = (android.os.storage.StorageManager) SEApp.get().getSystemService(Context.STORAGE_SERVICE);
		Shadows.shadowOf(volumes).addStorageVolume(new StorageVolume("emulated;0", primary, primary, "Internal",
				true, false, true, false, false, 0, UserHandle.of(0), null, null, Environment.MEDIA_MOUNTED));
		StorageManager.getInstance().refresh();

		byte[] bytes = "ID3 some music".getBytes();
		File song = new File(primary, "song.mp3");
		Files.write(song.toPath(), bytes);

		Preferences.put("license_accepted_v2", true, false);
		Shadows.shadowOf(SEApp.get()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		String musicPath = mount.getPath() + "/Music";
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Panel panel = ((SolidExplorer) activity).panel();
		waitFor("panel open", () -> panel.getExplorer() != null && panel.getExplorer().isOpen());
		Explorer explorer = panel.getExplorer();
		FileSystem fs = explorer.getFileSystem();
		Shadows.shadowOf(volumes).addStorageVolume(new StorageVolume("public:179,1", mount, mount, "SD",
				false, true, false, false, false, 0, UserHandle.of(0), null, uuid, Environment.MEDIA_MOUNTED));
		StorageManager.getInstance().refresh();

		// the card's folder: the app asks for the card's tree, the user confirms and picks it, and the
		// folder is listed through it
		explorer.browse(musicPath);
		Intent[] started = new Intent[1];
		waitFor("grant prompt", () -> (started[0] = Shadows.shadowOf(SEApp.get()).getNextStartedActivity()) != null);
		Robolectric.buildActivity(ConfirmDialog.class, started[0]).setup().get().findViewById(R.id.button1).performClick();
		waitFor("folder picker", () -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started[0].getAction());
		Uri tree = DocumentsContract.buildTreeDocumentUri(CardDocumentsProvider.AUTHORITY, uuid + ":");
		Shadows.shadowOf(activity).receiveResult(started[0], Activity.RESULT_OK, new Intent().setData(tree));
		waitFor("card folder", () -> musicPath.equals(explorer.getCurrentDirectory().directory.getPath())
				&& StartCommandAccess.shownTexts(activity.getWindow().getDecorView()).contains("old.txt"));
		Explorer.DirectoryInfo listed = explorer.getCurrentDirectory();
		assertEquals(1, listed.files.size());
		SEFile old = listed.files.get(0);
		assertEquals("old.txt", old.getName());

		// paste onto the card
		OperationHelper.paste(Collections.singletonList(new LocalFile(song)), new LocalFileSystem(), fs,
				listed.directory, true);
		File copied = new File(music, "song.mp3");
		waitFor("copy", () -> copied.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(copied.toPath()));

		// rename on the card
		AtomicReference<AsyncResult<Boolean>> renamed = new AtomicReference<>();
		explorer.rename(fs.getFileInstance(musicPath + "/song.mp3", new LocalFile(song)), "tune.mp3",
				new AsyncResultReceiver<Boolean>() {
					@Override
					public void onResultReceived(AsyncResult<Boolean> result) {
						renamed.set(result);
					}
				});
		waitFor("rename", () -> renamed.get() != null);
		assertTrue(renamed.get().getResult());
		assertEquals(Arrays.asList("old.txt", "tune.mp3"), sorted(music.list()));

		// delete on the card
		OperationHelper.execute(new DeleteOperation(fs, Collections.singletonList(old)));
		waitFor("delete", () -> !new File(music, "old.txt").exists());
		assertEquals(Arrays.asList("tune.mp3"), sorted(music.list()));
	}

	static java.util.List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
