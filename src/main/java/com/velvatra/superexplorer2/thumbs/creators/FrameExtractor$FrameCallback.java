package com.velvatra.superexplorer2.thumbs.creators;

import com.velvatra.superexplorer2.thumbs.frame.Frame;

/**
 * A frame passed in may be null or have no bitmap.
 */
public interface FrameExtractor$FrameCallback {

    void onFrameCreated(Frame frame);

    void onFinish();
}
