package com.velvatra.superexplorer2.plugins.appfolderthumb;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.ThumbnailPlugin;
import com.velvatra.superexplorer2.files.DirectoryMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Gives app icons to folders that apps create at the top of a storage (e.g. ".../0/WhatsApp").
 * The folder → package table is built from the installed apps: a folder belongs to an app when its
 * name equals the app's label or, for apps the user installed, a part of the package name
 * (letters and digits only, case ignored).
 */
public class OtherFolderInterface extends ThumbnailPlugin {

	/**
	 * How long the table of installed apps is reused before it is built again.
	 */
	private static final long TABLE_LIFETIME = 60 * 1000;

	private static Map<String, List<String>> sTable;
	private static long sTableTime;

	private DirectoryMatcher mMatcher;

	public OtherFolderInterface(Plugin plugin, Identifier id) {
		super(plugin, id);

		// One folder directly under a storage root: /storage/emulated/<user>, /storage/<volume>,
		// /sdcard or /mnt/<name>
		mMatcher = new DirectoryMatcher(Pattern.compile("(/storage/emulated/[0-9]+|/storage/[^\\/]+|/sdcard|/mnt/[^\\/]+)/[^\\/]+"));
	}

	@Override
	public ThumbnailCreator getThumbnailCreator() {
		return new AppFolderThumbnailCreator() {
			@Override
			protected List<String> getPackageNames(SEFile file) {
				return getTable().get(normalize(file.getName()));
			}
		};
	}

	@Override
	public ObjectMatcher<SEFile> getMatcher() {
		return mMatcher;
	}

	static String normalize(String name) {
		StringBuilder result = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				result.append(c);
			}
		}
		return result.toString().toLowerCase(Locale.US);
	}

	static synchronized Map<String, List<String>> getTable() {
		long now = System.currentTimeMillis();
		if (sTable == null || now - sTableTime > TABLE_LIFETIME) {
			sTable = buildTable();
			sTableTime = now;
		}
		return sTable;
	}

	private static Map<String, List<String>> buildTable() {
		Map<String, List<String>> table = new HashMap<>();
		PackageManager pm = SEApp.get().getPackageManager();
		List<String> segmentMatches = new ArrayList<>();

		for (ApplicationInfo app : pm.getInstalledApplications(0)) {
			// Labels first, so they come before package-name matches for the same folder
			CharSequence label = app.loadLabel(pm);
			if (label != null) {
				put(table, normalize(label.toString()), app.packageName);
			}
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				segmentMatches.add(app.packageName);
			}
		}

		for (String packageName : segmentMatches) {
			String[] segments = packageName.split("\\.");
			// The first segment is the domain (com, org, ...)
			for (int i = 1; i < segments.length; i++) {
				String key = normalize(segments[i]);
				if (key.length() > 2 && !key.equals("android") && !key.equals("app")) {
					put(table, key, packageName);
				}
			}
		}
		return table;
	}

	private static void put(Map<String, List<String>> table, String key, String packageName) {
		if (key.isEmpty()) {
			return;
		}
		List<String> packages = table.get(key);
		if (packages == null) {
			packages = new ArrayList<>(1);
			table.put(key, packages);
		}
		if (!packages.contains(packageName)) {
			packages.add(packageName);
		}
	}
}
