/*
 * Keeps shared text in memory as UTF-8 bytes and presents them as a read-only file under "/" named
 * "text_" plus the local date and time plus ".txt". getInputStream serves those bytes, and the
 * parcel carries them after the base fields.
 */
package com.velvatra.superexplorer2.filesystem;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared text that is saved as a new .txt file when pasted.
 */
public class TextFile extends SEFile {

    public static final Parcelable.Creator<TextFile> CREATOR = new Parcelable.Creator<TextFile>() {
        @Override
        public TextFile createFromParcel(Parcel source) {
            return new TextFile(source);
        }

        @Override
        public TextFile[] newArray(int size) {
            return new TextFile[size];
        }
    };

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private byte[] mData;

    public TextFile(String text) {
        // The size is the byte count, not the character count: a character outside ASCII takes two
        // or more bytes.
        mData = text.getBytes(UTF8);
        long now = System.currentTimeMillis();
        // The name has one-second resolution, so two texts created in the same second get the same
        // name.
        String name = "text_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now)) + ".txt";
        setParentAndName("/", name);
        // Taken from the path that setParentAndName just set, so that call must come first.
        mId = mPath;
        mSize = mData.length;
        mLastModified = now;
        mType = Type.FILE;
        mLocationType = LocationType.LOCAL;
    }

    private TextFile(Parcel source) {
        readFromParcel(source);
        mData = source.createByteArray();
    }

    public InputStream getInputStream() {
        // Each call returns a new stream that starts at the first byte.
        return new ByteArrayInputStream(mData);
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(mData);
    }
}
