/*
 * Builds disk images and hands them to the FakeUsbStick shadow through its static image field,
 * then drives the project's MassStorageInterface and Partition over the bulk transfers the shadow
 * answers. One image is laid out byte by byte: an MBR, a FAT32 boot sector, two FATs and a root
 * directory. The others are formatted with fat32-lib, either as a whole unpartitioned stick or
 * behind an MBR. The tests cover capacity and partition detection, reads and writes at byte
 * offsets, waiting for readiness, and the app's own path from the drawer to a copy. Each test sets
 * image before it builds a device, and the readiness test resets the shadow's other static fields
 * when it finishes.
 */
package com.velvatra.superexplorer2.filesystem.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.RamDisk;

/**
 * USB OTG: the project's bulk-only/SCSI driver reads a FAT32 stick image the test makes,
 * behind an MBR, through the {@link FakeUsbStick} device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeUsbStick.class)
public class UsbStickTest {

	/**
	 * Every offset and size in this file is counted in these 512-byte blocks.
	 */
	private static final int B = FakeUsbStick.BLOCK;
	/**
	 * The partition starts at block 8, with 4 reserved sectors and then two FATs of one sector
	 * each, so data begins at block 8 + 4 + 2 = 14; the whole image is 64 blocks, or 32768 bytes.
	 */
	private static final int PART = 8, RESERVED = 4, DATA = PART + RESERVED + 2, SECTORS = 64;

	/** MBR with one FAT32 (LBA) partition at block 8; root directory in cluster 2, HELLO.TXT in cluster 3. */
	private static byte[] makeImage() {
		// MBR and FAT fields are little-endian, and every write below is absolute, so the buffer's
		// position never matters.
		ByteBuffer img = ByteBuffer.allocate(SECTORS * B).order(ByteOrder.LITTLE_ENDIAN);
		// The first partition entry at 0x1BE: boot flag 0x80 marks it active and type 0x0C is
		// FAT32 with LBA, which the test expects as Partition.FAT32LBA; it starts at LBA 8 and
		// covers 64 - 8 = 56 blocks.
		img.put(0x1BE, (byte) 0x80).put(0x1BE + 4, (byte) 0x0C).putInt(0x1BE + 8, PART).putInt(0x1BE + 12, SECTORS - PART);
		img.put(510, (byte) 0x55).put(511, (byte) 0xAA);
		int boot = PART * B;
		img.put(boot, (byte) 0xEB).put(boot + 1, (byte) 0x58).put(boot + 2, (byte) 0x90);
		put(img, boot + 3, "MSDOS5.0");
		// BPB fields: 512 bytes per sector, 1 sector per cluster, 4 reserved sectors, 2 FATs, 56
		// total sectors, a FAT size of 1 sector at offset 36, and the root directory in cluster 2
		// at offset 44.
		img.putShort(boot + 11, (short) B).put(boot + 13, (byte) 1).putShort(boot + 14, (short) RESERVED)
				.put(boot + 16, (byte) 2).putInt(boot + 32, SECTORS - PART).putInt(boot + 36, 1).putInt(boot + 44, 2);
		// The FS type string at offset 82 is what the driver reports as mFSName.
		put(img, boot + 82, "FAT32   ");
		img.put(boot + 510, (byte) 0x55).put(boot + 511, (byte) 0xAA);
		// Runs for blocks 12 and 13, the two FAT copies: entries 0 and 1 are the reserved ones,
		// and clusters 2, 3 and 4 are each marked end of chain, so the root, HELLO.TXT and PHOTOS
		// each fit in a single cluster.
		for (int fat = PART + RESERVED; fat < DATA; fat++) {
			img.putInt(fat * B, 0x0FFFFFF8).putInt(fat * B + 4, 0x0FFFFFFF)
					.putInt(fat * B + 8, 0x0FFFFFFF).putInt(fat * B + 12, 0x0FFFFFFF).putInt(fat * B + 16, 0x0FFFFFFF);
		}
		// With one sector per cluster, cluster n sits at block DATA + n - 2, so the root in
		// cluster 2 is block 14, at byte 7168.
		int root = DATA * B;
		// The volume label entry, attribute 0x08, comes first so that the listing below has
		// something to skip.
		entry(img, root, "STICK      ", 0x08, 0, 0);
		// The 8.3 name is padded to 11 bytes; the size of 12 is the length of "hello, otg!\n",
		// which is stored in cluster 3, block 15.
		entry(img, root + 32, "HELLO   TXT", 0x20, 3, 12);
		entry(img, root + 64, "PHOTOS     ", 0x10, 4, 0);
		put(img, (DATA + 1) * B, "hello, otg!\n");
		return img.array();
	}

	/**
	 * Writes one 32-byte directory entry: the 11-byte name, the attribute at 11, the low 16 bits
	 * of the first cluster at 26 and the size at 28, leaving the high cluster word at 20 as zero.
	 */
	private static void entry(ByteBuffer img, int at, String name, int attr, int cluster, int size) {
		put(img, at, name);
		img.put(at + 11, (byte) attr).putShort(at + 26, (short) cluster).putInt(at + 28, size);
	}

	private static void put(ByteBuffer img, int at, String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < b.length; i++) img.put(at + i, b[i]);
	}

	@Test
	public void stickImageReadAndWrittenThroughTheDriver() throws Exception {
		FakeUsbStick.image = makeImage();
		UsbDevice device = FakeUsbStick.device("/dev/bus/usb/001/003");
		UsbManager usb = (UsbManager) SEApp.get().getSystemService(Context.USB_SERVICE);
		// The true argument registers the device with permission already granted, so the driver
		// can open it.
		Shadows.shadowOf(usb).addOrUpdateUsbDevice(device, true);
		assertTrue(MassStorageInterface.isValid(device));

		MassStorageInterface ms = new MassStorageInterface(usb, device);
		assertEquals(B, ms.getBlockSize());
		// READ CAPACITY answers last block 63 with 512-byte blocks, so the capacity is (63 + 1) *
		// 512 = 32768.
		assertEquals(SECTORS * B, ms.getCapacity());
		List<Partition> active = new ArrayList<>();
		for (Partition p : ms.getPartitions()) if (p.isActive()) active.add(p);
		assertEquals(1, active.size());
		Partition part = active.get(0);
		assertEquals(Partition.FAT32LBA, part.mType);
		assertEquals("FAT32   ", part.mFSName);

		// the root directory through the partition: names of the entries that are files or folders
		byte[] dir = new byte[3 * 32];
		// Partition offsets count from the partition's start, so the root at disk block 14 is
		// block 6 of the partition, at offset 3072.
		part.read((DATA - PART) * B, dir, 0, dir.length);
		List<String> names = new ArrayList<>();
		for (int e = 0; e < dir.length; e += 32) {
			// Attribute bit 0x08 skips the volume label, which leaves HELLO.TXT and PHOTOS.
			if ((dir[e + 11] & 0x08) == 0) {
				String base = new String(dir, e, 8, StandardCharsets.US_ASCII).trim();
				String ext = new String(dir, e + 8, 3, StandardCharsets.US_ASCII).trim();
				names.add(ext.isEmpty() ? base : base + "." + ext);
			}
		}
		assertEquals("[HELLO.TXT, PHOTOS]", names.toString());

		// a read that starts inside a block and one spanning a block boundary
		byte[] text = new byte[5];
		// (14 + 1 - 8) * 512 + 7 = 3591 is block 7 of the partition, 7 bytes past "hello, ", so
		// the read returns "otg!\n".
		part.read((DATA + 1 - PART) * B + 7, text, 0, text.length);
		assertEquals("otg!\n", new String(text, StandardCharsets.US_ASCII));
		byte[] span = new byte[B];
		// Starts 32 bytes into the root block and reads 512 bytes, so it ends 32 bytes into the
		// file's block: offset 0 of span is the HELLO entry and offset 480 is the start of the
		// file.
		part.read((DATA - PART) * B + 32, span, 0, span.length);
		assertEquals("HELLO   TXT", new String(span, 0, 11, StandardCharsets.US_ASCII));
		assertEquals("hello, otg!", new String(span, B - 32, 11, StandardCharsets.US_ASCII));

		// writing across two blocks changes exactly those bytes of the disk
		byte[] data = new byte[B + 100];
		// The values run from 1 to 251 and are never zero, so a shifted or partly missed write
		// cannot match, and the zero byte checked just before the data is untouched.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251 + 1);
		// Partition offset (14 + 2 - 8) * 512 + 300 = 4396 is disk byte 8492, 300 bytes into block
		// 16; the 612 bytes end 400 bytes into block 17, so both blocks are only partly written.
		int at = (DATA + 2 - PART) * B + 300;
		part.write(at, data, 0, data.length);
		byte[] onDisk = new byte[data.length];
		System.arraycopy(FakeUsbStick.image, PART * B + at, onDisk, 0, data.length);
		assertArrayEquals(data, onDisk);
		assertEquals(0, FakeUsbStick.image[PART * B + at - 1]);
		// Block 15, just before the written range, still holds the file text.
		assertEquals("hello, otg!", new String(FakeUsbStick.image, (DATA + 1) * B, 11, StandardCharsets.US_ASCII));

		// Unmounting the only partition leaves the interface closed, as isClosed asserts.
		part.unmount();
		assertTrue(ms.isClosed());
	}

	/**
	 * A disk of 2^31 blocks (1 TiB) is measured whole, a stick that is not ready at once is waited
	 * for, and one that never gets ready is refused instead of asked forever.
	 */
	@Test
	public void largeDiskIsMeasuredAndAStickThatNeverGetsReadyIsRefused() throws Exception {
		FakeUsbStick.image = makeImage();
		UsbDevice device = FakeUsbStick.device("/dev/bus/usb/001/006");
		UsbManager usb = (UsbManager) SEApp.get().getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(usb).addOrUpdateUsbDevice(device, true);
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			// A last block of 2^31 - 1 makes 2^31 blocks, which does not fit in an int; the
			// capacity must come out as the long 2^31 * 512.
			FakeUsbStick.reportedLastBlock = Integer.MAX_VALUE;
			// The first three TEST UNIT READY commands answer with status 1, and the constructor
			// has to get past them.
			FakeUsbStick.notReadyAnswers = 3;
			MassStorageInterface ms = new MassStorageInterface(usb, device);
			assertEquals((1L << 31) * B, ms.getCapacity());
			ms.close();

			// From here every TEST UNIT READY fails, because the countdown from Integer.MAX_VALUE
			// does not reach zero within the test.
			FakeUsbStick.notReadyAnswers = Integer.MAX_VALUE;
			// Runs on a worker thread with a 60-second bound, so a driver that keeps asking fails
			// through a TimeoutException instead of hanging the test run.
			Future<MassStorageInterface> never = worker.submit(() -> new MassStorageInterface(usb, device));
			try {
				never.get(60, TimeUnit.SECONDS);
				fail("a stick that never gets ready was connected");
			} catch (ExecutionException e) {
				// Future.get wraps whatever the constructor throws in ExecutionException.
				assertTrue(e.getCause() instanceof MassStorageException);
			}
		} finally {
			// shutdownNow interrupts a constructor that is still running; the static fields are
			// reset so that later tests in the JVM see a stick that is ready at once and has its
			// image's real size.
			worker.shutdownNow();
			FakeUsbStick.reportedLastBlock = null;
			FakeUsbStick.notReadyAnswers = 0;
		}
	}

	/** A stick formatted whole, without a partition table, by a tool that writes its own OEM name. */
	@Test
	public void unpartitionedStickIsOneFat32Partition() throws Exception {
		RamDisk volume = new RamDisk(34 * 1024 * 1024);
		SuperFloppyFormatter.get(volume).setFatType(FatType.FAT32).setOemName("mkfs.fat").setVolumeLabel("STICK").format().close();
		// The whole formatted volume becomes the stick, with its boot sector at block 0 and no
		// MBR; 34 MiB fits in an int.
		FakeUsbStick.image = new byte[(int) volume.getSize()];
		volume.read(0, ByteBuffer.wrap(FakeUsbStick.image));
		UsbDevice device = FakeUsbStick.device("/dev/bus/usb/001/005");
		UsbManager usb = (UsbManager) SEApp.get().getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(usb).addOrUpdateUsbDevice(device, true);

		MassStorageInterface ms = new MassStorageInterface(usb, device);
		assertEquals(1, ms.getPartitions().size());
		Partition part = ms.getPartitions().get(0);
		assertTrue(part.isActive());
		// The single partition is found at block 0, and the FS name matches even though the OEM
		// name here is "mkfs.fat".
		assertEquals(0, part.mLBABegin);
		assertEquals(Partition.FAT32LBA, part.mType);
		assertEquals("FAT32   ", part.mFSName);
		part.unmount();
	}

	/**
	 * fat32-lib counts clusters to tell FAT32 (it needs more than 65524), so this stick is a 34 MB
	 * FAT32 volume made by its formatter, behind an MBR whose one partition starts at block 8.
	 */
	private static byte[] makeFat32Stick() throws IOException {
		RamDisk volume = new RamDisk(34 * 1024 * 1024);
		FatFileSystem fat = SuperFloppyFormatter.get(volume).setFatType(FatType.FAT32).setOemName("MSDOS5.0")
				.setVolumeLabel("STICK").format();
		fat.getRoot().addFile("HELLO.TXT").getFile().write(0, ByteBuffer.wrap("hello, otg!\n".getBytes(StandardCharsets.US_ASCII)));
		fat.getRoot().addDirectory("PHOTOS");
		fat.close();
		int size = (int) volume.getSize();
		// The image is 8 empty blocks followed by the volume; the MBR partition length is size / B
		// = 69632 blocks.
		ByteBuffer img = ByteBuffer.allocate(PART * B + size).order(ByteOrder.LITTLE_ENDIAN);
		img.put(0x1BE, (byte) 0x80).put(0x1BE + 4, (byte) 0x0C).putInt(0x1BE + 8, PART).putInt(0x1BE + 12, size / B);
		img.put(510, (byte) 0x55).put(511, (byte) 0xAA);
		// RamDisk.read fills the buffer's remaining bytes, which is exactly the volume, placed
		// after the 8-block prefix.
		volume.read(0, ByteBuffer.wrap(img.array(), PART * B, size));
		return img.array();
	}

	/** The volume on the stick now, read with fat32-lib. */
	private static FatFileSystem stickVolume() throws IOException {
		// Copies the current image after the prefix into a new RamDisk and opens it read-only, so
		// each call sees the stick as it is at that moment.
		int size = FakeUsbStick.image.length - PART * B;
		RamDisk volume = new RamDisk(size);
		volume.write(0, ByteBuffer.wrap(FakeUsbStick.image, PART * B, size));
		return FatFileSystem.read(volume, true);
	}

	/**
	 * Polls up to 1500 times, idling the main looper each round so posted UI work runs, and sleeps
	 * 20 ms between rounds for background threads, about 30 s in all, before failing.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Collects the text of every TextView under view, depth first.
	 */
	private static void texts(View view, List<String> out) {
		if (view instanceof TextView) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/**
	 * Builds each row from the adapter, so rows that are not on screen count too, and returns the
	 * first index whose texts include text, or -1.
	 */
	private static int drawerRow(ListView drawer, String text) {
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			List<String> row = new ArrayList<>();
			texts(drawer.getAdapter().getView(i, null, drawer), row);
			if (row.contains(text)) return i;
		}
		return -1;
	}

	@Test
	public void stickAttachedAtStartOpensFromTheDrawerAndTakesACopy() throws Exception {
		FakeUsbStick.image = makeFat32Stick();
		UsbManager usb = (UsbManager) SEApp.get().getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(usb).addOrUpdateUsbDevice(FakeUsbStick.device("/dev/bus/usb/001/004"), true);
		Preferences.put("license_accepted_v2", true, false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		SolidExplorer activity = (SolidExplorer) StartCommandAccess.launch(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

		// the OTG manager probes the stick at start; the drawer lists it under its volume label
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		ListView drawer = activity.findViewById(R.id.panel_drawer);
		// "STICK" is the volume label the formatter wrote.
		waitFor("the stick in the drawer", () -> drawerRow(drawer, "STICK") >= 0);
		int row = drawerRow(drawer, "STICK");
		drawer.performItemClick(null, row, drawer.getItemIdAtPosition(row));

		Panel panel = activity.panel();
		// Waits until the panel shows a USB file system's directory that lists HELLO.TXT.
		waitFor("the stick's root listed", () -> panel.getExplorer().getCurrentDirectory() != null
				&& panel.getExplorer().getFileSystem().getLocationType() == SEFile.LocationType.USB
				&& StartCommandAccess.shownTexts(panel.getListView()).contains("HELLO.TXT"));
		assertTrue(StartCommandAccess.shownTexts(panel.getListView()).contains("PHOTOS"));
		FileSystem usbFs = panel.getExplorer().getFileSystem();
		SEFile hello = null;
		for (SEFile f : panel.getExplorer().getCurrentDirectory().files) if (f.getName().equals("HELLO.TXT")) hello = f;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = usbFs.read(hello)) {
			in.transferTo(text);
		}
		assertEquals("hello, otg!\n", text.toString("US-ASCII"));

		// a local file copied onto the stick lands in its FAT volume
		File note = new File(Environment.getExternalStorageDirectory(), "NOTE.TXT");
		Files.write(note.toPath(), "from the phone".getBytes(StandardCharsets.US_ASCII));
		OperationHelper.paste(Collections.singletonList(new LocalFile(note)), new LocalFileSystem(), usbFs,
				panel.getExplorer().getCurrentDirectory().directory, true);
		// Opens the volume afresh on each poll; an IOException while the stick is half written
		// counts as not done, and the copy is done once NOTE.TXT reaches its 14-byte length.
		waitFor("the copy on the stick", () -> {
			try {
				FsDirectoryEntry copy = stickVolume().getRoot().getEntry("NOTE.TXT");
				return copy != null && copy.getFile().getLength() == note.length();
			} catch (IOException e) {
				return false;
			}
		});
		FsDirectoryEntry copy = stickVolume().getRoot().getEntry("NOTE.TXT");
		ByteBuffer onStick = ByteBuffer.allocate((int) note.length());
		copy.getFile().read(0, onStick);
		assertEquals("from the phone", new String(onStick.array(), StandardCharsets.US_ASCII));
	}
}
