/*
 * Registers the archive browser as a local plugin that hands out ArchiveBrowser interfaces. Its
 * detectFormat maps a path's extension to a 7-Zip-JBinding archive format.
 */
package com.velvatra.superexplorer2.filesystem.archive;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.regex.Pattern;

import net.sf.sevenzipjbinding.ArchiveFormat;

/**
 * Provides interface for archive operations
 */
public class ArchivePlugin extends LocalPlugin {

	@Override
	public PluginInterface getInterface(Identifier id) {
		return new ArchiveBrowser(this, id);
	}
	
	@Override
	public int getTypes() {
		return 128;
	}
	
	@Override
	public int getInterfaceCount(int type) {
		return 1;
	}
	
	@Override
	protected String getPluginName() {
		return ResUtils.getString(R.string.archive_browser);
	}

	public static ArchiveFormat detectFormat(String path) {
		// Patterns are tried in order and matched case-insensitively against the extension;
		// "a.Z01" (a split zip part) and "app.apk" give ZIP, "x.tgz" gives GZIP, and any other
		// ending gives null.
		if (Pattern.compile("^.*\\.(?i)(apk|zip|z[0-9]+)$").matcher(path).matches()) {
			return ArchiveFormat.ZIP;
		} else if (Pattern.compile("^.*\\.(?i)(rar)$").matcher(path).matches()) {
			return ArchiveFormat.RAR;
		} else if (Pattern.compile("^.*\\.(?i)(7z|7z.[0-9]+)$").matcher(path).matches()) {
			return ArchiveFormat.SEVEN_ZIP;
		} else if (Pattern.compile("^.*\\.(?i)(tar)$").matcher(path).matches()) {
			return ArchiveFormat.TAR;
		} else if (Pattern.compile("^.*\\.(?i)(bz2)$").matcher(path).matches()) {
			return ArchiveFormat.BZIP2;
		} else if (Pattern.compile("^.*\\.(?i)(gz|tgz)$").matcher(path).matches()) {
			return ArchiveFormat.GZIP;
		}
		
		return null;
	}
}
