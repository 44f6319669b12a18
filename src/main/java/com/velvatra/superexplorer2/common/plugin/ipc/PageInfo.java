/*
 * Holds one wizard page's id, title, required flag and choices, and carries them across processes
 * as a Parcelable. writeToParcel and the Parcel constructor must keep the same order: id, title,
 * required byte, choice count, then the choices only when the count is positive.
 */
package com.velvatra.superexplorer2.common.plugin.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public class PageInfo implements Parcelable {
    public static final Creator<PageInfo> CREATOR = new Creator<PageInfo>() {
        @Override
        public PageInfo createFromParcel(Parcel in) {
            return new PageInfo(in);
        }

        @Override
        public PageInfo[] newArray(int size) {
            return new PageInfo[size];
        }
    };
    private String[] mChoices;
    private String mTitle;
    private int mId;
    /**
     * Pages are required unless set otherwise.
     */
    private boolean mRequired = true;

    public PageInfo(int id, String title) {
        mId = id;
        mTitle = title;
    }

    private PageInfo(Parcel in) {
        mId = in.readInt();
        mTitle = in.readString();
        mRequired = in.readByte() != 0;
        // A count of 0 leaves mChoices null. An empty array written by the sender therefore comes
        // back as null, and getChoices then returns a one-element array.
        int choices = in.readInt();
        if (choices > 0) {
            mChoices = new String[choices];
            in.readStringArray(mChoices);
        }
    }

    public PageInfo(int id) {
        this(id, null);
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public PageInfo setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    public PageInfo setChoices(String... choices) {
        mChoices = choices;
        return this;
    }

    public PageInfo setChoices(CharSequence[] choices) {
        if (choices == null) {
            mChoices = null;
            return this;
        }
        mChoices = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            // Null elements stay null instead of becoming the text "null".
            mChoices[i] = choices[i] == null ? null : choices[i].toString();
        }
        return this;
    }

    public String[] getChoices() {
        // Never returns null: with no choices set, the caller gets {""}.
        return mChoices == null ? new String[]{""} : mChoices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mTitle);
        dest.writeByte((byte) (mRequired ? 1 : 0));
        // The count goes before the array so the reader can size it. Null or an empty array is
        // sent as count 0 alone.
        if (mChoices != null && mChoices.length > 0) {
            dest.writeInt(mChoices.length);
            dest.writeStringArray(mChoices);
        } else {
            dest.writeInt(0);
        }
    }
}
