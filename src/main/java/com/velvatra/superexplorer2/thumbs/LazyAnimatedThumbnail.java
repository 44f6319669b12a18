/*
 * Wraps a LazyAnimatedDrawable as a thumbnail, passing running state, size and the frame callback
 * through to it, and closes the drawable's reader when the thumbnail is released.
 */
package com.velvatra.superexplorer2.thumbs;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.thumbs.creators.FrameExtractor.FrameCallback;
import com.velvatra.superexplorer2.thumbs.frame.Frame;
import com.velvatra.superexplorer2.thumbs.frame.FrameReader;

import java.io.File;
import java.io.IOException;

public class LazyAnimatedThumbnail extends AnimatedThumbnail {
    private LazyAnimatedDrawable drawable;

    public LazyAnimatedThumbnail(StringIdentity identity, FrameReader reader, Frame frame) throws IOException {
        super(identity);
        drawable = new LazyAnimatedDrawable(reader, frame);
    }

    public LazyAnimatedThumbnail(StringIdentity identity, FrameReader reader) throws IOException {
        super(identity);
        // The first frame is read from the reader here; if it is null, the drawable's constructor
        // throws IOException.
        drawable = new LazyAnimatedDrawable(reader);
    }

    @Override
    public void cache(File cacheDir) {

    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getSize() {
        // Counts only the first frame's bitmap, not frames read later.
        return drawable.size();
    }

    @Override
    public FrameCallback getCallback() {
        return drawable.getFrameCallback();
    }

    @Override
    public void setRunning(boolean running) {
        drawable.setRunning(running);
    }

    @Override
    public void forceRunning() {
        drawable.forceRunning();
    }

    @Override
    public void release() {
        // ThumbnailCache calls this only for entries no view shows, and after it the reader is
        // closed.
        drawable.reader.close();
    }

}
