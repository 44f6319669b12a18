/*
 * Plain holder for the fields of a request-sense reply; the constructor only sizes the multi-byte
 * fields.
 */
package com.velvatra.superexplorer2.filesystem.usb.driver;

public class SCSIRequestSenseResponse {
    /**
     * 16 matches the transfer and allocation length that CommandFactory.requestSense asks for.
     */
    public static final int SIZE = 16;
    public byte additionalLength;
    public byte additionalSenseCode;
    public byte additionalSenseQualifier;
    public byte[] cmdSpecificInformation;
    public byte fieldReplaceableUnitCode;
    public boolean EOM;
    public boolean FileMark;
    public boolean ILI;
    public byte[] information;
    public boolean reserved;
    public byte responseCode;
    public byte segmentNumber;
    public byte senseKey;
    public byte[] senseKeySpecific;

    public SCSIRequestSenseResponse() {
        this.information = new byte[4];
        this.cmdSpecificInformation = new byte[4];
        this.senseKeySpecific = new byte[3];
    }
}
