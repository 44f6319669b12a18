/*
 * Output stream that forwards each write to a RandomAccessFile at its current pointer, so a bitmap
 * can be compressed straight into the frame file.
 */
package com.velvatra.superexplorer2.thumbs.frame;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FrameOutputStream extends OutputStream {
	private RandomAccessFile file;
	
	public FrameOutputStream(RandomAccessFile out){
		file = out;
	}
	
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException{
		file.write(buffer, offset, length);
	}

	@Override
	public void write(int oneByte) throws IOException {
		file.write(oneByte);		
	}
}
