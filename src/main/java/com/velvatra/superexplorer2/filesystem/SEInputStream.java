package com.velvatra.superexplorer2.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Base stream that tracks position and reports progress. Subclasses supply readImpl, seekFile and
 * reopen.
 */
public abstract class SEInputStream extends InputStream {

    public static final int SEEK_SET = 0;
    public static final int SEEK_CUR = 1;
    public static final int SEEK_END = 2;

    public static SEInputStream emptyStream () {
        // Backed by a stub file, so length() is 0 and every read returns -1.
        return new SEInputStream(SEFile.stub(), new Callback()) {

            @Override
            public SEInputStream reopen() throws IOException {
                return emptyStream();
            }

            @Override
            protected void seekFile(long position) throws IOException {

            }

            @Override
            protected int readImpl(byte[] buffer, int offset, int count)
                    throws IOException {
                return -1;
            }

            @Override
            public int read() throws IOException {
                return -1;
            }
        };
    }

    protected Callback mCallback;
    protected long mStreamPosition;
    private boolean mClosed;
    private long mTotalRead;
    private final long mLength;
    private SEFile mFile;

    public SEInputStream(SEFile seFile, Callback callback) {
        // Length is taken from the file size once, at construction.
        this(seFile.getSize(), callback);
        mFile = seFile;
    }

    public SEInputStream(long length, Callback callback) {
        mLength = length;
        setCallback(callback);
    }

    public SEFile getFile() {
        return mFile;
    }

    public void setFile(SEFile file) {
        mFile = file;
    }

    public long getModificationDate() {
        // With no file attached, the current time is reported.
        return mFile == null ? System.currentTimeMillis() : mFile.getTimestamp();
    }

    /**
     * Sets a callback to report read and interrupt events
     * @param callback Callback, could be null
     */
    public void setCallback(Callback callback) {
        // A null callback is replaced by a default one, so mCallback is never null after this.
        if (callback == null) {
            mCallback = new Callback();
        } else {
            mCallback = callback;
        }
    }

    /**
     * Returns callback associated with this stream
     * @return Callback
     */
    public Callback getCallback() {
        return mCallback;
    }

    @Override
    public final int read(byte[] buffer, int offset, int count) throws IOException {
        int result = readImpl(buffer, offset, count);
        // -1 at the end of the stream must not move the position back
        if (result > 0) {
            mStreamPosition += result;
        }

        // Only bytes past the furthest position reached are counted. Example: total 100, seek back
        // to 40, read 30; position is 70, read is 0, and the total stays 100.
        int read = (int) Math.max(mStreamPosition - mTotalRead, 0);
        mTotalRead += read;

        try {
            if (mCallback != null) {
                // Called on every read, even for zero bytes or end of stream, so the interrupt
                // check runs each time.
                mCallback.onRead(read, mTotalRead);
            }
        } catch (InterruptedIOException e) {
            if (mCallback != null) {
                // onInterrupt runs before the exception is passed on.
                mCallback.onInterrupt();
            }
            throw e;
        }

        return result;
    }



    /**
     * Returns true if this stream is closed
     */
    public final boolean isClosed() {
        return mClosed;
    }

    /**
     * Creates a new instance of this stream
     */
    public abstract SEInputStream reopen() throws IOException;

    /**
     * Indicates whether random skip supported
     */
    public boolean skipSupported() {
        return false;
    }

    /**
     * Indicates whether file seeking/setting new position is supported
     */
    public boolean seekSupported() {
        return false;
    }

    /**
     * Get original file size in bytes
     */
    public long length() {
        return mLength;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }

    @Override
    public long skip(long n) throws IOException {
        if (!skipSupported()) {
            throw new IOException("Skip not supported");
        }
        long oldPos = mStreamPosition;

        // seekFile runs before the position changes, so if it throws the position is left
        // unchanged. The return value is always n.
        seekFile(mStreamPosition + n);
        mStreamPosition += n;
        return mStreamPosition - oldPos;
    }

    /**
     * Moves file position to the specified offset
     * @param offset Offset in bytes relative to origin
     * @param origin Origin, {@link #SEEK_SET}, {@link #SEEK_CUR}, or {@link #SEEK_END}
     * @return New position in file.
     */
    public long seek(long offset, int origin) throws IOException {
        if (!seekSupported()) {
            throw new IOException("Seek not supported!");
        }

        long newPosition;
        switch (origin) {
        case SEEK_SET:
            newPosition = offset;
            break;
        case SEEK_CUR:
            newPosition = offset + mStreamPosition;
            break;
        case SEEK_END:
            newPosition = offset + length();
            break;
        default:
            throw new RuntimeException("Seek: unknown origin: " + origin);
        }

        // Only the file seek is clamped at 0; mStreamPosition keeps the raw value. Example:
        // position 10, seek(-20, SEEK_CUR) seeks the file to 0 and sets the position to -10.
        seekFile(Math.max(0, newPosition));
        mStreamPosition = newPosition;
        return mStreamPosition;
    }

    protected abstract void seekFile(long newPosition) throws IOException;

    protected abstract int readImpl(byte[] buffer, int offset, int count) throws IOException;

    @Override
    public void close() throws IOException {
        mClosed = true;
        super.close();
    }

    @Override
    public int available() throws IOException {
        // Remaining bytes, capped to fit an int.
        return (int) Math.min(length() - mStreamPosition, Integer.MAX_VALUE);
    }

    /**
     * Callback for tracking read events
     */
    public static class Callback {

        /** The thread that created this callback */
        protected Thread mCurrentThread;

        public Callback () {
            // Records the constructing thread. onRead checks that thread, not whichever thread is
            // reading.
            mCurrentThread = Thread.currentThread();
        }

        /**
         * Called after all read operations (chunk by chunk). By default
         * throws {@link InterruptedIOException} if the thread was interrupted.
         *
         * @param read How many bytes were read from the last read event
         * @param total How many bytes were read totally
         * @throws InterruptedIOException Use that to indicate the operation was interrupted
         */
        public void onRead(int read, long total) throws InterruptedIOException {
            // Break the stream operation
            if (mCurrentThread.isInterrupted()) {
                throw new InterruptedIOException();
            }
        }

        /**
         * Executes on interruption events.
         */
        public void onInterrupt() {}
    }

    public interface Filter {

        /**
         * Filter data
         */
        public void filter(byte[] buffer, int offset, int count, long read);
    }
}
