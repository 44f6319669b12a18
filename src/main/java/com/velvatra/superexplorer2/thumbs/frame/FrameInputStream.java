/*
 * Input stream over a RandomAccessFile that stops at an absolute file position, so one frame
 * record can be decoded without reading into the next.
 */
package com.velvatra.superexplorer2.thumbs.frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FrameInputStream extends InputStream {
	private long consumed;
	private long limit;
	private RandomAccessFile file;
	
	public FrameInputStream(RandomAccessFile file, long limit) throws IOException{
		this.file = file;
		this.limit = limit;
		// consumed starts at the current pointer, so limit is an absolute file offset rather than
		// a byte count.
		consumed = file.getFilePointer();
	}
	
	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException{
		if(consumed >= limit){
			return -1;
		}
		
		int toRead = count;
		// Shrinks the request so a read never goes past limit.
		if(consumed + count > limit){
			toRead = (int) (limit - consumed);
		}
		
		count = file.read(buffer, offset, toRead);
		consumed += count;
		
		return count;
	}

	@Override
	public int read() throws IOException{
		if(consumed >= limit){
			return -1;
		}
		
		int b = file.read();
		consumed ++;
		
		return b;
	}
}
