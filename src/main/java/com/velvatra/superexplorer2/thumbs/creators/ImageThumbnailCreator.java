/*
 * Decodes image files into downsampled bitmaps in two passes. A bounds pass reads the dimensions,
 * the quality picks a sample size, and a full decode follows; local files are then rotated to
 * match their EXIF orientation. For network JPEGs below screen size, the embedded EXIF thumbnail
 * is decoded instead when it is large enough, or EXIF metadata supplies the dimensions. One
 * buffered stream is reused across passes with mark and reset, and it is reopened when reset
 * fails.
 */
package com.velvatra.superexplorer2.thumbs.creators;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.thumbs.BitmapThumbnail;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.util.SELog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class ImageThumbnailCreator extends ThumbnailCreator {

    @Override
    protected Thumbnail createThumbnail(final StringIdentity identity, final FileSystem fileSystem, final ThumbnailManager.Quality quality) {
        BitmapThumbnail thumbnail = null;
        BufferedInputStream stream = null;
        try {
            SEFile file = (SEFile) identity;
            // Empty files are skipped. This also keeps the buffer size computed from the file size
            // above zero, since a BufferedInputStream with size 0 throws.
            if (file.getSize() <= 0) {
                return null;
            }
            // Rotation is read before the stream is opened and applies only to local files.
            float rotationAngle = getRotationAngle(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            stream = prepareForDecoding(file, fileSystem, options, quality);
            try {
                SELog.v("Decoding thumbnail with scale: ", options.inSampleSize);
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                if (bitmap != null) {
                    if (rotationAngle != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationAngle);
                        // Rotation makes a new, filtered bitmap. For 90 or 270 degrees, width and
                        // height are swapped.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    thumbnail = new BitmapThumbnail(identity, bitmap);
                }
            } finally {
                // The stream is closed even when decoding throws. If prepareForDecoding itself
                // throws, this inner block is never entered.
                stream.close();
            }
        } catch (Throwable e) {
            if (e instanceof InterruptedException) {
                SELog.i("Thumbnail generation interrupted");
            } else {
                SELog.w(e);
            }
        }
        return thumbnail;
    }

    private BufferedInputStream prepareForDecoding(SEFile file, FileSystem fileSystem, BitmapFactory.Options options,
                                                   ThumbnailManager.Quality quality) throws SEException, IOException {
        // The buffer holds at most 256 KiB. Example: a 100000-byte file gets a 100000-byte buffer,
        // while a 5 MB file gets 262144.
        int bufferSize = (int) Math.min(ThumbnailCreator.MAX_THUMB_BUFFER_SIZE, file.getSize());
        // Bounds-only mode stays on for every probing decode below, so they fill outWidth and
        // outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BufferedInputStream stream = openStream(file, fileSystem, bufferSize, quality);
        // The EXIF shortcut is used only for JPEGs on a network location when less than screen
        // size is wanted.
        if (quality != ThumbnailManager.Quality.SCREEN_SIZE && file.getLocationType() == SEFile.LocationType.NETWORK && isJPG(file.getName())) {
            boolean needReset = false;
            // The mark limit equals the buffer size, so reset succeeds only if metadata parsing
            // read no more than the buffer.
            stream.mark(bufferSize);
            try {
                Metadata metadata = JpegMetadataReader.readMetadata(stream);
                ExifThumbnailDirectory thumbnailDir = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
                byte thumbData[] = thumbnailDir == null ? null : thumbnailDir.getThumbnailData();
                if (thumbData != null && thumbData.length > 0) {
                    BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, options);
                    // The embedded thumbnail is used when its longer side exceeds half the maximum
                    // thumbnail size. Example: with a maximum of 200, a 160x120 thumbnail passes
                    // because 160 > 100. In that case the original stream is replaced, not
                    // rewound.
                    needReset = Math.max(options.outWidth, options.outHeight) > (quality.getMaxThumbSize() / 2);
                    if (needReset) {
                        stream.close();
                        stream = new BufferedInputStream(new ByteArrayInputStream(thumbData));
                    } else {
                        // The embedded thumbnail is too small, so its dimensions are cleared and
                        // the real image size is looked up below.
                        options.outHeight = options.outWidth = 0;
                    }
                } else {
                    needReset = false;
                }
                // Dimensions come first from the JPEG frame header, then from the EXIF sub-IFD.
                if(options.outHeight == 0){
                    JpegDirectory dir = metadata.getFirstDirectoryOfType(JpegDirectory.class);
                    if(dir != null){
                        options.outHeight = dir.getImageHeight();
                        options.outWidth = dir.getImageWidth();
                    }
                    if(options.outHeight == 0) {
                        ExifSubIFDDirectory subIfdDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                        // A missing directory or tag throws here; the catch below logs it and
                        // leaves the dimensions as they were.
                        options.outHeight = subIfdDir.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);
                        options.outWidth = subIfdDir.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
                    }

                }
            } catch (Exception e) {
                SELog.w(e);
            }
            // Unless the embedded thumbnail replaced it, the original stream is rewound, or
            // reopened, for the full decode.
            if (!needReset) {
                stream = reset(stream, file, fileSystem, bufferSize, quality);
            }
        }
        // When no dimensions are known yet, a bounds decode of the stream itself supplies them
        // before rewinding. After the embedded-thumbnail swap they are already set, so this is
        // skipped.
        if(options.outHeight == 0){
            stream.mark(bufferSize);
            BitmapFactory.decodeStream(stream, null, options);
            stream = reset(stream, file, fileSystem, bufferSize, quality);
        }
        int scale = quality.calculateInSampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        // PNGs keep alpha with 4 bytes per pixel; everything else uses 2 bytes per pixel, which
        // halves bitmap memory.
        options.inPreferredConfig = isPNG(file.getName()) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return stream;
    }

    private BufferedInputStream openStream(SEFile file, FileSystem fileSystem, int bufferSize, ThumbnailManager.Quality quality) throws SEException {
        // Screen-size quality reads the whole file; smaller qualities go through the file system's
        // readThumbnail.
        SEInputStream is = SEInputStreamWrapper.wrap(quality == ThumbnailManager.Quality.SCREEN_SIZE
                ? fileSystem.read(file) : fileSystem.readThumbnail(file), file.getSize());
        return new BufferedInputStream(is, bufferSize);
    }

    private BufferedInputStream reset(BufferedInputStream stream, SEFile file, FileSystem fileSystem, int bufferSize, ThumbnailManager.Quality quality)
            throws IOException, SEException {
        try {
            stream.reset();
        } catch (IOException e) {
            // IOException can happen when more bytes were read than the
            // mark limit, so the stream is opened again
            SELog.w(e);
            stream.close();
            // The reopened stream has no mark, so it starts from the beginning of the file.
            stream = openStream(file, fileSystem, bufferSize, quality);
        }
        return stream;
    }

    /**
     * Returns the EXIF orientation of a local file as a rotation angle in degrees.
     */
    private float getRotationAngle(SEFile file) {
        float rotate = 0f;
        if (file instanceof LocalFile) {
            try {
                ExifInterface ei = new ExifInterface(file.getPath());
                int angle = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                // Undefined, normal and mirrored orientations match no case and leave the angle at
                // 0.
                switch (angle) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate += 90f;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate += 180f;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate += 270;
                        break;
                }
            } catch (IOException e) {
                SELog.w(e);
            }
        }
        return rotate;
    }

    @Override
    protected Thumbnail loadCachedThumbnail(StringIdentity identity, ThumbnailManager.Quality quality) {
        SEFile file = (SEFile) identity;
        File cachedFile = getCachedFile(file, quality);
        if (cachedFile != null && cachedFile.exists()) {
            // A cache file older than the source file is ignored but kept, and it is overwritten
            // when getThumbnail caches a new result.
            if (file.getTimestamp() <= cachedFile.lastModified()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The same config is used as for fresh decodes, so cached PNG thumbnails keep
                // their alpha.
                options.inPreferredConfig = isPNG(file.getName()) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeFile(cachedFile.getPath(), options);
                if (bitmap != null) {
                    return new BitmapThumbnail(file, bitmap);
                } else {
                    // An undecodable cache file is deleted so the next request regenerates it.
                    cachedFile.delete();
                }
            }
        }
        return null;
    }
}
