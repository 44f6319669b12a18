/*
 * Wraps an existing drawable as a thumbnail that has nothing to write to disk.
 */
package com.velvatra.superexplorer2.thumbs;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;

import java.io.File;

public class DrawableThumbnail extends Thumbnail {
    private Drawable drawable;
    public DrawableThumbnail(StringIdentity identity, Drawable drawable) {
        super(identity);
        this.drawable = drawable;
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
        // Estimates memory at 4 bytes per pixel of intrinsic size, e.g. a 48x48 drawable gives
        // 9216.
        return drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4;
    }
}
