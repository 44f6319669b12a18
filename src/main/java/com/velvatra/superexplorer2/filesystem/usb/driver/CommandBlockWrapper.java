/*
 * Builds the 31-byte little-endian command block sent ahead of a mass-storage data transfer. The
 * constructor writes the signature, the direction flag and the LUN. The setters patch the tag, the
 * length and the command bytes at fixed offsets, so they may be called in any order. toBytes
 * returns the buffer's own backing array.
 */
package com.velvatra.superexplorer2.filesystem.usb.driver;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandBlockWrapper {
    public static final int SIZE = 31;
    private byte LUN;
    private byte[] SCSICommandData;
    private byte SCSICommandLength;
    private int dataTransferLength;
    private byte flags;
    /**
     * Offsets are tag 4, transfer length 8, flags 12, LUN 13, command length 14 and command bytes
     * from 15, so at most 16 command bytes fit before put overflows.
     */
    private ByteBuffer mCommandData = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
    private int signature = CommandFactory.MS_CBW_SIGNATURE;
    private int tag;

    public CommandBlockWrapper(byte lun, boolean isDataIn) {
        this.LUN = lun;
        this.flags = (byte) (isDataIn ? 128 : 0);
        ((Buffer) mCommandData).rewind();
        mCommandData.putInt(signature);
        mCommandData.put(12, this.flags);
        mCommandData.put(13, this.LUN);
    }

    public void setTag(int currentTag) {
        this.tag = currentTag;
        this.mCommandData.putInt(4, this.tag);
    }

    public void setDataTransferLength(int length) {
        this.dataTransferLength = length;
        this.mCommandData.putInt(8, this.dataTransferLength);
    }

    public void setComandData(byte[] commandData) {
        this.SCSICommandData = commandData;
        this.SCSICommandLength = (byte) this.SCSICommandData.length;
        ((Buffer) this.mCommandData).position(14);
        this.mCommandData.put(this.SCSICommandLength);
        this.mCommandData.put(this.SCSICommandData);
    }

    public int length() {
        return SIZE;
    }

    public byte[] toBytes() {
        return this.mCommandData.array();
    }
}
