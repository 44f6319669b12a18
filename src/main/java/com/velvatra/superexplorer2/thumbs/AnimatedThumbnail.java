/*
 * Abstract base for thumbnails that play frames: subclasses supply a callback that receives new
 * frames and map start, stop and forced starts onto their own drawable.
 */
package com.velvatra.superexplorer2.thumbs;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.creators.FrameExtractor.FrameCallback;

public abstract class AnimatedThumbnail extends Thumbnail{
    /**
     * Read once when the class loads, defaulting to true.
     */
    public static boolean ENABLED = Preferences.get("animate_thumbs", true);
    public AnimatedThumbnail(StringIdentity identity) {
        super(identity);
    }
    public abstract FrameCallback getCallback();
    public abstract void setRunning(boolean running);
    public abstract void forceRunning();
}
