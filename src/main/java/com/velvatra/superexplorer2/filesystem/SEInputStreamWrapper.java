/*
 * Adapts a plain InputStream to SEInputStream. The create factories reuse a stream that is already
 * an SEInputStream and only attach the callback; anything else is wrapped. Reads pass through
 * readImpl to the wrapped stream, and seeking does nothing. Streams built with a FileSystem can be
 * reopened by reading the file again through it. Streams built only from a stream and a length
 * cannot be reopened and report skipping as unsupported.
 */
package com.velvatra.superexplorer2.filesystem;

import com.velvatra.superexplorer2.common.exceptions.SEException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Primitive {@link InputStream} wrapper. Does not have its own implementation
 * for file seeking
 */
public class SEInputStreamWrapper extends SEInputStream {

    public static SEInputStream create(SEFile file, FileSystem fs, Callback callback)
            throws SEException {
        // Opens the file through the file system and hands the stream to the overload below.
        return create(file, fs, fs.read(file), callback);
    }

    public static SEInputStream create(SEFile file, FileSystem fs, InputStream is,
            Callback callback) throws SEException {
        SEInputStream seis;
        if (is instanceof SEInputStream) {
            seis = (SEInputStream) is;
            seis.setCallback(callback);
        } else {
            seis = new SEInputStreamWrapper(file, fs, is, callback);
        }
        return seis;
    }

    public static SEInputStream wrap (InputStream is) {
        return wrap(is, -1);
    }

    public static SEInputStream wrap (InputStream is, long length) {
        // An existing SEInputStream is returned as is, ignoring the given length.
        return is instanceof SEInputStream ? ((SEInputStream) is) :
                new SEInputStreamWrapper(is, length);
    }

    private InputStream mWrappedStream;
    private FileSystem mFileSystem;

    SEInputStreamWrapper(SEFile seFile, FileSystem fs, InputStream is, Callback callback) {
        super(seFile, callback);
        mWrappedStream = is;
        mFileSystem = fs;
    }

    public SEInputStreamWrapper(InputStream is) {
        this(is, -1);
    }

    public SEInputStreamWrapper(InputStream is, long length) {
        // No FileSystem is set here, so reopen() throws and skipSupported() returns false for such
        // streams.
        super(length, new Callback());
        mWrappedStream = is;
    }

    @Override
    public SEInputStream reopen() throws IOException {
        if (mFileSystem == null) {
            throw new IOException("Can't reopen the stream");
        }

        try {
            // Reads the file again from the start through the file system and keeps the same
            // callback.
            return create(getFile(), mFileSystem, mCallback);
        } catch (SEException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void seekFile(long newPosition) throws IOException {}

    @Override
    protected int readImpl(byte[] buffer, int offset, int count) throws IOException {
        return mWrappedStream.read(buffer, offset, count);
    }

    @Override
    public boolean skipSupported() {
        return mFileSystem != null && mFileSystem.isStreamSkippingSupported();
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads go through read(byte[], int, int) for position tracking and the callback.
        byte[] single = new byte[1];
        int n = read(single, 0, 1);
        // A read of zero or fewer bytes is reported as end of stream. The mask maps a signed byte
        // to 0..255, so byte -1 becomes 255.
        return n <= 0 ? -1 : (single[0] & 0xff);
    }

    @Override
    public void close() throws IOException {
        // The base class closes first and the wrapped stream is closed afterwards.
        super.close();
        mWrappedStream.close();
    }

    @Override
    public int available() throws IOException {
        return mWrappedStream.available();
    }

    @Override
    public void mark(int readlimit) {
        mWrappedStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return mWrappedStream.markSupported();
    }

    @Override
    public synchronized void reset() throws IOException {
        mWrappedStream.reset();
    }

    @Override public long skip(long count) throws IOException {
        // Delegates straight to the wrapped stream instead of going through read(byte[], int,
        // int).
        return mWrappedStream.skip(count);
    }
}
