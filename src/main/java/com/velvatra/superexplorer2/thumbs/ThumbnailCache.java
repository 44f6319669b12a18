/*
 * LRU cache of thumbnails keyed by identity string and weighted by each thumbnail's byte size.
 * Removed or evicted thumbnails that no view shows are released, and postRemove drops an entry two
 * seconds later if it is still unshown then.
 */
package com.velvatra.superexplorer2.thumbs;

import android.util.LruCache;

import com.velvatra.superexplorer2.util.BackgroundLooper;

public class ThumbnailCache extends LruCache<String, Thumbnail> {

    public ThumbnailCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Thumbnail value) {
        // Measured only when an entry is put, so a thumbnail whose size changes must be put again.
        return value.getSize();
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Thumbnail oldValue, Thumbnail newValue) {
        // A thumbnail that no view shows is done with; one still shown keeps reading its frames
        if (oldValue != newValue && !oldValue.isVisible()) {
            oldValue.release();
        }
    }

    public void postRemove(final String key) {
        BackgroundLooper.handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The lookup and the removal happen under the cache's lock, as one step for other
                // code locking it; a thumbnail shown again within the delay is kept.
                synchronized(ThumbnailCache.this) {
                    Thumbnail x = get(key);
                    if(x != null && !x.isVisible())
                        remove(key);
                }
            }
        }, 2000);
    }

}
