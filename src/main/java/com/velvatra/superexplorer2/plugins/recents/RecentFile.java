/*
 * Holds one recent-file record made of a row id, a path and a time, as the row type that
 * RecentFilesTable reads from and writes to the database.
 */
package com.velvatra.superexplorer2.plugins.recents;

import com.velvatra.superexplorer2.common.database.TableRow;
import com.velvatra.superexplorer2.util.Utils;

public class RecentFile implements Comparable<RecentFile>, TableRow {

    private long mId;
    private String mPath;
    private long mTime;

    public RecentFile(long id, String path, long time) {
        mId = id;
        mPath = path;
        mTime = time;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends TableRow> T setId(long id) {
        mId = id;
        return (T) this;
    }

    public String getPath() {
        return mPath;
    }

    public long getTime() {
        return mTime;
    }

    public int compareTo(RecentFile recentFile) {
        return Utils.compare(mTime, recentFile.mTime);
    }

}
