package com.velvatra.superexplorer2.files.stream;

import com.velvatra.superexplorer2.common.exceptions.SEException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Seekable data served under a path. A source belongs to the request thread that serves it
 * ({@link #getThread()}); the server frees it when the answer is sent.
 */
public abstract class StreamSource extends InputStream {

    private final String mPath;
    private volatile Thread mThread;
    private long mPosition;

    public StreamSource(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public Thread getThread() {
        return mThread;
    }

    public void setThread(Thread thread) {
        mThread = thread;
    }

    /**
     * Current read position.
     */
    public long getFilePosition() {
        return mPosition;
    }

    /**
     * Moves to the given position.
     */
    public void moveTo(long position) throws IOException, SEException {
        seek(position);
        mPosition = position;
    }

    /**
     * Moves back to the start.
     */
    @Override
    public void reset() throws IOException {
        try {
            moveTo(0);
        } catch (SEException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int read = read(b, 0, 1);
        return read <= 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int read = readImpl(buffer, offset, length);
            if (read > 0) {
                mPosition += read;
            }
            return read;
        } catch (SEException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        closeImpl();
    }

    protected abstract void seek(long position) throws IOException, SEException;

    protected abstract int readImpl(byte[] buffer, int offset, int length) throws IOException, SEException;

    protected abstract void closeImpl();

    /**
     * A new source for the same data, with its own position.
     */
    public abstract StreamSource duplicate();

    public abstract String getMimeType();

    public abstract long length();
}
