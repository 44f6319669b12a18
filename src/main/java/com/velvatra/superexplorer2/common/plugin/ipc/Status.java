/*
 * Carries the outcome of a plugin call between processes: either a Parcelable result or an error
 * message. It is written to a Parcel as an int flag followed by only one of the two fields. On the
 * receiving side, getResult turns a stored message back into a thrown SEException.
 */
package com.velvatra.superexplorer2.common.plugin.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.common.exceptions.SEException;

/**
 * Result of a plugin call passed across processes: either a Parcelable result or the plugin's
 * error message.
 */
public class Status implements Parcelable {
    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    private Parcelable mResult;
    /**
     * isSuccessful and getResult test only this field, so a Status built with a null result still
     * counts as a success.
     */
    private String mError;

    public Status(Parcelable result) {
        mResult = result;
    }

    public Status(Exception error) {
        // Falls back to toString, which includes the exception's class name, so an exception with
        // no message still gives a non-null error and the Status stays unsuccessful.
        mError = error.getMessage() != null ? error.getMessage() : error.toString();
    }

    private Status(Parcel in) {
        // Flag 1 means an error string follows and 0 means a Parcelable follows; this must stay in
        // step with writeToParcel.
        if (in.readInt() != 0) {
            mError = in.readString();
        } else {
            // The result's class has to be loadable through this class's loader.
            mResult = in.readParcelable(Status.class.getClassLoader());
        }
    }

    public boolean isSuccessful() {
        return mError == null;
    }

    /**
     * The result, or the plugin's error thrown as SEException.
     */
    public Object getResult() throws SEException {
        if (mError != null) {
            throw new SEException(mError);
        }
        return mResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mError != null) {
            dest.writeInt(1);
            dest.writeString(mError);
        } else {
            dest.writeInt(0);
            dest.writeParcelable(mResult, flags);
        }
    }
}
