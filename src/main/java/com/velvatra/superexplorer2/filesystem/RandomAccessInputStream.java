/*
 * Adapts a RandomAccessFile to SeekableInputStream. Bulk reads, single-byte reads and seeks go
 * straight to the file, while the base class is built from either the SEFile or a known size.
 */
package com.velvatra.superexplorer2.filesystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessInputStream extends SeekableInputStream  {
	RandomAccessFile mRandomAccessFile;

	public RandomAccessInputStream(SEFile file, RandomAccessFile randomAccessFile, Callback cb) throws FileNotFoundException {
		super(file, cb);
		mRandomAccessFile = randomAccessFile;
	}

	public RandomAccessInputStream(long size, RandomAccessFile randomAccessFile, Callback cb) throws FileNotFoundException {
		super(size, cb);
		mRandomAccessFile = randomAccessFile;
	}

	@Override
	public SEInputStream reopen() throws IOException {
		// The new stream reuses the same RandomAccessFile and callback instead of opening the file
		// again.
		return new RandomAccessInputStream(getFile(), mRandomAccessFile, mCallback);
	}

	@Override
	protected int readImpl(byte[] buffer, int offset, int length)
			throws IOException {
		return mRandomAccessFile.read(buffer, offset, length);
	}

	@Override
	protected void seekFile(long offset) throws IOException {
		// Seeks again until the file pointer reports the requested offset.
		while(mRandomAccessFile.getFilePointer() != offset)
			mRandomAccessFile.seek(offset);
	}

	@Override
	public int read() throws IOException {
		int ret = mRandomAccessFile.read();
		// At end of file, read returns -1 and mStreamPosition stays unchanged.
		if (ret != -1)
			mStreamPosition++;
		return ret;
	}

	@Override
	public void close() throws IOException {
		super.close();
		mRandomAccessFile.close();
	}

	@Override
	public boolean seekSupported() {
		return true;
	}

}
