/*
 * Samples up to ten frames from a local video at evenly spaced times, scales each to the requested
 * quality, appends it to a cached frame file through FrameWriter and hands it to the callback. The
 * duration is cut into eleven steps, and the stream argument moves the starting step forward, so
 * different streams sample offset times. The writer and retriever are closed in the finally block,
 * and onFinish runs on every path that gets past the local-file check and the cache lookup.
 */
package com.velvatra.superexplorer2.thumbs.creators;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.velvatra.superexplorer2.common.interfaces.StringIdentity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager.Quality;
import com.velvatra.superexplorer2.thumbs.frame.Frame;
import com.velvatra.superexplorer2.thumbs.frame.FrameWriter;
import com.velvatra.superexplorer2.util.SELog;

import java.io.File;

public class VideoThumbnailCreator extends AnimatedThumbnailCreator {
	@Override
	public void createFrames(StringIdentity id, FileSystem fsystem, Quality quality, int stream,
			int frames, FrameExtractor.FrameCallback frameCb) {
		SEFile file = (SEFile)id;
		if(!file.isLocal()){
			// video thumbnails are only created for local files
			return;
		}
		
		File dest = getCachedFile(file, quality);

		// With no cache location there is nothing to write, so the method returns without calling
		// onFinish.
		if(dest == null){
			return;
		}
		
		Bitmap frame;
		MediaMetadataRetriever retriever = null;
		
		FrameWriter writer = null;
		
		try{
							
			retriever = new MediaMetadataRetriever();
	    	retriever.setDataSource(file.getPath());
	    
	    	// duration in microseconds, split into 11 equal steps
	    	long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ) * 1000;
	    	// For an 11,000 ms video this gives 11,000,000 microseconds and a distance of
	    	// 1,000,000; stream 0 starts at 1,000,000, so ten frames cover steps one to ten.
	    	long distance = (duration / 11);
	    	long start = distance * (stream + 1);
	    	int frameCount = (frames > 0 ? Math.min(frames, 10) : 10);
	    
			writer = new FrameWriter(dest);
	    
			int width = 0, height = 0;
			int inSamplesize = 0;
			Frame framed;
	    
	    	for (int i = 0; i < frameCount; i ++ ) {
	    	        			
	    		frame = retriever.getFrameAtTime(start);

	    		// A missing frame is skipped, but its time slot still advances, so the indices of
	    		// the written frames can have gaps.
	    		if(frame != null){
	    			inSamplesize = quality.calculateInSampleSize(frame.getWidth(), frame.getHeight());

	    			// Bitmap size should be scaled down too...
	    			width = frame.getWidth() / inSamplesize;
	    			height = frame.getHeight() / inSamplesize;

	    			framed = new Frame();

	    			framed.bitmap = Bitmap.createScaledBitmap(frame, width, height, false);
	    			framed.index = i;
	    			framed.width = width;
	    			framed.height = height;
	    			framed.delay = 1000;

	    			writer.writeNext(framed);
	    			frameCb.onFrameCreated(framed);

	    			// When no scaling is needed the scaled bitmap can be the source object itself,
	    			// and recycling it would destroy the frame just handed out.
	    			if(framed.bitmap != frame){
	    				frame.recycle();
	    			}
	    		}

	    		start += distance;
	    	}

		}catch(Exception e){
			SELog.w(e);			
		} catch (OutOfMemoryError oom){
			System.gc();
			SELog.e(oom);			
		} finally {
			if(writer != null){
				writer.close();
			}
			if(retriever != null){
				try{
					retriever.release();
				}catch(Exception e){
					SELog.w(e);
				}
			}
			// Runs after success or failure alike, so the callback always learns that frame
			// creation ended.
			frameCb.onFinish();
		}
	}
}
