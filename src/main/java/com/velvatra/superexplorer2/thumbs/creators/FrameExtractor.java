/*
 * Contract for producing animation frames: createFrames passes each frame to the callback and then
 * calls onFinish.
 */
package com.velvatra.superexplorer2.thumbs.creators;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;

import com.velvatra.superexplorer2.thumbs.frame.Frame;
public interface FrameExtractor {
    
    /**
     * The two ints give the starting offset and the number of frames to produce.
     */
    public void createFrames(StringIdentity identity, FileSystem fileSystem, ThumbnailManager.Quality quality, int framesWritten, int framesToWrite, FrameExtractor.FrameCallback callback);

    public interface FrameCallback {

        void onFrameCreated(Frame frame);

        void onFinish();
    }
}
