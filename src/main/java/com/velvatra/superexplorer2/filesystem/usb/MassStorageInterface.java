/*
 * Drives a USB mass storage device over the bulk-only transport. The constructor picks the mass
 * storage interface and its IN/OUT bulk endpoints, claims it, waits for the unit to become ready,
 * reads its capacity, and then scans the first block for a boot record, an MBR or a GPT to build
 * the partition list. Every device command follows the same three phases: a tagged command block
 * goes out on the write endpoint, data moves on the bulk endpoints, and a status block is read
 * back that must report completion. Reads and writes take byte offsets and split them into whole
 * blocks plus a partial head and tail, using a one-block residue buffer for the partial blocks.
 * Public I/O methods are synchronized on the instance, so transfers on the shared connection never
 * interleave, and after close() every call fails in ensureConnection().
 */
package com.velvatra.superexplorer2.filesystem.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.filesystem.usb.driver.CommandBlockWrapper;
import com.velvatra.superexplorer2.filesystem.usb.driver.CommandFactory;
import com.velvatra.superexplorer2.filesystem.usb.driver.CommandStatusWrapper;
import com.velvatra.superexplorer2.filesystem.usb.driver.SCSICapacity;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.StrongReference;
import com.velvatra.superexplorer2.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MassStorageInterface {

    /**
     * Timeout in milliseconds, applied to every control and bulk transfer.
     */
    public static final int TIMEOUT = 10 * 1000;
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mWriteEndpoint;
    private UsbEndpoint mReadEndpoint;
    private CommandFactory mCommandFactory;
    /**
     * Logical unit addressed by every command; nothing in this class assigns it, so it stays 0.
     */
    private byte mLUN;
    /**
     * One-block scratch buffer shared by partial-block reads and read-modify-write; it is
     * allocated in the constructor once the block size is known.
     */
    private ByteBuffer mResidueBuffer;
    private List<Partition> mPartitions = new ArrayList<Partition>();
    private long mCapacity;
    /**
     * Last tag given to a command block; see tagCommand().
     */
    private int mTag;
    /**
     * Bytes per block, taken from READ CAPACITY or, when that reports zero or less, from the read
     * endpoint's maximum packet size.
     */
    private long mBlockSize;

    public MassStorageInterface(UsbManager usbManager, UsbDevice usbDevice) throws MassStorageException {

        SELog.i("USB device: ", usbDevice);
        mUsbDevice = usbDevice;
        final UsbInterface usbInterface = findMassStorageInterface(mUsbDevice);
        mInterface = usbInterface;

        // Bulk-only transport needs one IN and one OUT endpoint, so an interface with fewer than
        // two endpoints can't be driven.
        if (usbInterface == null || usbInterface.getEndpointCount() < 2) {
            throw new MassStorageException(ResUtils.getString(R.string.unsupported_device));
        }

        if (!usbManager.hasPermission(usbDevice)) {
            throw new MassStorageException(ResUtils.getString(R.string.access_denied));
        }

        // Endpoints 0 and 1 may come in either order: whichever is IN becomes the read endpoint,
        // and the other must be OUT or the device is refused.
        UsbEndpoint usbEndpoint0 = usbInterface.getEndpoint(0);

        if (usbEndpoint0.getDirection() == UsbConstants.USB_DIR_IN) {
            mReadEndpoint = usbEndpoint0;
            mWriteEndpoint = usbInterface.getEndpoint(1);

            if (mWriteEndpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
                throw new MassStorageException(ResUtils.getString(R.string.unsupported_device));
            }
        } else {
            mReadEndpoint = usbInterface.getEndpoint(1);

            if (mReadEndpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                throw new MassStorageException(ResUtils.getString(R.string.unsupported_device));
            }

            mWriteEndpoint = usbEndpoint0;
        }

        SELog.i("Read endpoint: ", mReadEndpoint);
        SELog.i("Write endpoint: ", mWriteEndpoint);

        mConnection = usbManager.openDevice(usbDevice);

        if (mConnection == null) {
            throw new MassStorageException(ResUtils.getString(R.string.unable_to_connect_to_device));
        }

        boolean connected = false;
        try {
            // Passing true forces any kernel driver off the interface, so it doesn't contend with
            // the bulk transfers made here.
            if (!mConnection.claimInterface(usbInterface, true)) {
                throw new MassStorageException(ResUtils.getString(R.string.unable_to_connect_to_device));
            }

            mCommandFactory = new CommandFactory(mLUN);

            // Asks every 100 ms until the device reports ready; one still not ready after 30 s
            // can't be connected. A failed transfer throws out of the constructor.
            int tries = 0;
            while (!testUnitReady()) {
                SELog.d("Waiting for device");
                if (++tries == 300) {
                    throw new MassStorageException(ResUtils.getString(R.string.unable_to_connect_to_device));
                }
                SystemClock.sleep(100);
            }

            SCSICapacity scsiCapacity = readCapacity();
            mBlockSize = (int) scsiCapacity.getBlockSize();
            SELog.i("Block size from command: ", mBlockSize);

            if (mBlockSize <= 0) {
                mBlockSize = mReadEndpoint.getMaxPacketSize();
            }

            if (mBlockSize <= 0) {
                throw new MassStorageException(ResUtils.getString(R.string.unsupported_device));
            }

            // The product is taken in long because mBlockSize is long; for example, 7,864,320
            // blocks of 512 bytes give 4,026,531,840 bytes, which is past the int range.
            mCapacity = scsiCapacity.getBlocksCount() * mBlockSize;
            SELog.w(String.format("Capacity: %s", Utils.formatSize(mCapacity)));
            mResidueBuffer = ByteBuffer.allocate((int) mBlockSize);

            // The partition scan reads through readOffset(), so the block size, the residue buffer
            // and the command factory must already be set.
            findPartitions();
            connected = true;
        } finally {
            // Any exception above leaves connected false, so the interface is released and the
            // connection closed before the exception propagates.
            if (!connected) {
                close();
            }
        }
    }

    public static boolean isValid(UsbDevice usbDevice) {
        return findMassStorageInterface(usbDevice) != null;
    }

    /**
     * Returns the first interface with the mass storage class, or null when the device has none;
     * any later matching interfaces are ignored.
     */
    public static UsbInterface findMassStorageInterface(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);

            // 8 is the USB mass storage interface class
            if (usbInterface.getInterfaceClass() == 8) {
                return usbInterface;
            }
        }

        return null;
    }

    /**
     * Asks the user for access to the device, blocks the calling thread until the permission
     * broadcast arrives, and returns whether access was granted. The receiver runs on the main
     * thread by default, so calling this from the main thread would wait forever. If the thread is
     * interrupted while waiting, the method restores the interrupt flag and returns false.
     */
    public static boolean requestPermission(UsbManager usbManager, UsbDevice usbDevice) {

        final StrongReference<Boolean> reference = new StrongReference<Boolean>();
        final CountDownLatch latch = new CountDownLatch(1);

        SEApp.get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself after the first broadcast, so each call handles
                // one answer.
                SEApp.get().unregisterReceiver(this);
                reference.setObject(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                latch.countDown();
            }
        }, new IntentFilter("com.velvatra.superexplorer2.USB_PERMISSION"));

        PendingIntent permissionIntent = PendingIntent.getBroadcast(SEApp.get(), 1111,
                new Intent("com.velvatra.superexplorer2.USB_PERMISSION"), 0);
        usbManager.requestPermission(usbDevice, permissionIntent);
        try {
            latch.await();
        } catch (InterruptedException e) {
            SELog.w(e);
            Thread.currentThread().interrupt();
            return false;
        }

        // The latch only opens after setObject, so the value is set by the time it is read here;
        // it is then unboxed to the primitive result.
        return reference.get();
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<Partition> getPartitions() {
        return mPartitions;
    }

    public int getBlockSize() {
        return (int) mBlockSize;
    }

    public long getCapacity() {
        return mCapacity;
    }

    private void findPartitions() throws MassStorageException {
        // Little-endian order matches the on-disk MBR and GPT fields read with getInt and getLong.
        ByteBuffer mbrBuffer = ByteBuffer.allocate((int) mBlockSize).order(ByteOrder.LITTLE_ENDIAN);
        readOffset(0, 0, mbrBuffer.array(), 0, mbrBuffer.capacity());

        // A device formatted without a partition table starts with a volume boot record, which is
        // treated as a single partition at block 0.
        if (isVolumeBootRecord(mbrBuffer)) {
            mPartitions.add(new Partition(0, this, mbrBuffer));
        } else {
            // The four 16-byte MBR entries; each entry's partition type is the byte at offset 4
            // within it.
            final int[] PARTITION_TABLE_OFFSETS = {0x1be, 0x1ce, 0x1de, 0x1ee};

            // Partition type 0xEE marks a protective MBR in front of a GPT
            if ((mbrBuffer.get(PARTITION_TABLE_OFFSETS[0] + 4) & 0xFF) == 0xEE) {
                findGPTPartitions();
            } else {
                // An entry that the Partition constructor rejects is skipped after resetting the
                // interface, so one bad entry doesn't stop the rest from being tried.
                for (int i = 0; i < PARTITION_TABLE_OFFSETS.length; i++) {
                    try {
                        Partition partition = new Partition(i, this, mbrBuffer, PARTITION_TABLE_OFFSETS[i]);
                        mPartitions.add(partition);
                    } catch (MassStorageException e) {
                        resetInterface();
                        SELog.w(e);
                    }
                }
            }
        }
    }

    private boolean isVolumeBootRecord(ByteBuffer buffer) {
        // Bytes 3 to 10 hold the OEM name; they are decoded with the platform charset and
        // lowercased before the prefix checks.
        byte[] signature = new byte[8];
        System.arraycopy(buffer.array(), 3, signature, 0, signature.length);
        String str = new String(signature).toLowerCase();
        SELog.i(str);

        // FAT12/16 and FAT32 boot sectors also name their file system type at 0x36 and 0x52.
        return str.startsWith("msdos5.0") || str.startsWith("exfat") || str.startsWith("ntfs")
                || new String(buffer.array(), 0x36, 3).equalsIgnoreCase("fat")
                || new String(buffer.array(), 0x52, 5).equalsIgnoreCase("fat32");
    }

    private void findGPTPartitions() throws MassStorageException {
        int sectorSize = (int) mBlockSize;
        final ByteBuffer buffer = ByteBuffer.allocate(sectorSize).order(ByteOrder.LITTLE_ENDIAN);
        readOffset(0, sectorSize * 1, buffer.array(), 0, buffer.capacity());
        // The GPT header at LBA 1 holds the number of partition entries as a little-endian int at
        // byte 80. At most four entries are used; with 512-byte sectors, 4 × 128 = 512, so all
        // four fit in the single block at LBA 2 that is read next.
        int partitionCount = Math.min(4, buffer.getInt(80));
        readOffset(0, sectorSize * 2, buffer.array(), 0, buffer.capacity());

        for (int partition = 0; partition < partitionCount; partition++) {
            // Each entry is 128 bytes and its first LBA sits at byte 32 of the entry; for example,
            // entry 2 takes its start from byte 288. Entries whose start LBA is zero are unused
            // and are skipped.
            final int entryPos = partition * 128 + 32;
            try {
                long startLba = buffer.getLong(entryPos);
                if (startLba > 0) {
                    Partition gptPartition = new Partition(partition, this, (int) startLba);
                    mPartitions.add(gptPartition);
                }
            } catch (MassStorageException e) {
                resetInterface();
                SELog.w(e);
            }
        }
    }

    /**
     * Sends class request 0xFE (Get Max LUN) to this interface and returns the one-byte reply,
     * which is the highest LUN index the device supports.
     */
    public synchronized int getMaxLUN() throws MassStorageException {
        ensureConnection();
        byte[] data = new byte[1];

        // 0x01: interface recipient
        int rc = mConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS |
                0x01, 0xFE, 0x00,
                mInterface.getId(), data, 1, TIMEOUT);

        if (rc < 0) {
            throw new MassStorageException("Unable to read max LUN");
        }

        return data[0];
    }

    /**
     * Recovers from a failed command by sending class request 0xFF (mass storage reset) to the
     * interface, then clearing the halt on both bulk endpoints. Failures are only logged, so
     * callers carry on whether or not the reset took effect.
     */
    synchronized void resetInterface() throws MassStorageException {
        ensureConnection();
        SELog.w("Reset USB interface");
        // 0x01: interface recipient
        int rc = mConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01,
                0xFF, 0, mInterface.getId(), null, 0, TIMEOUT);

        if (rc < 0) {
            SELog.w("Unable to reset USB interface");
        }

        if (clearEndpointStall(mReadEndpoint) < 0) {
            SELog.w("Can't clear read endpoint!");
        }

        if (clearEndpointStall(mWriteEndpoint) < 0) {
            SELog.w("Can't clear read endpoint!");
        }
    }

    private int clearEndpointStall(UsbEndpoint usbEndpoint) {
        // Standard CLEAR_FEATURE (0x01) request sent to the endpoint recipient (0x02)
        return mConnection.controlTransfer(UsbConstants.USB_TYPE_STANDARD | 0x02,
                0x01, 0, usbEndpoint.getAddress(), null, 0, TIMEOUT);
    }

    /**
     * TEST UNIT READY has no data phase, so the status block follows the command directly. A
     * transfer error throws, while a device that answers but isn't ready makes this return false.
     */
    public synchronized boolean testUnitReady() throws MassStorageException {
        ensureConnection();
        final CommandBlockWrapper command = mCommandFactory.testUnitReady(mLUN);

        tagCommand(command);
        if (mConnection.bulkTransfer(mWriteEndpoint, command.toBytes(), command.length(), TIMEOUT) < 0) {
            throw new MassStorageException("Test unit ready fail");
        }

        final CommandStatusWrapper status = new CommandStatusWrapper();

        if (mConnection.bulkTransfer(mReadEndpoint, status.getBuffer(), status.size(), TIMEOUT) < 0) {
            throw new MassStorageException("Test unit ready fail");
        }

        return status.isCompleted();
    }

    /**
     * Runs three phases: the command, the capacity data into the SCSICapacity buffer, then the
     * status. A status other than completed throws instead of returning the data.
     */
    public synchronized SCSICapacity readCapacity() throws MassStorageException {
        ensureConnection();
        final CommandBlockWrapper command = mCommandFactory.readDeviceCapacity(mLUN);
        tagCommand(command);

        if (mConnection.bulkTransfer(mWriteEndpoint, command.toBytes(), command.length(), TIMEOUT) < 0) {
            throw new MassStorageException("readCapacity fail");
        }

        final SCSICapacity scsiCapacity = new SCSICapacity();

        if (mConnection.bulkTransfer(mReadEndpoint, scsiCapacity.getBuffer(), scsiCapacity.size(), TIMEOUT) < 0) {
            throw new MassStorageException("readCapacity fail");
        }

        final CommandStatusWrapper status = new CommandStatusWrapper();

        if (mConnection.bulkTransfer(mReadEndpoint, status.getBuffer(), status.size(), TIMEOUT) < 0) {
            throw new MassStorageException("readCapacity fail");
        }

        if (!status.isCompleted()) {
            throw new MassStorageException("Request failed");
        }

        return scsiCapacity;
    }

    /**
     * Turns a block address relative to the partition into a byte offset; for example, block 3
     * with 512-byte blocks becomes device offset 1536 within the partition that starts at
     * mLBABegin.
     */
    public synchronized void read(Partition partition, int blockAddress, byte[] buffer, int bufferOffset, int length)
            throws MassStorageException {

        readOffset(partition.mLBABegin, blockAddress * mBlockSize, buffer, bufferOffset, length);
    }

    /**
     * Reads length bytes into buffer at bufferOffset, starting deviceOffset bytes past block
     * partitionOffset. The device returns only whole blocks, so one READ(10) covers every block
     * touched. A partial first or last block goes through the residue buffer, and whole blocks go
     * straight into buffer.
     */
    public synchronized void readOffset(long partitionOffset, long deviceOffset, byte[] buffer, final int bufferOffset, final int length)
            throws MassStorageException {

        int blockSize = (int) mBlockSize;
        // partitionOffset is counted in blocks and deviceOffset in bytes; for example, a partition
        // at block 2048 with offset 1000 and 512-byte blocks starts the read at block 2049.
        int blockAddress = (int) (partitionOffset + deviceOffset / blockSize);
        ensureConnection();

        final CommandBlockWrapper command = mCommandFactory.read10(blockAddress,
                getBlockCount(deviceOffset, length, blockSize), blockSize);
        tagCommand(command);

        if (mConnection.bulkTransfer(mWriteEndpoint, command.toBytes(), command.length(), TIMEOUT) < 0) {
            SELog.w(String.format("Partition off: %d, devOff: %d, buffer size: %d, offset: %d, length: %d",
                    partitionOffset, deviceOffset, buffer.length, bufferOffset, length));
            throw new MassStorageException("CBW write fail");
        }

        final int blocksEnd = bufferOffset + length;
        int bufferPosition = bufferOffset;
        final int devOffset = (int) (deviceOffset % blockSize);

        // Head: with offset 1000 and 512-byte blocks, devOffset is 488, so bytes 488 to 511 of the
        // first block are copied, or fewer if length ends inside that block.
        if (devOffset > 0) {
            final int end = Math.min(length + devOffset, blockSize);
            bufferPosition += readPartOfBlock(devOffset, end, buffer, bufferPosition);
        }

        // Continuing that example with length 100: the head supplied 24 bytes and the remaining 76
        // are less than a block, so the second block goes into the residue buffer and only its
        // first 76 bytes are copied.
        while (bufferPosition < blocksEnd) {
            final int dataLength = Math.min(blockSize, blocksEnd - bufferPosition);

            if (dataLength < blockSize) {
                readPartOfBlock(0, dataLength, buffer, bufferPosition);
            } else {
                int rc = mConnection.bulkTransfer(mReadEndpoint, buffer, bufferPosition, blockSize, TIMEOUT);

                if (rc != blockSize) {
                    SELog.w(String.format("Partition off: %d, devOff: %d, buffer size: %d, bufferPosition: %d, length: %d",
                            partitionOffset, deviceOffset, buffer.length, bufferPosition, blockSize));
                    throw new MassStorageException("Data transfer fail: " + rc);
                }
            }

            // Advancing by a whole block after a short tail still ends the loop, because the tail
            // is always the last piece.
            bufferPosition += blockSize;
        }

        final CommandStatusWrapper commandStatus = new CommandStatusWrapper();

        // The status block is read after the data phase, so the device is ready to accept the next
        // command.
        if (mConnection.bulkTransfer(mReadEndpoint, commandStatus.getBuffer(), commandStatus.size(), TIMEOUT) < 0) {
            throw new MassStorageException("CSW read fail");
        }

        if (!commandStatus.isCompleted()) {
            throw new MassStorageException("Request failed");
        }
    }

    /**
     * Counts every block touched, including a partly used first block; for example, ceil((100 +
     * 1000 % 512) / 512) = ceil(588 / 512) = 2.
     */
    private static short getBlockCount(long deviceOffset, int length, int blockSize) {
        SELog.d(String.format("getBlockCount: %d, %d, %d", deviceOffset, length, blockSize));
        return (short) Math.ceil((double) (length + deviceOffset % blockSize) / blockSize);
    }

    /**
     * Pulls one whole block into the residue buffer and copies bytes offset to end into buffer at
     * destPosition, returning the number of bytes copied. A block transfer that returns fewer
     * bytes than a block throws.
     */
    private int readPartOfBlock(int offset, int end, byte[] buffer, int destPosition) throws MassStorageException {
        mResidueBuffer.rewind();
        int rc = mConnection.bulkTransfer(mReadEndpoint, mResidueBuffer.array(), 0, (int) mBlockSize, TIMEOUT);

        if (rc != mBlockSize) {
            SELog.w(String.format("Block start: %d, block end: %d", offset, end));
            throw new MassStorageException("Data transfer fail: " + rc);
        }

        final int length = end - offset;
        mResidueBuffer.position(offset);
        mResidueBuffer.get(buffer, destPosition, length);

        return length;
    }

    /**
     * Writes blockCount whole blocks from buffer, starting at bufferOffset, to block blockAddress
     * + partitionOffset. Each block is sent as its own bulk transfer between the command and the
     * status.
     */
    private void writeBlocks(int partitionOffset, int blockAddress, short blockCount,
                             byte[] buffer, int bufferOffset) throws MassStorageException {

        final CommandBlockWrapper command = mCommandFactory.write10(mLUN,
                blockAddress + partitionOffset, blockCount, (int) mBlockSize);
        tagCommand(command);

        if (mConnection.bulkTransfer(mWriteEndpoint, command.toBytes(), command.length(), TIMEOUT) < 0) {
            SELog.w(String.format("Partition off: %d, block off: %d, buffer size: %d, offset: %d",
                    partitionOffset, blockAddress, buffer.length, bufferOffset));
            throw new MassStorageException("CBW write fail");
        }

        final int blockSize = (int) mBlockSize;

        for (int i = 0; i < blockCount; i++) {
            int rc = mConnection.bulkTransfer(mWriteEndpoint, buffer, blockSize * i + bufferOffset,
                    blockSize, TIMEOUT);

            if (rc != blockSize) {
                SELog.w(String.format("Partition off: %d, blockAddr: %d, buffer size: %d, bufferPosition: %d, length: %d",
                        partitionOffset, blockAddress, buffer.length, blockSize * i + bufferOffset, blockSize));
                throw new MassStorageException("Data transfer write fail: " + rc);
            }
        }

        final CommandStatusWrapper commandStatus = new CommandStatusWrapper();

        if (mConnection.bulkTransfer(mReadEndpoint, commandStatus.getBuffer(), commandStatus.size(), TIMEOUT) < 0) {
            throw new MassStorageException("CSW read fail");
        }

        if (!commandStatus.isCompleted()) {
            throw new MassStorageException("Request failed");
        }
    }

    /**
     * Read-modify-write of one block: the whole block is read into the residue buffer, bytes start
     * to end are overwritten from buffer, and the block is written back. The aligned full-block
     * read goes straight into the residue array and doesn't pass through readPartOfBlock.
     */
    private int writePartOfBlock(int partitionOffset, int blockAddr, int start, int end, byte[] buffer, int offset)
            throws MassStorageException {

        mResidueBuffer.rewind();
        final int length = end - start;

        readOffset(partitionOffset, blockAddr * mBlockSize, mResidueBuffer.array(), 0, (int) mBlockSize);
        mResidueBuffer.position(start);
        mResidueBuffer.put(buffer, offset, length);
        writeBlocks(partitionOffset, blockAddr, (short) 1, mResidueBuffer.array(), 0);

        return length;
    }

    /**
     * Writes length bytes at byte deviceOffset inside the partition that starts at block
     * partitionOffset, in up to three steps: a read-modify-write for a partial first block, one
     * WRITE(10) for all whole blocks, and a read-modify-write for a partial last block. For
     * example, with 512-byte blocks, offset 1000 and length 1200: 24 bytes go into block 1 at byte
     * 488, blocks 2 and 3 are written whole, and the last 152 bytes go into the start of block 4.
     */
    public synchronized void write(int partitionOffset, long deviceOffset, byte[] buffer, int offset, int length)
            throws MassStorageException {

        final int blockSize = (int) mBlockSize;
        int blockAddress = (int) (deviceOffset / blockSize);
        final int endPos = offset + length;
        int bufferPosition = offset;
        int blockOffset = (int) (deviceOffset % blockSize);
        ensureConnection();

        if (blockOffset > 0) {
            final int writeLength = Math.min(length + blockOffset, blockSize);
            bufferPosition += writePartOfBlock(partitionOffset, blockAddress, blockOffset,
                    writeLength, buffer, bufferPosition);
            blockAddress++;
        }

        if (bufferPosition < endPos) {
            // Integer division rounds down, so whatever is left after the whole blocks becomes the
            // tail.
            final int blocksCount = (endPos - bufferPosition) / blockSize;

            if (blocksCount > 0) {
                writeBlocks(partitionOffset, blockAddress, (short) blocksCount, buffer, bufferPosition);
                blockAddress += blocksCount;
                bufferPosition += blocksCount * blockSize;
            }

            final int pending = endPos - bufferPosition;

            if (pending > 0) {
                writePartOfBlock(partitionOffset, blockAddress, 0, pending, buffer, bufferPosition);
            }
        }
    }

    /**
     * Releases the interface before closing the connection. isClosed() and ensureConnection() test
     * the null set here, and a second call does nothing.
     */
    public synchronized void close() {
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
    }

    public synchronized boolean isClosed() {
        return mConnection == null;
    }

    /**
     * Guards every transfer, so use after close() fails with an exception instead of calling a
     * closed connection.
     */
    private void ensureConnection() throws MassStorageException {
        if (mConnection == null) {
            throw new MassStorageException(ResUtils.getString(R.string.connection_to_usb_device_is_closed));
        }
    }

    /**
     * Tags start at 1 and wrap back to 1 before reaching Integer.MAX_VALUE, so a tag is never 0 or
     * negative; the device echoes the tag in its status block.
     */
    private void tagCommand(CommandBlockWrapper commandBlockWrapper) {
        mTag++;

        if (mTag == Integer.MAX_VALUE) {
            mTag = 1;
        }

        commandBlockWrapper.setTag(mTag);
    }
}
