/*
 * Wraps one decoded bitmap: it can write the bitmap to a cache file, builds its drawable on first
 * request, and reports memory from the byte count taken at construction.
 */
package com.velvatra.superexplorer2.thumbs;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.util.SELog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapThumbnail extends Thumbnail {
    private Bitmap bitmap;
    private Drawable drawable;
    private int byteCount;
    public BitmapThumbnail(StringIdentity identity, Bitmap bitmap) {
        super(identity);
        this.bitmap = bitmap;
        // Captured once so the cache's size accounting stays fixed.
        byteCount = bitmap.getByteCount();
    }
    @Override
    public void cache(File cache) {
        FileOutputStream stream = null;
        if(cache == null || bitmap == null)return;
        try {
            stream = new FileOutputStream(cache);
            // ARGB_8888 bitmaps go to PNG, which keeps alpha; others go to JPEG at quality 90, a
            // value PNG ignores.
            bitmap.compress(bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG , 90, stream);
            stream.close();
        } catch (IOException ignore) {
            SELog.w(ignore);
        }
    }

    @Override
    public Drawable getDrawable() {
        // Built once and reused by every later display.
        if(drawable == null)
            drawable = new BitmapDrawable(SEApp.getRes(), bitmap);
        return drawable;
    }

    @Override
    public int getSize() {
        return byteCount;
    }

}
