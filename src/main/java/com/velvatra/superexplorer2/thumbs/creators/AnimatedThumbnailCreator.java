/*
 * Builds animated thumbnails for files on non-secure file systems, either by extracting frames
 * fresh or by reading them back from a per-quality cache file. When creating, it first extracts a
 * single frame synchronously so a static image can be shown at once, wraps it with a FrameReader
 * on the cache file, and then requests the rest of the frames on the AsyncTask thread pool,
 * feeding them into the thumbnail's callback. The lazy flag chooses, on both the create and load
 * paths, between a LazyAnimatedThumbnail that keeps the reader and a CachedAnimatedThumbnail built
 * from a list of frames.
 */
package com.velvatra.superexplorer2.thumbs.creators;

import android.os.AsyncTask;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.AnimatedThumbnail;
import com.velvatra.superexplorer2.thumbs.CachedAnimatedThumbnail;
import com.velvatra.superexplorer2.thumbs.LazyAnimatedThumbnail;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.thumbs.frame.Frame;
import com.velvatra.superexplorer2.thumbs.frame.FrameReader;
import com.velvatra.superexplorer2.util.SELog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AnimatedThumbnailCreator extends ThumbnailCreator implements FrameExtractor {
    
    /**
     * Defaults to true; it is read on each create or load call, so changing it affects only later
     * thumbnails.
     */
    private boolean mIsLazy = true;

    public boolean isLazy() {
        return mIsLazy;
    }

    public void setLazy(boolean isLazy) {
        mIsLazy = isLazy;
    }

    @Override
    public boolean isFileSystemSupported(FileSystem fileSystem) {
        //cannot load animated thumbnails from security reasons
        return !fileSystem.isSecure();
    }

    @Override
    protected final Thumbnail createThumbnail(final StringIdentity identity, final FileSystem fileSystem, final ThumbnailManager.Quality quality) {
        AnimatedThumbnail thumbnail = null;
        // Without a cache file nothing is extracted and the method returns null.
        File cachedFile = getCachedFile(identity, quality);
        if (cachedFile != null) {
            /* first create single frame to show first frame as static thumbnail until frame animation is started */
            final List<Frame> frames = new ArrayList<Frame>();
            // Arguments 0 and 1 ask for one frame from the start; the callback keeps only frames
            // with a bitmap, so a failed extraction leaves the list empty and null is returned.
            createFrames(identity, fileSystem, quality, 0, 1, new FrameExtractor.FrameCallback() {

                @Override
                public void onFrameCreated(Frame frame) {
                    if (frame != null && frame.bitmap != null) {
                        frames.add(frame);
                    }
                }

                @Override
                public void onFinish() {
                }
            });
            if (!frames.isEmpty()) {
                try {
                    FrameReader frameReader = new FrameReader(cachedFile);
                    if (mIsLazy) {
                        if (frames.size() <= 0) {
                            return null;
                        }
                        thumbnail = new LazyAnimatedThumbnail(identity, frameReader, frames.get(0));
                    } else {
                        thumbnail = new CachedAnimatedThumbnail(identity, frames);
                        // Only the lazy branch keeps the reader open, since the lazy thumbnail
                        // reads later frames through it; the cached thumbnail already holds its
                        // frames.
                        frameReader.close();
                    }
                } catch (IOException e) {
                    SELog.e(e);
                    return null;
                }
                // An effectively final copy is needed for the anonymous AsyncTask to capture it.
                final AnimatedThumbnail animatedThumbnail = thumbnail;
                /* in background create rest of the frames */
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs on a pool thread after the thumbnail has been returned, so
                        // consumers see the first frame before the others arrive.
                        createFrames(identity, fileSystem, quality, 1, 0, animatedThumbnail.getCallback());
                        return null;
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        return thumbnail;
    }

    @Override
    protected final Thumbnail loadCachedThumbnail(StringIdentity identity, ThumbnailManager.Quality quality) {
        // The identity must be an SEFile, otherwise the cast throws ClassCastException.
        SEFile seFile = (SEFile) identity;
        File cachedFile = getCachedFile(seFile, quality);
        // The cache counts only if it is not older than the source: a source timestamp of 2000
        // against a cache lastModified of 1500 is stale and yields null.
        if (cachedFile != null && cachedFile.exists() && seFile.getTimestamp() <= cachedFile.lastModified()) {
            try {
                final FrameReader frameReader = new FrameReader(cachedFile);
                if (mIsLazy) {
                    LazyAnimatedThumbnail thumbnail = new LazyAnimatedThumbnail(seFile, frameReader);
                    // onFinish is signalled at once because the cache file already holds every
                    // frame.
                    thumbnail.getCallback().onFinish();
                    return thumbnail;
                } else {
                    List<Frame> frames = new ArrayList<Frame>();
                    Frame frame;
                    // Reading stops at the end of the file or at the first null frame.
                    while (frameReader.hasNext() && ((frame = frameReader.next()) != null)) {
                        frames.add(frame);
                    }
                    frameReader.close();
                    CachedAnimatedThumbnail thumbnail = new CachedAnimatedThumbnail(seFile, frames, cachedFile, quality);
                    return thumbnail;
                }
            } catch (IOException e) {
                SELog.e(e);
            }
        }
        return null;
    }
}
