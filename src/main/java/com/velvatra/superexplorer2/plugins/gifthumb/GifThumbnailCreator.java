/*
 * Builds thumbnail frames for GIF images, saving them to a cached file through a FrameWriter and
 * handing each frame to the callback. Remote files are first copied to a local temporary file,
 * since both BitmapFactory and GifInfoHandle read from a path. A single-image GIF is decoded once
 * with subsampling, while an animated one is rendered frame by frame into one full-size bitmap
 * that is scaled for each frame. Errors are only logged, and the finally block releases the
 * handle, writer and temporary copy and calls onFinish.
 */
package com.velvatra.superexplorer2.plugins.gifthumb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.thumbs.creators.AnimatedThumbnailCreator;
import com.velvatra.superexplorer2.thumbs.creators.FrameExtractor.FrameCallback;
import com.velvatra.superexplorer2.thumbs.frame.Frame;
import com.velvatra.superexplorer2.thumbs.frame.FrameWriter;
import com.velvatra.superexplorer2.util.SELog;

import java.io.File;
import java.io.InterruptedIOException;

import pl.droidsonroids.gif.GifInfoHandle;

public class GifThumbnailCreator extends AnimatedThumbnailCreator {
    @Override
    public void createFrames(StringIdentity identity, FileSystem fileSystem, Quality quality,
                             int framesWritten, int maxFrames, FrameCallback callback) {
        SEFile file = (SEFile) identity;

        File dest = getCachedFile(file, quality);
        // Without a cache file nothing can be written, so the method returns before any resource
        // is opened.
        if (dest == null) {
            return;
        }

        TempManager tempManager = TempManager.getInstance();
        SEFile tempCopy = null;
        GifInfoHandle handle = null;
        FrameWriter writer = null;

        try {
            String path;
            if (file.isLocal()) {
                path = file.getPath();
            } else {
                tempCopy = tempManager.getTempFile(file, true);
                // A temporary copy is reused only when it exists with the same size as the source;
                // otherwise it is downloaded again.
                if (!tempCopy.exists() || tempCopy.getSize() != file.getSize()) {
                    tempCopy = tempManager.downloadSync(file, fileSystem);
                }
                path = tempCopy.getPath();
            }

            writer = new FrameWriter(dest);
            final BitmapFactory.Options o = new BitmapFactory.Options();
            // Reads only the dimensions, so the quality can choose a sample size without decoding
            // pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            final int sampleSize = quality.calculateInSampleSize(o.outWidth, o.outHeight);

            handle = GifInfoHandle.openFile(path, false);
            final int w = handle.getWidth();
            final int h = handle.getHeight();
            // Example: a 400x300 GIF with sample size 2 gives 200x150 frames.
            final int tw = w / sampleSize;
            final int th = h / sampleSize;
            final int len = handle.getImageCount();
            // A maxFrames of zero or less means no limit; for example, 20 images with maxFrames 5
            // give 5 frames.
            final int frames = maxFrames > 0 ? Math.min(handle.getImageCount(), maxFrames) : handle.getImageCount();
            // The total duration is split evenly with integer division, so 1000 over 8 images
            // gives 125 per frame.
            final int delay = handle.getDuration() / handle.getImageCount();

            final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (len == 1) {
                Frame frame = new Frame();

                o.inJustDecodeBounds = false;
                o.inSampleSize = sampleSize;
                o.inPreferredConfig = Bitmap.Config.RGB_565;
                frame.bitmap = BitmapFactory.decodeFile(path, o);
                frame.width = tw;
                frame.height = th;
                // A single image gets the largest possible delay instead of an animation timing.
                frame.delay = Integer.MAX_VALUE;

                writer.writeNext(frame);
                callback.onFrameCreated(frame);
            } else {
                final Thread thread = Thread.currentThread();
                // Starting at framesWritten resumes after frames already produced; with
                // framesWritten 2 and frames 5, indices 2 to 4 are written.
                for (int i = framesWritten; i < frames; ++i) {
                    if (thread.isInterrupted()) {
                        // Interruption leaves the loop through the catch block, which logs it, and
                        // the finally block still cleans up.
                        throw new InterruptedIOException();
                    }

                    handle.seekToFrame(i, bitmap);
                    final Frame frame = new Frame();
                    frame.bitmap = Bitmap.createScaledBitmap(bitmap, tw, th, false);
                    // Without scaling that is the reused bitmap itself, which the next frame
                    // overwrites and which is recycled below.
                    if (frame.bitmap == bitmap) {
                        frame.bitmap = bitmap.copy(bitmap.getConfig(), false);
                    }
                    frame.index = i;
                    frame.width = tw;
                    frame.height = th;
                    frame.delay = delay;

                    writer.writeNext(frame);
                    callback.onFrameCreated(frame);
                }
            }

            // Reached only when no exception was thrown.
            bitmap.recycle();
        } catch (Exception e) {
            SELog.w(e);
        } finally {
            if (handle != null) {
                handle.recycle();
            }

            if (writer != null) {
                writer.close();
            }

            if (tempCopy != null) {
                // The copy is deleted even when an existing one was reused.
                tempManager.delete(tempCopy);
            }

            callback.onFinish();
        }
    }
}
