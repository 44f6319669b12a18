/*
 * Supplies icons for activity list rows by casting each requested object to an ActivityItem and
 * loading the activity's icon through the package manager stored in that item, wrapped as a
 * drawable thumbnail. Nothing is cached here, so each request loads the icon again.
 */
package com.velvatra.superexplorer2.files.opening;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.thumbs.DrawableThumbnail;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;

public class ActivityIconCreator extends ThumbnailCreator{
	@Override
	protected Thumbnail createThumbnail(StringIdentity object,
			FileSystem nodeProvider, Quality quality) {
		final ActivityItem activityItem = (ActivityItem)object;
		final Drawable drawable = activityItem.activityInfo.loadIcon(activityItem.packageManager);

		// Gives no thumbnail when the package manager returns no icon.
		return drawable != null ? new DrawableThumbnail(object, drawable) : null;
	}

	@Override
	protected Thumbnail loadCachedThumbnail(StringIdentity object, Quality quality) {
		return null;
	}
}
