package com.velvatra.superexplorer2.filesystem.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for a USB mass-storage stick, used only by tests: a shadow of UsbDeviceConnection whose
 * bulk transfers speak bulk-only transport (CBW, data, CSW) and answer TEST UNIT READY, INQUIRY,
 * READ CAPACITY(10), REQUEST SENSE, READ(10) and WRITE(10) from the disk image in {@link #image}.
 * A malformed CBW stalls the transfer (returns -1) as a device would.
 */
@Implements(UsbDeviceConnection.class)
public class FakeUsbStick {

	public static final int BLOCK = 512;
	/** The disk the stick holds; tests set it. */
	public static byte[] image;
	/** How many TEST UNIT READY to answer "not ready" first, and the last block READ CAPACITY names when set; tests set them. */
	public static int notReadyAnswers;
	public static Integer reportedLastBlock;

	private ByteBuffer mIn = ByteBuffer.allocate(0);
	private int mWriteTag;
	private int mWritePos;
	private int mWriteLeft;

	/** A device with one mass-storage interface (class 8, SCSI, bulk-only) and a bulk IN and OUT endpoint. */
	public static UsbDevice device(String name) {
		UsbInterface intf = new UsbInterface(0, 0, "Mass Storage", 8, 6, 0x50);
		intf.setEndpoints(new Parcelable[]{
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 100);
		config.setInterfaces(new Parcelable[]{intf});
		return new UsbDevice.Builder(name, 0x0781, 0x5567, 0, 0, 0, "Stand-in", "Stick", "1.00",
				new UsbConfiguration[]{config}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return 0;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
			int n = Math.min(length, mIn.remaining());
			mIn.get(buffer, offset, n);
			return n;
		}
		if (mWriteLeft > 0) {
			int n = Math.min(length, mWriteLeft);
			System.arraycopy(buffer, offset, image, mWritePos, n);
			mWritePos += n;
			mWriteLeft -= n;
			if (mWriteLeft == 0) {
				answer(new byte[0], mWriteTag, 0);
			}
			return n;
		}
		ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
		if (length != 31 || cbw.getInt(0) != 0x43425355) {
			return -1;
		}
		int tag = cbw.getInt(4);
		int cbLength = cbw.get(14);
		if (cbLength < 6 || cbLength > 16) {
			return -1;
		}
		byte[] cb = new byte[cbLength];
		cbw.position(15);
		cbw.get(cb);
		ByteBuffer be = ByteBuffer.wrap(cb);
		int blocks = image.length / BLOCK;
		switch (cb[0]) {
			case 0x00: // TEST UNIT READY
				answer(new byte[0], tag, notReadyAnswers-- > 0 ? 1 : 0);
				break;
			case 0x12: { // INQUIRY
				byte[] data = new byte[36];
				data[4] = 31;
				System.arraycopy("Stand-inStick           1.00".getBytes(), 0, data, 8, 28);
				answer(data, tag, 0);
				break;
			}
			case 0x03: { // REQUEST SENSE
				byte[] data = new byte[18];
				data[0] = 0x70;
				answer(data, tag, 0);
				break;
			}
			case 0x25: // READ CAPACITY(10): last block address and block size
				answer(ByteBuffer.allocate(8).putInt(reportedLastBlock != null ? reportedLastBlock : blocks - 1).putInt(BLOCK).array(), tag, 0);
				break;
			case 0x28: { // READ(10)
				int lba = be.getInt(2);
				int count = be.getShort(7) & 0xFFFF;
				if (lba + count > blocks) {
					answer(new byte[0], tag, 1);
				} else {
					byte[] data = new byte[count * BLOCK];
					System.arraycopy(image, lba * BLOCK, data, 0, data.length);
					answer(data, tag, 0);
				}
				break;
			}
			case 0x2A: // WRITE(10): the data follows on the OUT endpoint
				mWriteTag = tag;
				mWritePos = be.getInt(2) * BLOCK;
				mWriteLeft = (be.getShort(7) & 0xFFFF) * BLOCK;
				if (mWriteLeft == 0 || mWritePos + mWriteLeft > image.length) {
					mWriteLeft = 0;
					answer(new byte[0], tag, 1);
				}
				break;
			default:
				answer(new byte[0], tag, 1);
		}
		return length;
	}

	/** Queues the data phase and the CSW for the IN endpoint. */
	private void answer(byte[] data, int tag, int status) {
		ByteBuffer in = ByteBuffer.allocate(data.length + 13).order(ByteOrder.LITTLE_ENDIAN);
		in.put(data).putInt(0x53425355).putInt(tag).putInt(0).put((byte) status);
		in.flip();
		mIn = in;
	}
}
