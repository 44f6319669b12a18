/*
 * Creates and restores backups of the app's shared_prefs and databases directories as zip
 * archives. createDataBackup zips the top-level files of both into a cache file, hands it to the
 * given FileSystem and then deletes it. restoreBackup unpacks only entries of the form dir/name
 * whose dir is one of those two, and strips licence entries from preference files on the way.
 */
package com.velvatra.superexplorer2.util;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.filesystem.StreamFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backup of the app data (preferences and databases) as a zip file with the ".seb" extension.
 */
public final class BackupManager {
	/**
	 * Directory names under the data directory; each one is also the first path segment of its zip
	 * entries and one of the only two that restoreBackup accepts.
	 */
	private static final String[] DIRS = {"shared_prefs", "databases"};

	private BackupManager() {
	}

	/**
	 * Writes a backup file into the directory at path.
	 */
	public static void createDataBackup(String path, FileSystem fileSystem) throws SEException {
		// The name comes from the local time down to the second, so two backups within one second
		// get the same name.
		String name = "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".seb";
		File temp = new File(SEApp.get().getCacheDir(), name);
		try {
			File dataDir = new File(SEApp.get().getApplicationInfo().dataDir);
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp));
			try {
				for (String dir : DIRS) {
					File[] files = new File(dataDir, dir).listFiles();
					// listFiles gives null when the directory is missing or can't be read; that
					// directory is then skipped.
					if (files == null) {
						continue;
					}
					for (File f : files) {
						if (!f.isFile()) {
							continue;
						}
						// An entry such as "databases/app.db" records the source directory, which
						// restoreBackup splits off at the first slash.
						zip.putNextEntry(new ZipEntry(dir + "/" + f.getName()));
						InputStream in = new FileInputStream(f);
						try {
							copy(in, zip);
						} finally {
							in.close();
						}
						zip.closeEntry();
					}
				}
			} finally {
				// The archive is closed before it is copied, so it is complete and temp.length()
				// is final.
				zip.close();
			}

			String targetPath = Utils.appendPathSegment(path, name);
			SEFile target = fileSystem.getFileInstance(targetPath,
					SEFile.fromPath(targetPath).setType(SEFile.Type.FILE));
			fileSystem.write(new SEInputStreamWrapper(new FileInputStream(temp), temp.length()), target, true);
		} catch (IOException e) {
			throw SEException.wrap(e);
		} finally {
			// Runs on success and on failure alike.
			temp.delete();
		}
	}

	/**
	 * Replaces preferences and databases with the ones in the backup file; the app must be
	 * restarted afterwards.
	 */
	public static void restoreBackup(SEFile file) throws SEException {
		File dataDir = new File(SEApp.get().getApplicationInfo().dataDir);
		try {
			// A StreamFile is read through its own stream; any other file is opened by its path on
			// the local file system.
			InputStream in = file instanceof StreamFile ? ((StreamFile) file).openStream()
					: new FileInputStream(file.getPath());
			ZipInputStream zip = new ZipInputStream(in);
			try {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					String entryName = entry.getName();
					int slash = entryName.indexOf('/');
					// Entries with no slash, such as "notes", are skipped.
					if (entry.isDirectory() || slash < 0) {
						continue;
					}
					String dir = entryName.substring(0, slash);
					String fileName = entryName.substring(slash + 1);
					// only the backed up directories, no nested paths
					if (!isBackupDir(dir) || fileName.length() == 0 || fileName.contains("/")
							|| fileName.contains("..")) {
						continue;
					}
					File targetDir = new File(dataDir, dir);
					targetDir.mkdirs();
					OutputStream out = new FileOutputStream(new File(targetDir, fileName));
					try {
						if ("shared_prefs".equals(dir)) {
							// the licence state is the licence server's, never a backup's
							ByteArrayOutputStream prefs = new ByteArrayOutputStream();
							copy(zip, prefs);
							// The whole file is decoded as UTF-8, and each element named
							// license_status, trial_left or is_in_trial is removed, whether
							// self-closing or holding text up to </string>; <boolean
							// name="is_in_trial" value="true" /> becomes empty.
							out.write(prefs.toString("UTF-8").replaceAll(
									"<\\w+ name=\"(license_status|trial_left|is_in_trial)\"[^>]*?(/>|>[^<]*</string>)", "")
									.getBytes("UTF-8"));
						} else {
							copy(zip, out);
						}
					} finally {
						out.close();
					}
				}
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			throw SEException.wrap(e);
		}
	}

	private static boolean isBackupDir(String dir) {
		for (String d : DIRS) {
			if (d.equals(dir)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leaves both streams open for the caller to close, which lets it copy a single zip entry
	 * without closing the archive.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
