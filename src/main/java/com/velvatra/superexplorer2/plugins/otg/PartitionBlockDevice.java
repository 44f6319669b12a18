package com.velvatra.superexplorer2.plugins.otg;

import com.velvatra.superexplorer2.filesystem.usb.MassStorageException;
import com.velvatra.superexplorer2.filesystem.usb.Partition;

import java.io.IOException;
import java.nio.ByteBuffer;

import de.waldheinz.fs.BlockDevice;

/**
 * fat32-lib block device over a USB partition; offsets are bytes from the partition's start.
 */
class PartitionBlockDevice implements BlockDevice {
    private final Partition mPartition;
    private boolean mClosed;

    PartitionBlockDevice(Partition partition) {
        mPartition = partition;
    }

    @Override
    public long getSize() {
        // The partition runs from its first block to the end of the device.
        return mPartition.getDeviceCapacity() - (long) mPartition.mLBABegin * mPartition.getBlockSize();
    }

    @Override
    public void read(long devOffset, ByteBuffer dest) throws IOException {
        byte[] data = new byte[dest.remaining()];
        try {
            mPartition.read(devOffset, data, 0, data.length);
        } catch (MassStorageException e) {
            throw new IOException(e.getMessage(), e);
        }
        dest.put(data);
    }

    @Override
    public void write(long devOffset, ByteBuffer src) throws IOException {
        byte[] data = new byte[src.remaining()];
        src.get(data);
        try {
            mPartition.write(devOffset, data, 0, data.length);
        } catch (MassStorageException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void flush() {
        // Writes go to the device at once.
    }

    @Override
    public int getSectorSize() {
        return mPartition.getBlockSize();
    }

    /**
     * Leaves the partition mounted; it is unmounted with its USB device.
     */
    @Override
    public void close() {
        mClosed = true;
    }

    @Override
    public boolean isClosed() {
        return mClosed;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
