// Stand-in replacing ganymed-ssh2's SFTPInputStream (served relocated as com.trilead.ssh2), not
// the real one: the served class has no seek(long). Reads the remote file at an offset that
// skip and seek move.
package com.trilead.ssh2;

import java.io.IOException;
import java.io.InputStream;

public class SFTPInputStream extends InputStream {

	private final SFTPv3FileHandle mHandle;
	private long mOffset;

	public SFTPInputStream(SFTPv3FileHandle handle) {
		mHandle = handle;
	}

	/** Reads at most len bytes (the SFTP client takes up to 32768 at once); -1 at the end. */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = mHandle.getClient().read(mHandle, mOffset, b, off, len);
		if (n > 0) {
			mOffset += n;
		}
		return n;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		return n <= 0 ? -1 : b[0] & 0xff;
	}

	/** Moves the read offset; nothing is read, so this always skips n. */
	@Override
	public long skip(long n) {
		mOffset += n;
		return n;
	}

	/** Sets the read offset to an absolute position in the file. */
	public void seek(long position) {
		mOffset = position;
	}

	@Override
	public void close() throws IOException {
		mHandle.getClient().closeFile(mHandle);
	}
}
