/*
 * Supplies thumbnails for rows of the owner list by loading the icon of the package behind each
 * owner, and never offers a cached copy.
 */
package com.velvatra.superexplorer2.files.attributes;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.files.attributes.ChownHelper.Owner;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.thumbs.DrawableThumbnail;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;

public class OwnerIconCreator extends ThumbnailCreator {
	PackageManager packageManager;
	
	public OwnerIconCreator() {
		packageManager = SEApp.get().getPackageManager();
	}
	

	@Override
	protected Thumbnail createThumbnail(StringIdentity item, FileSystem fileSystem,
			Quality quality) {
		// Items must be ChownHelper.Owner instances. An owner with no package info, or whose
		// package yields no icon, gets a null thumbnail.
		Owner owner = (Owner) item;
		if (owner.getPackageInfo() != null) {
			Drawable drawable = owner.getPackageInfo().loadIcon(packageManager);
			if (drawable != null) {
				return new DrawableThumbnail(item, drawable);
			} else {
				return null;
			}
		}
		
		return null;
	}

	@Override
	protected Thumbnail loadCachedThumbnail(StringIdentity item, Quality quality) {
		return null;
	}
}
