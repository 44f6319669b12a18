package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SeekableInputStream;
import com.trilead.ssh2.SFTPInputStream;

import java.io.IOException;

/**
 * Seekable stream over an SFTP file that keeps its connection bundle acquired until closed.
 */
public class SFTPFileSystem$ChannelInputStream extends SeekableInputStream {

	private static final int MAX_BUFFER_SIZE = 32 * 1024;

	private SFTPFileSystem$ConnectionBundle mConnectionBundle;

	private SFTPInputStream mStream;

	public SFTPFileSystem$ChannelInputStream(SEFile seFile, SFTPInputStream stream, SFTPFileSystem$ConnectionBundle connectionBundle) {
		super(seFile, null);
		mStream = stream;
		mConnectionBundle = connectionBundle;
	}

	@Override
	protected int readImpl(byte[] b, int off, int len) throws IOException {
		// Check max read size that can be read at once from stream
		if (len > MAX_BUFFER_SIZE) {
			// Read buffer in chunks
			int count = 0;
			// Reads larger than 32 KiB are split, e.g. len 80000 runs 3 cycles of 32768, 32768 and
			// 14464. A short read ends the loop, so fewer than len bytes may be returned.
			int cycles = (int) Math.ceil(len * 1.0 / MAX_BUFFER_SIZE);
			int bytesLeft = len;
			for (int i = 0; i < cycles; i++) {
				int size = Math.min(MAX_BUFFER_SIZE, bytesLeft);
				// The offset i*MAX_BUFFER_SIZE matches the bytes read so far only because a short
				// read stops the loop.
				int cur = mStream.read(b, (i * MAX_BUFFER_SIZE) + off, size);
				if (cur < 0) { // EOF reached
					return count > 0 ? count : -1;
				}
				bytesLeft -= cur;
				count += cur;
				if (cur < size) { // Short read
					break;
				}
			}
			return count;
		} else {
			return mStream.read(b, off, len);
		}
	}

	@Override
	public void close() throws IOException {
		// Release schedules the idle close 10 s later.
		mConnectionBundle.release();
		mStream.close();
	}

	@Override
	public SEInputStream reopen() throws IOException {
		return null;
	}

	@Override
	public int read() throws IOException {
		int result = mStream.read();
		mStreamPosition++;
		return result;
	}

	@Override
	protected void seekFile(long byteOffset) throws IOException {
		mStream.seek(byteOffset);
	}

}
