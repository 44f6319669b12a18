/*
 * Draws an animation while holding only the current frame, fetching each next frame from a
 * FrameReader on a shared thread pool. When running, past initialization and with no fetch
 * pending, a draw starts a FrameTask. That task reads the next frame and posts an Invalidator
 * after the frame's delay; the Invalidator swaps the frame in, clears the pending flag and
 * redraws, which starts the next fetch. While frames are still being created, the frame callback
 * posts them spaced by the shown frame's delay, and onFinish ends initialization after the last
 * one, then runs if animation is enabled or forced.
 */
package com.velvatra.superexplorer2.thumbs;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.thumbs.creators.FrameExtractor.FrameCallback;
import com.velvatra.superexplorer2.thumbs.frame.Frame;
import com.velvatra.superexplorer2.thumbs.frame.FrameReader;
import com.velvatra.superexplorer2.util.SELog;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//Reads animation frames lazily, one at a time, while drawing
public class LazyAnimatedDrawable extends Drawable{
    private static ExecutorService sExecutor = Executors.newCachedThreadPool();
    FrameReader reader;
    Frame frame;
    Handler handler;
    private boolean forced;
    /**
     * While true, setRunning(true) is refused; only the runnable posted by onFinish clears it.
     */
    boolean initializing = true;
    private int intrinsicWidth;
    private int intrinsicHeight;
    private int byteSize;
    /**
     * Starts from the global enable flag; setRunning and forceRunning change it per drawable.
     */
    private boolean running = LazyAnimatedThumbnail.ENABLED;
    /**
     * True while no frame fetch is pending; draw clears it when it starts a FrameTask and the
     * Invalidator sets it again.
     */
    boolean frameReady = true;
    /**
     * One past the index of the last created frame, set even for frames that are not posted;
     * onFinish uses it.
     */
    int nextIndex;
    private Paint paint;
    private FrameTask frameTask;

    public LazyAnimatedDrawable(FrameReader reader) throws IOException {
        this(reader, reader.next());
    }
    public LazyAnimatedDrawable(FrameReader reader, Frame frame) throws IOException {
        if(frame == null || frame.bitmap == null)
            throw new IOException("Frame is null!");
        paint = new Paint();
        handler = SEApp.handler();
        this.reader = reader;
        this.frame = frame;

        intrinsicWidth = this.frame.width;
        intrinsicHeight = this.frame.height;
        // Size and dimensions are taken from the first frame only.
        byteSize = this.frame.bitmap.getByteCount();
    }
    public boolean setRunning(boolean running) {
        // Returns false and changes nothing when asked to run during initialization; stopping is
        // always accepted.
        if(initializing && running) return false;
        this.running = running;
        // A redraw is needed because only draw starts loading the next frame.
        if(running) invalidateSelf();
        return true;
    }
    public void forceRunning() {
        // Forcing skips the initialization check and also makes willAnimate true, so onFinish
        // keeps it running.
        forced = true;
        running = true;
        invalidateSelf();
    }
    public boolean willAnimate() {
        return forced || LazyAnimatedThumbnail.ENABLED;
    }

    public int size() {
        return byteSize;
    }
    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }
    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        if(frame != null) {
            try {
                canvas.drawBitmap(frame.bitmap, 0, 0, paint);
                // A shownTime of 0 means the frame has not been drawn yet; only the first draw
                // records it.
                if(frame.shownTime == 0) frame.shownTime = System.currentTimeMillis();
            }catch(Throwable t) {
                SELog.e(t);
            }
            if(running && !initializing && frameReady) loadNextFrame();
        }
    }
    private void loadNextFrame() {
        frameTask = new FrameTask(this);
        sExecutor.execute(frameTask);
        // Later draws before the Invalidator runs reuse the current frame without starting another
        // task.
        frameReady = false;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }
    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
    static class Invalidator implements Runnable {
        final LazyAnimatedDrawable drawable;
        private Frame frame;
        public Invalidator(LazyAnimatedDrawable drawable, Frame frame) {
            this.drawable = drawable;
            this.frame = frame;
        }
        @Override
        public void run() {
            // Runs on the handler's thread, so the frame swap and the redraw happen there rather
            // than on the pool thread.
            drawable.frame = frame;
            drawable.frameReady = true;
            drawable.invalidateSelf();
        }
    }
    static class FrameTask implements Runnable {
        final LazyAnimatedDrawable drawable;
        private boolean started;
        private long startTime;
        public FrameTask(LazyAnimatedDrawable drawable) {
            this.drawable = drawable;
            started = true;
            startTime = System.currentTimeMillis();
        }
        @Override
        public void run() {
            Frame frame = drawable.reader.next();
            if(frame != null) {
                // Waits the new frame's delay minus the time spent reading: a delay of 100 ms
                // after a 30 ms read posts in 70 ms, and a 150 ms read gives -50, clamped to 0. If
                // the reader returns null while the shown frame has index 0, the animation is
                // stopped.
                int waitTime = frame.delay - (int)(System.currentTimeMillis() - startTime);
                drawable.handler.postDelayed(new Invalidator(drawable, frame), Math.max(waitTime, 0));
            }
            else if(drawable.frame != null && drawable.frame.index == 0)
                drawable.setRunning(false);
            started = false;
        }
    }
    private FrameCallback frameCallback = new FrameCallback() {
        @Override
        public void onFrameCreated(Frame frame) {
            if(frame == null || frame.bitmap == null)return;
            // Frame 0 is always shown; later frames only when the drawable will animate.
            if(frame.index == 0 || willAnimate()) {
                // The shown frame's delay times the index gap: shown index 2 with delay 40 and new
                // index 5 gives 120 ms.
                int delay = delayBetweenFrames(LazyAnimatedDrawable.this.frame, frame.index);
                // For a gap of at most one frame, time since the new frame was created is
                // subtracted: a delay of 40 for a frame created 15 ms ago posts in 25 ms.
                if(delay <= LazyAnimatedDrawable.this.frame.delay)
                    delay -= (int) (System.currentTimeMillis() - frame.createdTime);
                handler.postDelayed(new Invalidator(LazyAnimatedDrawable.this, frame), delay);
            }
            nextIndex = frame.index + 1;
        }
        private int delayBetweenFrames(Frame previous, int newIndex) {
            return previous == null ? 0 : (newIndex - previous.index) * previous.delay;
        }
        @Override
        public void onFinish() {
            // Nothing to hand over if no frame is shown.
            if(LazyAnimatedDrawable.this.frame == null)
                return;
            // Waits until the last created frame would have shown: shown index 1, delay 50,
            // nextIndex 4 gives (3 - 1) * 50 = 100 ms.
            int delay = delayBetweenFrames(LazyAnimatedDrawable.this.frame, nextIndex-1);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    initializing = false;
                    setRunning(willAnimate());
                }
            }, delay);
        }
    };
    public FrameCallback getFrameCallback() {
        return frameCallback;
    }
}
