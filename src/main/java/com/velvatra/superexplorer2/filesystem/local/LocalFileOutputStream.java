/*
 * Writes to a RandomAccessFile supplied by the caller, passing each write and seek straight
 * through, and asks the MediaScanner singleton to scan the file when the stream is closed.
 */
package com.velvatra.superexplorer2.filesystem.local;

import com.velvatra.superexplorer2.files.MediaScanner;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class LocalFileOutputStream extends OutputStream {
    private SEFile mFile;
    private RandomAccessFile mRaf;

    /**
     * The stream takes over raf: close() closes it, so the caller must not close it separately.
     */
    public LocalFileOutputStream(SEFile file, RandomAccessFile raf) {
        mFile = file;
        mRaf = raf;
    }

    @Override
    public void close() throws IOException {
        MediaScanner.getInstance().scan(mFile);
        mRaf.close();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        mRaf.write(buffer, offset, count);
    }

    @Override
    public void write(int oneByte) throws IOException {
        mRaf.write(oneByte);
    }

    /**
     * Moves the write position; the next write overwrites from that offset and extends the file if
     * the offset lies past its end.
     */
    public void seek(long offset) throws IOException {
        mRaf.seek(offset);
    }
}
