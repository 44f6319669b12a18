/*
 * Holds one batch of search results, an opaque saved state and a flag saying whether more results
 * follow, and carries them across a Parcel. writeToParcel and the Parcel constructor must keep the
 * same order: the result list, a presence byte, the saved state only when that byte is 1, then the
 * hasMore byte.
 */
package com.velvatra.superexplorer2.filesystem.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.SELog;

import java.util.ArrayList;

public class ResultsChunk implements Parcelable {
    public ArrayList<SEFile> results = new ArrayList<>();
    public Object savedState;
    public boolean hasMore;
    public int count() {
        return results.size();
    }

    public ResultsChunk() {}

    ResultsChunk(Parcel source) {
        // This class's loader is used to rebuild the list entries.
        results = source.readArrayList(ResultsChunk.class.getClassLoader());
        boolean hasState = source.readByte() == 1;
        if(hasState) {
            savedState = source.readParcelable(ResultsChunk.class.getClassLoader());
        }
        hasMore = source.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(results);
        // A savedState that is not Parcelable, including null, is written as absent, so the
        // receiving side ends up with savedState null and only a warning is logged.
        dest.writeByte((byte)(savedState instanceof Parcelable ? 1 : 0));
        if(savedState instanceof Parcelable) {
            dest.writeParcelable((Parcelable)savedState, flags);
        } else {
            SELog.w("SavedState is not Parcelable!");
        }
        dest.writeByte((byte)(hasMore ? 1 : 0));
    }

    public static final Creator<ResultsChunk> CREATOR = new Creator<ResultsChunk>() {
        @Override
        public ResultsChunk createFromParcel(Parcel source) {
            return new ResultsChunk(source);
        }

        @Override
        public ResultsChunk[] newArray(int size) {
            return new ResultsChunk[size];
        }
    };
}
