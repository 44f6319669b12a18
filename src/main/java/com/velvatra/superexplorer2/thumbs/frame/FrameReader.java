/*
 * Reads a frame file back as an endless loop of bitmaps. Each record starts with a four-byte
 * length, and its body is either a bare PNG or JPEG image or a four-byte delay followed by the
 * image. next finds the record end through nextFramePointer, decodes the record in readFrame and
 * then seeks to that end. When an end lies past the known length, the file size is re-read and
 * reading wraps to the first record, so frames appended while reading are picked up.
 */
package com.velvatra.superexplorer2.thumbs.frame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class FrameReader {
	private RandomAccessFile file;
	private long length;
	private int frameIndex;
	
	private File source;
	
	public FrameReader(File file) throws IOException{
		
		this.file = new RandomAccessFile(file, "r");
		this.length = file.length();

		source = file;
	}

	static final byte [] PNG_SIG = {(byte)0x89, (byte)'P', (byte)'N', (byte)'G', (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A};
    static final byte [] JPG_SIG = {(byte)0xFF, (byte)0xD8, (byte)0xFF};
	
	@Override
	protected void finalize() throws Throwable{
		super.finalize();

		if(file != null){
			file.close();
		}
	}

	/**
	 * Releases the file; later reads find no frame.
	 */
	public void close(){
		Utils.closeStream(file);
	}

	public Frame next(){
		return nextFrame();
	}

	public boolean hasNext(){
		try {
			// Compares against the length captured at open or at the last wrap, not the current
			// file size.
			return file.getFilePointer() < length;
		} catch (IOException e) {
			return false;
		}
	}

	private Frame nextFrame(){
		Frame frame = null;

		try {
			frame = readFrame(nextFramePointer());
		} catch (EOFException e){
			// no more frames
		} catch (IOException e) {
			SELog.w(e);
		}

		return frame;
	}

	private int nextFramePointer() throws IOException{
		int fp = 0;

		try{
			fp = endPointer();

			// A record ending past the known length is treated as incomplete, so the size is
			// refreshed and reading restarts at offset zero.
			if(fp >= length){
				// let's try again from the beginning
				source = new File(source.getPath());
				length = source.length();

				file.seek(0);

				fp = endPointer();
				frameIndex = 0;
			}else {
				frameIndex ++;
			}
		}catch(EOFException e){
			// if we started from 0, throw the exception
			if(frameIndex == 0){
				throw e;
			}

			// else try again but from beginning
			file.seek(0);

			fp = endPointer();
			frameIndex = 0;
		}

		return fp;
	}

	private int endPointer() throws IOException{
		// Adds the length prefix to the position just after it to get the absolute end of the
		// body; a prefix of 500 read at offset 0 leaves the pointer at 4, so the end is 504.
		return (int) (file.readInt() + file.getFilePointer());
	}

	private Frame readFrame(long end){
		Frame frame = new Frame();
		InputStream inputStream = null;

		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			inputStream = new BufferedInputStream(new FrameInputStream(file, end));

			byte [] b = new byte[Math.max(PNG_SIG.length, JPG_SIG.length)];
			// Peeks at the header and rewinds, so the decoder still sees it when the record is a
			// bare image.
			inputStream.mark(b.length + 1);
			inputStream.read(b);
			inputStream.reset();

			if(isPlainImage(b)){
				frame.delay = 1000;
			}else{
				// Otherwise the first four bytes are the big-endian delay and are skipped before
				// decoding.
				inputStream.skip(4);
				frame.delay = ByteBuffer.wrap(b).getInt();
			}

			Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

			if(bitmap == null){
				return null;
			}

			frame.bitmap = bitmap;
			frame.width = options.outWidth;
			frame.height = options.outHeight;
			frame.index = frameIndex;
		}catch(Exception e){
			SELog.w(e);
			return null;
		} finally {
			Utils.closeStream(inputStream);
			try {
				// Seeking to end keeps the next read aligned on the following length prefix,
				// however many bytes the decoder consumed or whether it failed.
				file.seek(end);
			} catch (IOException e) {
				SELog.w(e);
			}
		}	    	

		return frame;
	}

	private static boolean isPlainImage(byte [] header){
		boolean isPng = true;
		boolean isJpg = true;

		for(int i = 0; i < JPG_SIG.length; i ++){
			isJpg &= (header[i] == JPG_SIG[i]);
		}

		// The PNG signature is only checked when the JPEG signature did not match.
		if(!isJpg){
			for(int i = 0; i < PNG_SIG.length; i ++){
				isPng &= (header[i] == PNG_SIG[i]);
			}
		}

		return isPng | isJpg;
	}
}
