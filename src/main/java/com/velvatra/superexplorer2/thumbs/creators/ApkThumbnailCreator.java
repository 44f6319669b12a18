/*
 * Produces a thumbnail from the icon inside an APK file on local storage. The package manager
 * parses the archive, and the icon is loaded from the archive's own resources and shown
 * fit-centered. Nothing is ever read from a cache, so every request that reaches
 * loadCachedThumbnail falls through to createThumbnail.
 */
package com.velvatra.superexplorer2.thumbs.creators;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.thumbs.BitmapThumbnail;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;

public class ApkThumbnailCreator extends ThumbnailCreator {

    private PackageManager packageManager;

    public ApkThumbnailCreator() {
        // The package manager is fetched once, from the application, when the creator is
        // constructed.
        this.packageManager = SEApp.get().getPackageManager();
    }

    @Override
    protected Thumbnail createThumbnail(StringIdentity identity, FileSystem fileSystem, ThumbnailManager.Quality quality) {
        Thumbnail thumbnail = null;
        // Only local files are handled, because getPackageArchiveInfo needs a real file path;
        // other files get no thumbnail.
        if (identity instanceof LocalFile) {
            SEFile file = (SEFile) identity;
            String sourceDir = file.getPath();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(sourceDir, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // Pointing both source directories at the archive lets loadIcon read the icon from
                // an APK that is not installed.
                applicationInfo.sourceDir = sourceDir;
                applicationInfo.publicSourceDir = sourceDir;
                final Drawable drawable = applicationInfo.loadIcon(packageManager);
                // Only bitmap drawables are used; other drawable types, such as vector or layered
                // icons, give a null thumbnail.
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    thumbnail = new BitmapThumbnail(file, bitmapDrawable.getBitmap())
                            .setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        }
        return thumbnail;
    }

    @Override
    protected Thumbnail loadCachedThumbnail(StringIdentity identity, ThumbnailManager.Quality quality) {
        // Cache lookup always misses for APKs.
        return null;
    }

}
