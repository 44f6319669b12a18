/*
 * Serves a fixed byte array, either PNG-encoded from a Bitmap or given directly, as a StreamSource
 * that reports type image/png; each read copies straight from the array, starting at the current
 * file position.
 */
package com.velvatra.superexplorer2.files.stream;

import android.graphics.Bitmap;

import com.velvatra.superexplorer2.common.exceptions.SEException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapSource extends StreamSource {

    private byte[] data;

    public BitmapSource(Bitmap bitmap, String path) {
        super(path);
        // Encode the bitmap once as PNG and serve it from memory
        ByteArrayOutputStream stream = new ByteArrayOutputStream(bitmap.getHeight()*bitmap.getWidth());
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        data = stream.toByteArray();
    }

    public BitmapSource(byte[] data, String path) {
        super(path);
        this.data = data;
    }

    @Override
    protected void seek(long position) throws IOException, SEException {

    }

    @Override
    public StreamSource duplicate() {
        return new BitmapSource(data, getPath());
    }

    @Override protected void closeImpl() {
        data = null;
    }

    @Override protected int readImpl(byte[] buffer, int offset, int length) throws IOException {
        final int filePosition = (int) getFilePosition();
        final int dataLength = (int) length();
        if (filePosition >= dataLength) return -1;
        if (length == 0) return 0;

        // With 10 bytes held, position 7 and 5 bytes requested, the length is clamped to 3 and
        // bytes 7 to 9 are copied; at position 10 or beyond, -1 signals end of data.
        if (dataLength - filePosition < length) {
            length = (int) (dataLength - filePosition);
        }

        System.arraycopy(data, (int) getFilePosition(), buffer, offset, length);
        return length;
    }

    @Override public String getMimeType() {
        return "image/png";
    }

    @Override public long length() {
        return data.length;
    }
}
