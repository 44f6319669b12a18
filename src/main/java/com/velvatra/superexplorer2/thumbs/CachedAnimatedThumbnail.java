/*
 * Keeps every frame of an animated thumbnail in memory as bitmaps inside one looping
 * AnimationDrawable. Frames come either from the constructor list or later through the frame
 * callback, which the background load task also feeds from a cache file. Each late frame is posted
 * to the main thread, appended to the list and the drawable, and the thumbnail is put into the
 * shared cache again so its recorded size grows. Playing starts the drawable; stopping halts it
 * and drops the entry from the shared cache.
 */
package com.velvatra.superexplorer2.thumbs;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.thumbs.creators.FrameExtractor.FrameCallback;
import com.velvatra.superexplorer2.thumbs.frame.Frame;
import com.velvatra.superexplorer2.thumbs.frame.FrameReader;
import com.velvatra.superexplorer2.util.SELog;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CachedAnimatedThumbnail extends AnimatedThumbnail{

    AnimationDrawable animation;
    List<Frame> frames;
    /**
     * Sum of the byte counts of every bitmap added so far; the shared cache uses it as this
     * entry's weight.
     */
    int size;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public CachedAnimatedThumbnail(StringIdentity identity, List<Frame> frames, File cacheDir, ThumbnailManager.Quality quality) {
        this(identity, frames);
        // Further frames are then read from cacheDir in the background; the load task reads only
        // its first parameter, so quality is not used there.
        loadTask.execute(cacheDir, quality);
    }
    public CachedAnimatedThumbnail(StringIdentity identity, List<Frame> frames) {
        super(identity);
        this.frames = frames;
        animation = new AnimationDrawable();
        for(Frame frame : this.frames) {
            // Frames without a bitmap are neither shown nor counted in size.
            if(frame == null || frame.bitmap == null)continue;
            size += frame.bitmap.getByteCount();
            animation.addFrame(new BitmapDrawable(SEApp.getRes(), frame.bitmap), frame.delay);
        }
        animation.setOneShot(false);
    }

    @Override
    public void cache(File cacheDir) {
    }

    @Override
    public Drawable getDrawable() {
        return animation;
    }

    @Override
    protected void playAnimations() {
        animation.start();
    }

    @Override
    protected void stopAnimations() {
        animation.stop();
        // Removing the entry here means a thumbnail no view shows any more is not kept in the
        // shared cache.
        ThumbnailManager.sCache.remove(identity.getIdentity());
    }
    @Override
    public int getSize() {
        return size;
    }

    FrameCallback frameCallback = new FrameCallback() {

        @Override
        public void onFrameCreated(final Frame frame) {
            if(frame == null || frame.bitmap == null) return;
            // Frames come from worker threads; the drawable, the list and the cache change on the
            // main thread, where the animation is drawn.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // LruCache measures an entry only when it is put, so the entry is removed
                    // first and put back after size grows; otherwise the cache would keep counting
                    // the old size.
                    ThumbnailManager.sCache.remove(identity.getIdentity());
                    size += frame.bitmap.getByteCount();
                    ThumbnailManager.sCache.put(identity.getIdentity(), CachedAnimatedThumbnail.this);
                    frames.add(frame);
                    animation.addFrame(new BitmapDrawable(SEApp.getRes(), frame.bitmap), frame.delay);
                }
            });
        }

        @Override
        public void onFinish() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Looping is set again before restarting once every frame has arrived.
                    animation.setOneShot(false);
                    animation.start();
                }
            });
        }
    };
    /**
     * Reads frames from the cache file off the main thread and hands each to the frame callback,
     * which posts it to the main thread.
     */
    private AsyncTask<Object, Void, Void> loadTask = new AsyncTask<Object, Void, Void>() {

        @Override
        protected Void doInBackground(Object... params) {
            File cache = (File) params[0];
            try {
                FrameReader reader = new FrameReader(cache);
                while(reader.hasNext()) {
                    Frame frame = reader.next();
                    // Reading stops at the first null frame even if the reader reports more.
                    if(frame == null)break;
                    frameCallback.onFrameCreated(frame);
                }
                reader.close();
            } catch (IOException e) {
                SELog.w(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            animation.setOneShot(false);
            // The animation starts only if some view still shows this thumbnail.
            if(isVisible()) {
                animation.start();
            }
        };
    };
    @Override
    public FrameCallback getCallback() {
        return frameCallback;
    }
    @Override
    public void setRunning(boolean running) {
        if(running)animation.start();
        else animation.stop();
    }
    @Override
    public void forceRunning() {
        setRunning(true);
    }
}
