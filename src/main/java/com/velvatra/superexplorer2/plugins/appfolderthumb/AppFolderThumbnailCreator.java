/*
 * Builds folder thumbnails from installed app icons. A subclass supplies candidate package names
 * for a folder, and createThumbnail looks each one up through the package manager obtained at
 * construction. The first package that resolves supplies the icon, wrapped in a SubIconThumbnail.
 * Nothing is cached, so every request repeats the lookup.
 */
package com.velvatra.superexplorer2.plugins.appfolderthumb;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.SubIconThumbnail;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;
import com.velvatra.superexplorer2.util.SELog;

import java.util.List;

public abstract class AppFolderThumbnailCreator extends ThumbnailCreator {

	/**
	 * Fetched once from the application object in the constructor and reused for every lookup.
	 */
	private PackageManager mPackageManager;

	public AppFolderThumbnailCreator() {
		mPackageManager = SEApp.get().getPackageManager();
	}

	@Override
	protected Thumbnail createThumbnail(StringIdentity id, FileSystem fileSystem, Quality size) {
		// The identity passed in is assumed to be an SEFile; any other type makes this cast throw.
		SEFile file = (SEFile)id;
		List<String> packageNames = getPackageNames(file);

		if (packageNames != null) {
			// Names are tried in list order. A name that is not installed is logged and skipped,
			// so the first resolvable package wins.
			for (String packageName : packageNames) {
				try {
					ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
					Drawable drawable = applicationInfo.loadIcon(mPackageManager);

					return new SubIconThumbnail(file, drawable);
				} catch (NameNotFoundException e) {
					SELog.v(e);
				}
			}
		}

		// Returned when the list is null, empty, or has no installed package.
		return null;
	}
	
	@Override
	protected Thumbnail loadCachedThumbnail(StringIdentity id, Quality size) {
		// Always reports no cached thumbnail, which forces createThumbnail to run each time.
		return null;
	}

	abstract protected List<String> getPackageNames(SEFile file);
}
