/*
 * Builds storage inputs by hand (block counts for StatFs, storage volumes reported by the system,
 * a connected USB device and mount lines) and checks what the app derives from them. The drawer
 * test checks the internal memory row with its free and total text. The finder test feeds the
 * volumes and mount lines to StorageDeviceFinder.refresh and checks how each storage is typed and
 * labelled, its quota and mounted state, which storage a path inside it resolves to, and the
 * legacy alias.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageVolume;
import android.view.Gravity;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.filesystem.usb.FakeUsbStick;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Storages: found from the system's volume list and a mount list, with their usage. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StorageDetectionTest {

	/**
	 * Temp folders serve as the mount points of the stick and the cards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void drawerShowsStoragesWithUsage() throws Exception {
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		// 1000 blocks of 4096 bytes, 250 of them free
		ShadowStatFs.registerStats(primary, 1000, 250, 250);
		Preferences.put("license_accepted_v2", true, false);
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		// Idles the main looper so the drawer's rows are bound before their texts are read.
		ShadowLooper.idleMainLooper();

		List<String> texts = StartCommandAccess.shownTexts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(SEApp.get().getString(R.string.internal_memory)));
		String usage = SEApp.get().getString(R.string.x_bytes_free_from_y_total,
				Utils.formatSize(250 * 4096L), Utils.formatSize(1000 * 4096L));
		assertTrue(texts + " lacks " + usage, texts.contains(usage));
	}

	@Test
	public void madeMountListGivesInternalAndUsbWithQuotas() throws Exception {
		// The stick's mount point, named like a FAT volume id.
		File stick = tmp.newFolder("1234-ABCD");
		List<MountPoint> points = new ArrayList<>();
		// Lines in the mount table format: device, mount point, type, options, then two numbers;
		// only the last one mounts the stick's folder.
		for (String line : new String[]{
				"/dev/root / ext4 ro,seclabel,relatime 0 0",
				"/dev/fuse /storage/emulated fuse rw,nosuid,nodev,noexec 0 0",
				"tmpfs /mnt tmpfs rw,seclabel 0 0",
				"/dev/block/vold/public:8,1 " + stick.getAbsolutePath() + " vfat rw,dirsync,nosuid 0 0"}) {
			points.add(MountPoint.parse(line));
		}
		UsbDevice device = FakeUsbStick.device("/dev/bus/usb/001/002");
		UsbManager usb = (UsbManager) SEApp.get().getSystemService(Context.USB_SERVICE);
		// The second argument grants the app permission for the device.
		Shadows.shadowOf(usb).addOrUpdateUsbDevice(device, true);
		// 2000 blocks with 500 free give a total of 2000 × 4096 and used (2000 - 500) × 4096,
		// checked below.
		ShadowStatFs.registerStats(stick, 2000, 500, 500);
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		ShadowStatFs.registerStats(primary, 1000, 250, 250);

		// the volumes the system reports: the primary, an SD card, and a card that was taken out
		File sd = tmp.newFolder("ABCD-1234");
		android.os.storage.StorageManager volumes = (android.os.storage.StorageManager) SEApp.get().getSystemService(Context.STORAGE_SERVICE);
		File primaryDir = new File(primary);
		Shadows.shadowOf(volumes).addStorageVolume(new StorageVolume("emulated;0", primaryDir, primaryDir, "Internal",
				true, false, true, false, false, 0, UserHandle.of(0), null, null, Environment.MEDIA_MOUNTED));
		Shadows.shadowOf(volumes).addStorageVolume(new StorageVolume("public:179,1", sd, sd, "SD",
				false, true, false, false, false, 0, UserHandle.of(0), null, "ABCD-1234", Environment.MEDIA_MOUNTED));
		// This folder is never created and its volume is reported as removed.
		File gone = new File(tmp.getRoot(), "9999-0000");
		Shadows.shadowOf(volumes).addStorageVolume(new StorageVolume("public:179,9", gone, gone, "SD",
				false, true, false, false, false, 0, UserHandle.of(0), null, "9999-0000", Environment.MEDIA_REMOVED));
		// Used is (800 - 200) × 4096 = 2,457,600 bytes, the card quota checked below.
		ShadowStatFs.registerStats(sd, 800, 200, 200);

		StorageDeviceFinder finder = new StorageDeviceFinder();
		finder.refresh(points);

		List<LocalStorage> found = finder.getAvailableStorages();
		// getAllStorages holds one storage more than getAvailableStorages; below, the removed
		// card's storage is found but reports not mounted.
		assertEquals(found.toString(), 4, found.size());
		assertEquals(found.toString(), 5, finder.getAllStorages().size());
		// A path inside the card resolves to the card's storage, and the same holds for the stick
		// below.
		LocalStorage card = finder.find(new File(sd, "Music").getAbsolutePath());
		assertEquals(StorageDevice.Type.EXTERNAL, card.getType());
		assertEquals(SEApp.get().getString(R.string.sd_card), card.getLabel());
		assertEquals(600 * 4096L, card.getQuota().getUsedSpace());
		assertFalse(finder.find(gone.getAbsolutePath()).isMounted());
		// The root storage comes first in the available list.
		assertEquals(StorageDevice.Type.ROOT, found.get(0).getType());
		LocalStorage internal = finder.getPrimaryStorage();
		assertEquals(StorageDevice.Type.INTERNAL, internal.getType());
		assertEquals(primary, internal.getPath());
		LocalStorage usbStorage = finder.find(new File(stick, "DCIM").getAbsolutePath());
		assertEquals(StorageDevice.Type.USB, usbStorage.getType());
		// The first USB drive gets number 1 in its label.
		assertEquals(SEApp.get().getString(R.string.usb_drive_x, 1), usbStorage.getLabel());
		assertTrue(usbStorage.canWrite());
		Quota quota = usbStorage.getQuota();
		assertEquals(2000 * 4096L, quota.getTotalSpace());
		assertEquals(1500 * 4096L, quota.getUsedSpace());
		// Internal used is (1000 - 250) × 4096 = 3,072,000 bytes.
		assertEquals(750 * 4096L, internal.getQuota().getUsedSpace());
		// the legacy aliases lead to the primary storage
		assertSame(internal, finder.find("/sdcard/Music").getReal());
	}
}
