/*
 * Base of every thumbnail. It counts the views showing it through display and putAway, starting
 * animations after a matching view gets the drawable and stopping them when the count reaches
 * zero. It also records whether the identity is an image or video file and which scale type to
 * use. Subclasses supply the drawable, the byte size and caching.
 */
package com.velvatra.superexplorer2.thumbs;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.io.File;

public abstract class Thumbnail {
    /**
     * Number of display calls not yet matched by putAway; isVisible and the cache's release check
     * read it.
     */
    private int viewCount;
    private boolean picture;
    protected StringIdentity identity;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    public Thumbnail(StringIdentity identity) {
        setItem(identity);
    }
    //return true if the item is an image or video file
    public boolean isPicture() {
        return picture;
    }
    public void setItem(StringIdentity identity) {
        this.identity = identity;
        // Only files named as images or videos count as pictures; directories and non-file
        // identities never do.
        if(identity instanceof SEFile) {
            String name = ((SEFile)identity).getName();
            picture = ((SEFile)identity).isFile() &&
                    (FileTypeHelper.isImage(name) ||
                            FileTypeHelper.isVideo(name));
        }
        else
            picture = false;
    }
    public abstract void cache(File cacheDir);
    public abstract Drawable getDrawable();
    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }
    public void display(ImageView view) {
        // Counted before the tag check, so every display call, matching or not, must be paired
        // with a putAway.
        viewCount ++;
        // A view whose tag no longer equals this identity's string has been reused for another
        // item and is left untouched.
        if(identity.getIdentity().equals(view.getTag())) {
            view.setImageDrawable(getDrawable());
            if(view.getScaleType() != scaleType)
                view.setScaleType(scaleType);
            // Starting is deferred to a later turn of the view's message queue, after the drawable
            // has been set.
            view.post(new Runnable() {

                @Override
                public void run() {
                    playAnimations();
                }
            });
        }
    }
    public Thumbnail setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }
    protected void playAnimations() {}
    protected void stopAnimations() {}
    public abstract int getSize();
    public void putAway() {
        // Clamped at zero, so extra putAway calls cannot go negative; each call that leaves the
        // count at zero stops animations.
        viewCount = Math.max(viewCount - 1, 0);
        if(viewCount == 0)
            stopAnimations();
    }
    /**
     * Called once the cache drops this thumbnail and no view shows it; lets go of open files.
     */
    public void release() {
    }
    public boolean isVisible() {
        return viewCount > 0;
    }
}
