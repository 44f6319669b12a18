/*
 * Wraps an http(s) uri as a read-only network file. The constructor takes the name from the uri's
 * last path segment, or from the host when there is none. It takes the path from the uri's path,
 * or "/" plus the name when that is empty. The parcel carries the uri string after the base
 * fields.
 */
package com.velvatra.superexplorer2.filesystem;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.util.Utils;

/**
 * A file on a web server, given by its http(s) uri.
 */
public class UrlFile extends SEFile {

    public static final Parcelable.Creator<UrlFile> CREATOR = new Parcelable.Creator<UrlFile>() {
        @Override
        public UrlFile createFromParcel(Parcel source) {
            return new UrlFile(source);
        }

        @Override
        public UrlFile[] newArray(int size) {
            return new UrlFile[size];
        }
    };

    private Uri mUri;

    public UrlFile(Uri httpUri) {
        mUri = httpUri;
        String name = httpUri.getLastPathSegment();
        // For a uri that is only a host, the host becomes the name, and the path below becomes "/"
        // plus the host.
        if (Utils.isStringEmpty(name)) {
            name = httpUri.getHost();
        }
        String path = httpUri.getPath();
        if (Utils.isStringEmpty(path)) {
            path = "/" + name;
        }
        setPath(path);
        setName(name);
        // The whole uri string, query included, so uris that differ only in their query get
        // different ids.
        mId = httpUri.toString();
        mType = Type.FILE;
        mLocationType = LocationType.NETWORK;
    }

    private UrlFile(Parcel source) {
        // Reads in the order writeToParcel writes: base fields, then the uri.
        readFromParcel(source);
        mUri = Uri.parse(source.readString());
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
    }
}
