/*
 * Holds one label and value with a type code, TYPE_TEXT or TYPE_GPS_DATA; the fields are set only
 * in the constructors.
 */
package com.velvatra.superexplorer2.filesystem;

public class FileMetadata {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_GPS_DATA = 1;

    private String mLabel;
    private String mValue;
    private int mType;

    /**
     * Defaults the type to TYPE_TEXT.
     */
    public FileMetadata(String label, String value) {
        this(label, value, TYPE_TEXT);
    }

    public FileMetadata(String label, String value, int type) {
        mLabel = label;
        mValue = value;
        mType = type;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getValue() {
        return mValue;
    }

    public int getType() {
        return mType;
    }
}
