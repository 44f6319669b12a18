/*
 * Makes a bitmap thumbnail for audio files on the local file system from the picture embedded in
 * their metadata. It returns null for non-local files, for files with no readable picture, and for
 * picture bytes that cannot be decoded.
 */
package com.velvatra.superexplorer2.thumbs.creators;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.thumbs.BitmapThumbnail;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.util.SELog;

public class MusicThumbnailCreator extends ImageThumbnailCreator {

    @Override
    protected Thumbnail createThumbnail(StringIdentity identity, FileSystem fileSystem, ThumbnailManager.Quality quality) {
        BitmapThumbnail thumbnail = null;
        // Only local files are handled, because setDataSource takes the identity string as a path.
        if (identity instanceof LocalFile) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            byte[] embeddedPicture = null;
            try {
                retriever.setDataSource(identity.getIdentity());
                embeddedPicture = retriever.getEmbeddedPicture();
            } catch (RuntimeException e) {
                SELog.i("Cannot read embedded picture");
            } finally {
                try {
                    // Release runs in finally so the retriever is freed on both the success and
                    // failure paths.
                    retriever.release();
                } catch (java.io.IOException ignored) {
                }
            }
            if (embeddedPicture != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass fills only outWidth and outHeight, so the sample size is chosen
                // before any pixel memory is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length, options);
                int scale = quality.calculateInSampleSize(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                // A scale of 4 decodes a 1200x1200 picture as 300x300.
                options.inSampleSize = scale;
                Bitmap bitmap = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length, options);
                if (bitmap != null) {
                    thumbnail = new BitmapThumbnail(identity, bitmap);
                } else {
                    SELog.i("Cannot decode embedded picture");
                }
            }
        }
        return thumbnail;
    }

}
