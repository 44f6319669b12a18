/*
 * Decorates list items for the bucket file systems. Items directly under "/" (the bucket
 * directories) take their subtitle from the "subtitle" extra and show their real parent directory
 * as the third line; other items defer to the superclass or to the subclass's getThirdSubTitle. In
 * gallery view, a directory's thumbnail is rendered from the media file named in its "thumbnail"
 * extra, through a private creator and a wrapping DisplayRule that gives the result back to the
 * bucket item. Other items are thumbnailed from their underlying real file.
 */
package com.velvatra.superexplorer2.plugins.media;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.creators.ImageThumbnailCreator;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;
import com.velvatra.superexplorer2.thumbs.display.DisplayRule;
import com.velvatra.superexplorer2.util.Utils;

/**
 * Common <i>virtual</i> file item decorator for media bucket aggregation.
 *
 */
public abstract class BucketItemDecorator extends ListItemDecorator {

    /**
     * A creator that never creates or caches anything itself; getThumbnail only delegates to a
     * creator chosen for the media file the bucket points at.
     */
    private ThumbnailCreator mThumbnailCreator = new ThumbnailCreator() {

        @Override
        protected Thumbnail createThumbnail(StringIdentity file, FileSystem fileSystem,
                                            ThumbnailManager.Quality quality) {
            return null;
        }

        @Override
        protected Thumbnail loadCachedThumbnail(StringIdentity file, ThumbnailManager.Quality quality) {
            return null;
        }

        @Override
        public Thumbnail getThumbnail(StringIdentity file, FileSystem fileSystem, ThumbnailManager.Quality quality,
                                      boolean async) {
            SEFile f = (SEFile) file;
            // With no "thumbnail" extra, or an empty one, no thumbnail is produced and null is
            // returned.
            String thumbPath = f.getExtra("thumbnail", null);
            Thumbnail thumbnail = null;
            if (!Utils.isStringEmpty(thumbPath)) {
                LocalFile realFile = new LocalFile(thumbPath);
                // The creator is picked by the real file's type; an image creator is the fallback
                // when none matches.
                ThumbnailCreator creator = ThumbnailCreator.forFile(realFile, fileSystem);
                if (creator == null) {
                    // If a creator can't be found, use a generic image creator
                    creator = new ImageThumbnailCreator();
                }

                // This thumbnail is made for the real media file, not the bucket, which is why the
                // gallery display rule reassigns its item.
                thumbnail = creator.getThumbnail(realFile, fileSystem, quality, async);
            }

            return thumbnail;
        }
    };

    @Override
    protected CharSequence getSubtitle1(SEFile file) {
        // Items whose parent path is "/" are bucket directories, whose subtitle holds the item
        // count and size set by Bucket.
        boolean rootFile = file.getParentPath().equals("/");
        return rootFile ? file.getExtra("subtitle", null) :
                super.getSubtitle1(file);
    }

    @Override
    protected CharSequence getSubTitle3(SEFile file) {
        // Display parent path for virtual files
        boolean rootFile = file.getParentPath().equals("/");
        // Assumes root-level items are VirtualFile; a bucket backed by "/sdcard/DCIM/Camera" shows
        // "/sdcard/DCIM".
        return rootFile ? ((VirtualFile) file).getRealFile().getParentPath() :
                getThirdSubTitle(file);
    }

    @Override
    public void displayThumbnail(ListItemProvider listItemProvider, SEFile file) {
        // The bucket-thumbnail path is used only for directories in gallery view.
        if (file.isDirectory() && listItemProvider.getListType() == ListType.GALLERY) {
            mThumbnailManager.displayThumbnail(file, listItemProvider.getFileSystem(),
                    listItemProvider.getViewHolder().getImageView(R.id.image),
                    getGalleryDisplayRule(listItemProvider, file), mThumbnailCreator);

        } else {
            // Virtual files are unwrapped so that the base decorator works on the real local file.
            super.displayThumbnail(listItemProvider, file instanceof VirtualFile ?
                    ((VirtualFile) file).getRealFile() : file);
        }
    }

    protected DisplayRule getGalleryDisplayRule(ListItemProvider provider, final SEFile file) {
        return new DisplayRule() {

            @Override
            public void displayThumbnail(com.velvatra.superexplorer2.thumbs.Thumbnail thumbnail, ImageView imageView) {
                // Set bucket file as owner of the thumbnail
                thumbnail.setItem(file);
                // After the item is reassigned, drawing is left to the provider's own display
                // rule.
                provider.getDisplayRule().displayThumbnail(thumbnail, imageView);
            }

            @Override
            public void displayIcon(Drawable icon, ImageView imageView) {
                // Icons pass through unchanged.
                provider.getDisplayRule().displayIcon(icon, imageView);
            }
        };
    }

    /**
     * Get third subtitle to be shown on the list browser when showing normal
     * view style.
     *
     * @param file File to get subtitle from
     * @return Subtitle, or null.
     */
    protected abstract CharSequence getThirdSubTitle(SEFile file);
}
