/*
 * Produces command blocks for the SCSI capacity, sense, unit-ready, inquiry, 10-byte read and
 * 10-byte write commands. Most methods build a fresh wrapper for the given LUN, attach the command
 * bytes and, except for the unit-ready check, the expected byte count. read10 instead rewrites one
 * wrapper and one 10-byte template made in the constructor for the factory's own LUN. Every read10
 * call therefore returns the same object, and the next call overwrites it.
 */
package com.velvatra.superexplorer2.filesystem.usb.driver;

import com.velvatra.superexplorer2.util.SELog;

public class CommandFactory {
    public static final byte FEATURE_ENDPOINT_HALT = (byte) 0;
    public static final int MS_CBW_SIGNATURE = 1128420181;
    public static final int MS_COMMAND_DIR_DATA_IN = 128;
    public static final int MS_COMMAND_DIR_DATA_OUT = 0;
    public static final byte REQUEST_CLEAR_FEATURE = (byte) 1;
    public static final byte REQUEST_RECIPIENT_ENDPOINT = (byte) 2;
    public static final byte REQUEST_TYPE_STANDARD = (byte) 0;
    public static final byte SCSI_CMD_INQUIRY = (byte) 18;
    public static final byte SCSI_CMD_READ_10 = (byte) 40;
    public static final byte SCSI_CMD_READ_12 = (byte) -88;
    public static final byte SCSI_CMD_READ_CAPACITY_10 = (byte) 37;
    public static final byte SCSI_CMD_REQUEST_SENSE = (byte) 3;
    public static final byte SCSI_CMD_TEST_UNIT_READY = (byte) 0;
    public static final byte SCSI_CMD_WRITE_10 = (byte) 42;
    /**
     * READ(10) template with the opcode at index 0, the big-endian block address at 2–5 and the
     * big-endian block count at 7–8; read10 fills these in place.
     */
    private byte[] mRawReadCommand = new byte[]{(byte) 40, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    private CommandBlockWrapper mRead10Command;
    private byte mLUNIndex;

    public CommandFactory(byte lunIndex) {
        mLUNIndex = lunIndex;
        mRead10Command = new CommandBlockWrapper(lunIndex, true);
        mRead10Command.setComandData(mRawReadCommand);
    }

    public CommandBlockWrapper readDeviceCapacity(byte lun) {
        CommandBlockWrapper cbw = new CommandBlockWrapper(lun, true);
        // Expects 8 bytes back, the size SCSICapacity parses.
        cbw.setDataTransferLength(8);
        cbw.setComandData(new byte[]{SCSI_CMD_READ_CAPACITY_10, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        return cbw;
    }

    public CommandBlockWrapper requestSense(byte lun) {
        CommandBlockWrapper cbw = new CommandBlockWrapper(lun, true);
        cbw.setDataTransferLength(16);
        // Index 4 is the allocation length, which matches the 16 bytes requested in the wrapper.
        cbw.setComandData(new byte[]{SCSI_CMD_REQUEST_SENSE, 0, 0, 0, 16, 0});
        return cbw;
    }

    public CommandBlockWrapper testUnitReady(byte lun) {
        CommandBlockWrapper cbw = new CommandBlockWrapper(lun, true);
        // Six zero bytes make opcode 0, which is SCSI_CMD_TEST_UNIT_READY, and no transfer length
        // is set, so it stays 0.
        cbw.setComandData(new byte[6]);
        return cbw;
    }

    public CommandBlockWrapper getInquiryData(byte lun) {
        CommandBlockWrapper cbw = new CommandBlockWrapper(lun, true);
        cbw.setDataTransferLength(36);
        cbw.setComandData(new byte[]{SCSI_CMD_INQUIRY, 0, 0, 0, 36, 0});
        return cbw;
    }

    public CommandBlockWrapper read10(int blockAdress, short bloackCount, int blockSize) {
        SELog.i(String.format("read10 bloackAddress: %d, blockCount: %d, blockSize: %d", new Object[]{Integer.valueOf(blockAdress), Short.valueOf(bloackCount), Integer.valueOf(blockSize)}));
        // The product is computed in int, so a count of 8 with a block size of 512 gives 4096.
        mRead10Command.setDataTransferLength(bloackCount * blockSize);
        // Each shift followed by a byte cast keeps one byte, giving big-endian order: address
        // 0x00012345 becomes 00 01 23 45 at indices 2–5.
        mRawReadCommand[2] = (byte) (blockAdress >> 24);
        mRawReadCommand[3] = (byte) (blockAdress >> 16);
        mRawReadCommand[4] = (byte) (blockAdress >> 8);
        mRawReadCommand[5] = (byte) (blockAdress & 255);
        mRawReadCommand[7] = (byte) (bloackCount >> 8);
        mRawReadCommand[8] = (byte) (bloackCount & 255);
        // put copies the array into the wrapper's buffer, so the template must be attached again
        // after each change or the block keeps the old bytes.
        mRead10Command.setComandData(mRawReadCommand);
        return mRead10Command;
    }

    public CommandBlockWrapper read12(byte lun, int blockAdress, int bloackCount, int bufferSize) {
        CommandBlockWrapper cbw = new CommandBlockWrapper(lun, true);
        cbw.setDataTransferLength(bufferSize);
        cbw.setComandData(new byte[0]);
        return cbw;
    }

    public CommandBlockWrapper write10(byte lun, int blockAdress, short bloackCount, int bufferSize) {
        SELog.i(String.format("write10 bloackAddress: %d, blockCount: %d, blockSize: %d", new Object[]{Integer.valueOf(blockAdress), Short.valueOf(bloackCount), Integer.valueOf(bufferSize)}));
        CommandBlockWrapper cbw = new CommandBlockWrapper(lun, false);
        // bufferSize is multiplied by the block count, so it acts as the size of one block, as the
        // log label says.
        cbw.setDataTransferLength(bloackCount * bufferSize);
        cbw.setComandData(new byte[]{SCSI_CMD_WRITE_10, 0, (byte) (blockAdress >> 24), (byte) (blockAdress >> 16),
                (byte) (blockAdress >> 8), (byte) (blockAdress & 255), 0, (byte) (bloackCount >> 8),
                (byte) (bloackCount & 255), 0});
        return cbw;
    }
}
