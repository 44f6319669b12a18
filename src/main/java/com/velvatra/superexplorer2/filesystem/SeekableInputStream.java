/*
 * Builds mark, reset and skip on top of seek, so subclasses implement only seekFile and readImpl.
 * seekSupported controls all three and holds whenever the length is not negative. The nested
 * Wrapper reads from a supplied InputStream and counts single-byte reads itself.
 */
package com.velvatra.superexplorer2.filesystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream that implements mark, reset and skip through {@link #seek(long, int)}.
 * Seeking is supported only when the stream length is known.
 */
public abstract class SeekableInputStream extends SEInputStream {

    /**
     * Starts at 0, so reset without an earlier mark returns to the start.
     */
    private long mMarkPosition;

    public SeekableInputStream(SEFile seFile,Callback callback) {
        super(seFile, callback);
    }

    public SeekableInputStream(long length, Callback callback) {
        super(length, callback);
    }

    @Override
    public void mark(int readLimit) {
        // The read limit is ignored, so the mark stays valid however far the stream moves.
        mMarkPosition = mStreamPosition;
    }

    @Override
    public boolean markSupported() {
        return seekSupported();
    }

    @Override
    public boolean skipSupported() {
        return seekSupported();
    }

    @Override
    public synchronized void reset() throws IOException {
        seek(mMarkPosition, SEEK_SET);
    }

    @Override
    public long skip(long n) throws IOException {
        // Moves relative to the current position. From position 100, skip(50) seeks the file to
        // 150 and sets the position to 150. n is returned unchanged, with no check against the end
        // of the data.
        seek(n, SEEK_CUR);
        return n;
    }

    @Override
    public boolean seekSupported() {
        // A length of -1, as used for unknown sizes, turns off seek, skip and mark together.
        return length() >= 0;
    }

    public static abstract class Wrapper extends SeekableInputStream {

        protected InputStream mInputStream;

        public Wrapper(SEFile seFile, Callback callback, InputStream is) {
            super(seFile, callback);
            mInputStream = is;
        }

        @Override
        public SEInputStream reopen() throws IOException {
            // Returns null rather than a new stream, so callers must handle null.
            return null;
        }

        @Override
        protected int readImpl(byte[] buffer, int offset, int count) throws IOException {
            return mInputStream.read(buffer, offset, count);
        }

        @Override public int read() throws IOException {
            int c = mInputStream.read();
            // the end of the stream does not move the position
            if (c >= 0) {
                // The base class advances the position only in read(byte[], int, int), so
                // single-byte reads are counted here.
                mStreamPosition ++;
            }
            return c;
        }

        @Override
        public void close() throws IOException {
            mInputStream.close();
            super.close();
        }
    }
}
