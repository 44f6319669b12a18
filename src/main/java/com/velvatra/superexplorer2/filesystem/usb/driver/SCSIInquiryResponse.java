/*
 * Plain holder for the fields of a 36-byte SCSI INQUIRY reply; it only allocates the fixed-length
 * ID arrays and parses nothing itself.
 */
package com.velvatra.superexplorer2.filesystem.usb.driver;

public class SCSIInquiryResponse {
    /**
     * 36 matches the transfer length that CommandFactory.getInquiryData requests.
     */
    public static final int SIZE = 36;
    public boolean AERC;
    public byte additionalLength;
    public boolean cmdQue;
    public byte deviceType;
    public boolean linked;
    public boolean normACA;
    public byte peripherialQualifier;
    /**
     * Array lengths follow the inquiry layout of an 8-byte vendor ID, a 16-byte product ID and a
     * 4-byte revision.
     */
    public byte[] productID = new byte[16];
    public boolean relAddr;
    public boolean removable;
    public byte[] reserved3 = new byte[2];
    public boolean reserved2;
    public boolean reserved4;
    public byte responseDataFormat;
    public byte[] revisionID = new byte[4];
    public boolean sync;
    public boolean trmTsk;
    public byte version;
    public boolean wideBus16Bit;
    public boolean wideBus32Bit;
    public byte reserved;
    public boolean softReset;
    public byte[] vendorID = new byte[8];

    public SCSIInquiryResponse() {
    }
}
