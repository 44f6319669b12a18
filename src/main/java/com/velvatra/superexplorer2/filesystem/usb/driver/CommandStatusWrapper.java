/*
 * Holds the 13-byte little-endian status block returned after a mass-storage command. The caller
 * fills the array from getBuffer, and isCompleted then parses it.
 */
package com.velvatra.superexplorer2.filesystem.usb.driver;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandStatusWrapper {
    public static final int MS_CSW_SIGNATURE = 1396855637;
    public static final int SIZE = 13;
    private int dataTransferResidue;
    private ByteBuffer mBuffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
    private int signature;
    private byte status;
    private int tag;

    public byte[] getBuffer() {
        return this.mBuffer.array();
    }

    public int size() {
        return SIZE;
    }

    /**
     * Fields are read in order from offset 0, and the status is the final byte at offset 12.
     */
    private void unpack() {
        ((Buffer) this.mBuffer).rewind();
        this.signature = this.mBuffer.getInt();
        this.tag = this.mBuffer.getInt();
        this.dataTransferResidue = this.mBuffer.getInt();
        this.status = this.mBuffer.get();
    }

    public boolean isCompleted() {
        // signature starts at 0, so the first call parses the buffer, and status 0 counts as
        // success.
        if (this.signature == 0) {
            unpack();
        }
        return this.status == (byte) 0;
    }
}
