/*
 * Represents one partition of a USB mass-storage device and forwards its reads and writes to a
 * MassStorageInterface, offset by the partition's starting LBA. Three constructors cover a
 * partition given by its start LBA, a whole-disk filesystem read from a supplied block, and a
 * 16-byte partition table entry; each reads the filesystem name from the boot sector or block and
 * derives a type from it or from the entry. Failed reads and writes reset the interface and are
 * retried, and unmount notifies registered listeners before closing the interface.
 */
package com.velvatra.superexplorer2.filesystem.usb;

import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Partition {


    public static final int STATE_ACTIVE = 0x80;
    public static final int STATE_INACTIVE = 0x00;

    public static final int EXFAT_OR_NTFS = 0x07;
    public static final int FAT32CHS = 0x0B;
    public static final int FAT32LBA = 0x0C;

    /**
     * Retries allowed after a failure; with the counter at zero, one call makes at most four
     * attempts.
     */
    public static final int MAX_RETRY_COUNT = 3;

    public int mIndex;

    public int mLBABegin;
    public final String mFSName;
    public final int mState;
    public final int mType;
    private final List<UnmountListener> mListeners = new ArrayList<>();
    private int mRetryCounter;
    private MassStorageInterface mMassStorageInterface;

    /**
     * Maps a filesystem name by prefix, ignoring case: "FAT32   " gives 0x0C, "EXFAT   " or "NTFS
     * " gives 0x07, and anything else, including the empty name of an inactive partition, gives
     * 0x00.
     */
    public static int getType(String fsName) {
        fsName = fsName.toLowerCase();
        if (fsName.startsWith("fat32")) {
            return 0x0C; //fat32 lba
        } else if (fsName.startsWith("exfat") || fsName.startsWith("ntfs")) {
            return 0x07; //exfat/ntfs
        }
        return 0x00;
    }

    public Partition(int index, MassStorageInterface inf, int lbaBegin) throws MassStorageException {
        mIndex = index;
        mMassStorageInterface = inf;
        // A start of 0 yields an inactive partition with an empty name and type 0x00; a negative
        // start is rejected with MassStorageException.
        mState = lbaBegin > 0 ? STATE_ACTIVE : STATE_INACTIVE;

        if (lbaBegin < 0) {
            throw new MassStorageException("Unsupported partition size");
        }
        mLBABegin = lbaBegin;
        SELog.i(String.format("LBA begin: 0x%04X, state: 0x%02X", mLBABegin, mState & 0xFF));
        mFSName = readName();

        mType = getType(mFSName);
        SELog.d("New GPT partition. ", this);
    }

    public Partition(int index, MassStorageInterface inf, ByteBuffer block) throws MassStorageException {
        mIndex = index;
        // The whole device is treated as one active partition starting at LBA 0, and the name
        // comes from the given block instead of a device read.
        mState = STATE_ACTIVE;
        mLBABegin = 0;
        mMassStorageInterface = inf;
        mFSName = readName(block.array());
        mType = getType(mFSName);
        SELog.d("New single partition. ", this);
    }

    public Partition(int index, MassStorageInterface inf, ByteBuffer block, int offset) throws MassStorageException {
        mIndex = index;
        // The entry holds the status byte at offset, the type byte at offset + 4 and the starting
        // LBA as a 32-bit int at offset + 8, read in the buffer's byte order; bytes are signed, so
        // toString masks mState and mType with 0xFF.
        mState = block.get(offset);

        mType = block.get(offset + 4);
        mLBABegin = block.getInt(offset + 8);
        byte[] arr = new byte[16];
        System.arraycopy(block.array(), offset, arr, 0, arr.length);
        SELog.d(Utils.digestToHex(arr));

        mMassStorageInterface = inf;
        mFSName = readName();
        SELog.d("New partition. ", this);
    }

    /**
     * Reads the first 512 bytes at the partition start only for active partitions; inactive ones
     * get an empty name without any device I/O.
     */
    private String readName() throws MassStorageException {
        String name = "";
        if (isActive()) {
            final byte[] data = new byte[512];
            mMassStorageInterface.readOffset(mLBABegin, 0, data, 0, data.length);
            name = readName(data);
        }
        return name;
    }

    private String readName(byte[] block) {
        // Eight bytes at offset 3. If those read msdos5.0, or the FAT32 type field at offset 82
        // reads FAT32 (another tool's OEM name at 3), the eight bytes at offset 82 are used
        // instead.
        String fsName = new String(block, 3, 8);
        if (fsName.toLowerCase().startsWith("msdos5.0")
                || new String(block, 82, 5).equalsIgnoreCase("fat32")) {
            fsName = new String(block, 82, 8);
        }
        return fsName;
    }

    public int getBlockSize() {
        return mMassStorageInterface.getBlockSize();
    }

    public long getDeviceCapacity() {
        return mMassStorageInterface.getCapacity();
    }

    public boolean isActive() {
        return mState == STATE_ACTIVE || mLBABegin > 0;
    }

    /**
     * On failure the interface is reset and the same read is repeated recursively; success resets
     * the counter, and a failure once the counter has reached MAX_RETRY_COUNT rethrows the
     * exception to the caller.
     */
    public void read(long absolutePosition, byte[] buffer, int offset, int length) throws MassStorageException {
        try {
            mMassStorageInterface.readOffset(mLBABegin, absolutePosition, buffer, offset, length);
            mRetryCounter = 0;
        } catch (MassStorageException e) {
            if (mRetryCounter >= MAX_RETRY_COUNT) {
                throw e;
            }
            SELog.w(e);
            mRetryCounter++;
            mMassStorageInterface.resetInterface();
            read(absolutePosition, buffer, offset, length);
        }
    }

    /**
     * Retries the same way as read and shares its counter.
     */
    public void write(long absolutePosition, byte[] buffer, int offset, int length) throws MassStorageException {
        try {
            mMassStorageInterface.write(mLBABegin, absolutePosition, buffer, offset, length);
            mRetryCounter = 0;
        } catch (MassStorageException e) {
            if (mRetryCounter >= MAX_RETRY_COUNT) {
                throw e;
            }
            SELog.w(e);
            mRetryCounter++;
            mMassStorageInterface.resetInterface();
            write(absolutePosition, buffer, offset, length);
        }
    }

    public void addListener(UnmountListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(UnmountListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Listeners run on a snapshot taken under the lock, so onUnmount may add or remove listeners;
     * afterwards all are cleared, including any added during the callbacks, and the interface is
     * closed.
     */
    public void unmount() {
        List<UnmountListener> copy;
        synchronized (mListeners) {
            copy = new ArrayList<>(mListeners);
        }
        for (UnmountListener l : copy) {
            l.onUnmount();
        }
        synchronized (mListeners) {
            mListeners.clear();
        }
        mMassStorageInterface.close();
    }

    public interface UnmountListener {
        void onUnmount();
    }

    @Override
    public String toString() {
        return String.format("Partition - LBA begin: 0x%04X, type: 0x%02X, state: 0x%02X, FS name: %s",
                mLBABegin, mType & 0xFF, mState & 0xFF, mFSName);
    }
}
