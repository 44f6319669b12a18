package com.velvatra.superexplorer2.filesystem;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file reachable only as a content:// stream of another application. Read through
 * {@link #openStream()}.
 */
public class StreamFile extends SEFile {

    public static final Parcelable.Creator<StreamFile> CREATOR = new Parcelable.Creator<StreamFile>() {
        @Override
        public StreamFile createFromParcel(Parcel source) {
            return new StreamFile(source);
        }

        @Override
        public StreamFile[] newArray(int size) {
            return new StreamFile[size];
        }
    };

    private Uri mUri;
    private String mMimeType;

    /**
     * Name and size come from the provider's openable columns; a missing name falls back to the
     * last segment of the uri.
     *
     * @param mimeType may be null
     */
    public static StreamFile fromUri(Uri uri, String mimeType) {
        String name = null;
        // Stays 0 when the provider gives no row, no SIZE column value, or fails the query.
        long size = 0;

        ContentResolver resolver = SEApp.get().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is DISPLAY_NAME and column 1 is SIZE, following the order of the
                // projection above.
                name = cursor.getString(0);
                if (!cursor.isNull(1)) {
                    size = cursor.getLong(1);
                }
            }
        } catch (Exception e) {
            // some providers answer no query; the uri alone is enough to read the stream
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (Utils.isStringEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (Utils.isStringEmpty(name)) {
            // Last resort: the current time in milliseconds as a decimal string, so the file
            // always has a non-empty name.
            name = String.valueOf(System.currentTimeMillis());
        }
        if (mimeType == null) {
            mimeType = resolver.getType(uri);
        }

        StreamFile file = new StreamFile();
        file.mUri = uri;
        file.mMimeType = mimeType;
        file.setParentAndName("/", name);
        // The id is the full uri string, so two streams with the same display name still get
        // different ids.
        file.setId(uri.toString())
                .setSize(size)
                .setType(Type.FILE)
                .setLocationType(LocationType.LOCAL);
        return file;
    }

    private StreamFile() {
    }

    private StreamFile(Parcel source) {
        readFromParcel(source);
        // Must match writeToParcel: base fields first, then the uri, then the mime type.
        mUri = Uri.parse(source.readString());
        mMimeType = source.readString();
    }

    public InputStream openStream() throws IOException {
        InputStream in = SEApp.get().getContentResolver().openInputStream(mUri);
        // A null stream from the resolver becomes FileNotFoundException, so callers get either a
        // stream or an exception.
        if (in == null) {
            throw new FileNotFoundException(mUri.toString());
        }
        return in;
    }

    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public Uri uri() {
        return mUri;
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUri.toString());
        dest.writeString(mMimeType);
    }
}
