/*
 * Presents an already open FileInputStream or FileOutputStream as a RandomAccessFile by swapping
 * the superclass's descriptor for the stream's. RandomAccessFile reads, writes and seeks then act
 * on the stream's file.
 */
package com.velvatra.superexplorer2.filesystem;

import com.velvatra.superexplorer2.util.Reflection;

import android.system.ErrnoException;
import android.system.Os;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileStream extends RandomAccessFile {
	private Closeable mStream;
	
	public RandomAccessFileStream(FileOutputStream out) throws IOException {
		this(out, out.getFD());
	}
	
	public RandomAccessFileStream(FileInputStream in) throws IOException {
		this(in, in.getFD());
	}
	
	private RandomAccessFileStream(Closeable in, FileDescriptor fd) throws FileNotFoundException {
		// The superclass can only be built from a path, so a file is opened and its own descriptor
		// closed before the stream's descriptor is set into the fd field.
		super("/sdcard/foo", "rw");
		try {
			Os.close(getFD());
		} catch (IOException | ErrnoException e) {
			// the placeholder descriptor could not be closed
		}
		Reflection.setField(this, "fd", fd);
		// setting a superclass a field like this might be dangerous!
		mStream = in;
	}
	
	@Override
	public void close() throws IOException {
		// The superclass closes the shared descriptor, and then the wrapped stream is closed.
		super.close();
		mStream.close();
	}
}
