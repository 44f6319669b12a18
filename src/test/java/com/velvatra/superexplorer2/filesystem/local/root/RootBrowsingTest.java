/*
 * Each test works in a folder made in the temp dir, with a text file, a 1234-byte file whose name
 * has a space, a subfolder and a symlink to the text file, and runs root commands through the
 * shell scripts RootShell installs before every test and clears after it. The tests open a panel
 * on that folder, paste inside it and read the mount log, parse ls lines into LSEntry objects,
 * apply permission and owner changes built by ChmodHelper, and finally make su refuse and check
 * that Console keeps that refusal.
 */
package com.velvatra.superexplorer2.filesystem.local.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velvatra.superexplorer2.StartCommandAccess;
import com.velvatra.superexplorer2.files.attributes.ChmodHelper;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root browsing and permissions/owner through Console's shell, run against the
 * {@link RootShell} stand-in on folders the test makes outside every storage.
 */
@RunWith(RobolectricTestRunner.class)
public class RootBrowsingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Writes the shell, su, mount and busybox scripts under tmp/shell and points Console's
		// console.shell and console.su settings at them; the mount.log read by the remount test is
		// written in this same folder.
		RootShell.install(tmp.newFolder("shell"));
		dir = tmp.newFolder("made dir");
		Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		// 1234 zero bytes, the size the ls test expects for this entry.
		Files.write(new File(dir, "two words.bin").toPath(), new byte[1234]);
		new File(dir, "sub").mkdir();
		// The link points at a.txt, a file, so ls must report it as a link and not as a directory;
		// with it the folder holds four entries.
		Files.createSymbolicLink(new File(dir, "link").toPath(), new File(dir, "a.txt").toPath());
	}

	@After
	public void tearDown() {
		// Clears both settings and destroys Console's process and instance, so the next test's
		// Console starts a new shell with fresh settings.
		RootShell.uninstall();
	}

	@Test
	public void panelOpenedOnMadeFolderListsItThroughTheShell() throws Exception {
		Preferences.put("license_accepted_v2", true, false);
		// A VIEW intent on the folder's file URI with the folder type opens the panel straight on
		// the folder.
		Activity activity = StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(dir), "resource/folder"));
		// A fixed wait of 50 rounds of 50 ms, about 2.5 s, idling the main looper; nothing is
		// checked until it ends.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		List<String> texts = StartCommandAccess.shownTexts(activity.getWindow().getDecorView());
		// The list of shown texts is the failure message, so a missing name shows what was listed
		// instead.
		assertTrue(texts.toString(), texts.contains("a.txt"));
		assertTrue(texts.toString(), texts.contains("two words.bin"));
		assertTrue(texts.toString(), texts.contains("sub"));
	}

	/** After an operation the mounts of its folders are asked back to read-only through the root shell. */
	@Test
	public void operationEndsWithItsMountRemountedReadOnly() throws Exception {
		Preferences.put("license_accepted_v2", true, false);
		StartCommandAccess.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(dir), "resource/folder"));
		File sub = new File(dir, "sub");
		OperationHelper.paste(Collections.singletonList(new LocalFile(new File(dir, "a.txt"))), new LocalFileSystem(),
				new LocalFileSystem(), new LocalFile(sub), true);
		File log = new File(tmp.getRoot(), "shell/mount.log");
		// Polls up to 200 times 50 ms, about 10 s, until the log exists and holds at least two
		// lines.
		for (int i = 0; i < 200 && (!log.exists() || Files.readAllLines(log.toPath()).size() < 2); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(new File(sub, "a.txt").exists());
		List<String> remounts = Files.readAllLines(log.toPath());
		assertEquals(remounts.toString(), 2, remounts.size());
		for (String remount : remounts) {
			// -o remount,ro <device> <mount point holding the folder>
			String[] words = remount.split(" ");
			assertEquals(remount, "-o remount,ro", words[0] + " " + words[1]);
			// The last word is the mount point; the target folder's canonical path must start with
			// it, and a canonical path keeps symlinks in the temp path from breaking the prefix
			// match.
			assertTrue(remount, sub.getCanonicalPath().startsWith(words[words.length - 1]));
		}
	}

	@Test
	public void lsEntriesOfRealLsLinesIncludingSymlink() throws Exception {
		String[] lines = RootUtils.getDirListing(dir.getAbsolutePath());
		assertNotNull(lines);
		Map<String, LSEntry> entries = new HashMap<>();
		for (String line : lines) {
			// Lines that isValid rejects are skipped; exactly four named entries must remain, one
			// per item made in setUp.
			if (RootUtils.isValid(line)) {
				LSEntry e = new LSEntry(dir.getAbsolutePath(), line);
				entries.put(e.getName(), e);
			}
		}
		assertEquals(entries.keySet().toString(), 4, entries.size());
		LSEntry a = entries.get("a.txt");
		assertTrue(a.isFile());
		// 5 is the byte length of "hello".
		assertEquals(5, a.getSize());
		assertEquals(new File(dir, "a.txt").getAbsolutePath(), a.getPath());
		// The owner is compared as a numeric uid string, taken from the folder, which the same
		// process created.
		assertEquals(String.valueOf(Files.getAttribute(dir.toPath(), "unix:uid")), a.getOwner());
		assertEquals(1234, entries.get("two words.bin").getSize());
		assertTrue(entries.get("sub").isDirectory());
		LSEntry link = entries.get("link");
		assertTrue(link.isLink());
		assertFalse(link.isDirectory());
	}

	@Test
	public void chmodAndChownAsBuiltByTheHelpers() throws Exception {
		File f = new File(dir, "a.txt");
		// A known start so the string from getPermissions can be checked exactly.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		RootFile file = new RootFile(f);
		assertEquals("-rw-r--r--", file.getPermissions());

		ChmodHelper chmod = new ChmodHelper(file.getPermissions());
		chmod.setGroup(true, 'w');
		chmod.setGlobal(false, 'r');
		chmod.setOwner(true, 'x');
		// Worked: owner rw- plus x gives rwx, group r-- plus w gives rw-, others r-- minus r gives
		// ---.
		assertEquals("-rwxrw----", chmod.toString());
		// The octal form, 760 for rwxrw----, goes through the root shell; the file's permissions
		// on disk are then checked without the leading type character.
		RootUtils.chmod(file, chmod.toOctalString(), false);
		assertEquals("rwxrw----", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));

		int uid = (Integer) Files.getAttribute(f.toPath(), "unix:uid");
		int gid = (Integer) Files.getAttribute(f.toPath(), "unix:gid");
		// Chowns to the file's current uid and gid, so the command runs without changing anything,
		// and the reread checks that permissions, owner and group all still read back the same.
		RootUtils.chown(file, uid, gid, false);
		RootFile reread = new RootFile(f);
		assertEquals("-rwxrw----", reread.getPermissions());
		assertEquals(uid, reread.getOwner());
		assertEquals(gid, reread.getGroup());
	}

	@Test
	public void refusedSuFailsRootCommandsAndIsRemembered() throws Exception {
		// an su that refuses, as when the user denies the root request
		File su = new File(System.getProperty("console.su"));
		// Replaces the su script from RootShell.install with one that prints a denial to stderr
		// and exits with 1.
		Files.write(su.toPath(), "#!/bin/sh\necho 'Permission denied' >&2\nexit 1\n".getBytes(StandardCharsets.UTF_8));
		// Before any root command is tried, su is still reported available and not denied.
		assertTrue(Console.rootAccessAvailable());
		assertFalse(Console.isSuDenied());
		try {
			RootUtils.mkdir(new File(dir, "new").getAbsolutePath());
			org.junit.Assert.fail("mkdir ran without root");
		} catch (com.velvatra.superexplorer2.common.exceptions.SEException expected) {
		}
		// After the failed mkdir, Console keeps the denial, and the folder was never created.
		assertTrue(Console.isSuDenied());
		assertFalse(new File(dir, "new").exists());
		// the plain shell still lists
		assertNotNull(RootUtils.getDirListing(dir.getAbsolutePath()));
	}
}
