/*
 * Wraps a stream for reading 32-bit little-endian ints one at a time for the binary XML parser;
 * the array and skip helpers only repeat readInt, so any end of stream surfaces as EOFException.
 */
package com.velvatra.superexplorer2.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian 32-bit ints from a stream.
 */
class IntReader {
    private final InputStream mStream;

    IntReader(InputStream stream) {
        mStream = stream;
    }

    int readInt() throws IOException {
        int b0 = mStream.read();
        int b1 = mStream.read();
        int b2 = mStream.read();
        int b3 = mStream.read();
        // A read past the end gives -1, which makes the combined OR negative.
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new EOFException();
        }
        // Lowest byte first: bytes 03 00 08 00 give 0x00080003.
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    int[] readIntArray(int length) throws IOException {
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = readInt();
        }
        return array;
    }

    void skipInts(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            readInt();
        }
    }

    void close() throws IOException {
        mStream.close();
    }
}
