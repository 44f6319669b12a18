package com.velvatra.superexplorer2.thumbs.frame;

import android.graphics.Bitmap;

/**
 * One frame of an animated thumbnail, as written by FrameWriter and read back by FrameReader.
 */
public class Frame {
	 public int index;	 
	 public long offset;
	 public int delay; // how long the frame is shown
	 
	 public int width;
	 public int height;
	 
	 public Bitmap bitmap;	 	 	 
	 /**
	  * Wall-clock milliseconds at construction.
	  */
	 public long createdTime = System.currentTimeMillis();
	 /**
	  * Wall-clock milliseconds when the frame was first drawn, 0 until then.
	  */
	 public long shownTime;
}
