/*
 * Parses the 8-byte READ CAPACITY(10) reply, which the caller writes into the array from
 * getBuffer. Each getter unpacks on first use, detected by the -1 starting values.
 */
package com.velvatra.superexplorer2.filesystem.usb.driver;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SCSICapacity {
    public static final int SIZE = 8;
    private int blockSize = -1;
    private long blocks = -1;
    /**
     * Keeps ByteBuffer's default big-endian order, unlike the wrappers, because SCSI replies are
     * big-endian.
     */
    private ByteBuffer mByteBuffer = ByteBuffer.allocate(8);

    public byte[] getBuffer() {
        return this.mByteBuffer.array();
    }

    public int size() {
        return 8;
    }

    public long getBlocksCount() {
        if (this.blocks < 0) {
            unpack();
        }
        return (long) this.blocks;
    }

    public long getBlockSize() {
        if (this.blockSize < 0) {
            unpack();
        }
        return (long) this.blockSize;
    }

    private void unpack() {
        ((Buffer) this.mByteBuffer).rewind();
        // the device answers with the address of its last block, an unsigned 32-bit number
        this.blocks = (this.mByteBuffer.getInt() & 0xFFFFFFFFL) + 1;
        this.blockSize = this.mByteBuffer.getInt();
    }
}
