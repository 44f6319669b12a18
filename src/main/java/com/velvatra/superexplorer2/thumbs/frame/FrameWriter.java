/*
 * Appends frame records to a cache file, each made of a 4-byte size, a 4-byte delay and PNG data.
 * The size slot is skipped first and filled in once the compressed length is known.
 */
package com.velvatra.superexplorer2.thumbs.frame;

import android.graphics.Bitmap;

import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FrameWriter {
	private RandomAccessFile file;
	
	public FrameWriter(File dest) throws IOException{
		file = new RandomAccessFile(dest, "rw");
		// Starting at the current length makes each writer add to the frames already in the file.
		file.seek(dest.length());
	}

	public void close(){
		try{
			file.close();
		}catch(IOException e){
			SELog.w(e);
		}
	}

	public void writeNext(Frame frame) throws IOException{
		long startPointer = file.getFilePointer();
		file.seek(startPointer + 4); // 4 bytes for the size

		FrameOutputStream out = null;

		try{
			file.writeInt(frame.delay);

			out = new FrameOutputStream(file);
			frame.bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
		}finally{
			Utils.closeStream(out);
		}

		writeByteCount(startPointer);
	}

	private void writeByteCount(long startPointer) throws IOException{
		long end = file.getFilePointer();
		// written covers the delay plus the image, so a 100-byte PNG gives 104.
		long written = end - (startPointer + 4);

		file.seek(startPointer);
		file.writeInt((int)written);

		file.seek(end);
	}
}
