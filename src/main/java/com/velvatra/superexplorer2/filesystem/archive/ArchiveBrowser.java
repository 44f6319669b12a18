package com.velvatra.superexplorer2.filesystem.archive;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.BrowserPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.FileMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.regex.Pattern;

/**
 * Browser plugin that opens archive files as {@link ArchiveFileSystem}s.
 */
public class ArchiveBrowser extends BrowserPlugin {

	/**
	 * Regular files whose path ends with one of the extensions {@link ArchivePlugin#detectFormat}
	 * knows, but for APKs: a tap on one goes through OpenManager to the app viewer, whose browse
	 * button opens it here.
	 */
	private ObjectMatcher<SEFile> mMatcher = new FileMatcher(Pattern.compile(
			"^.*\\.(?i)(zip|z[0-9]+|rar|7z|7z.[0-9]+|tar|bz2|gz|tgz)$"));

	public ArchiveBrowser(Plugin plugin, Identifier id) {
		super(plugin, id);
	}

	@Override
	public FileSystem createFileSystem(FileSystem container, FileSystemDescriptor descriptor) {
		return new ArchiveFileSystem(container, descriptor);
	}

	@Override
	public ObjectMatcher<SEFile> getMatcher() {
		return mMatcher;
	}

	@Override
	public Drawable getIcon(FileSystemDescriptor descriptor, MenuInterface.Variant variant) {
		return SEResources.get().getDrawable(variant == MenuInterface.Variant.DARK ?
				R.drawable.ic_archive_white : R.drawable.ic_archive_grey);
	}

	@Override
	public String getDescription(FileSystemDescriptor descriptor) {
		// the location of the archive file
		return descriptor != null ? descriptor.getPath() : null;
	}

	@Override
	public CharSequence getLabel() {
		return ResUtils.getString(R.string.archive_browser);
	}
}
