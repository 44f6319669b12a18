package com.velvatra.superexplorer2.files.stats;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The largest files of a walk, biggest first.
 */
public class FileRanking extends WalkerVisitor {

    private final int mMaxEntries;
    private final List<SEFile> mRanking = new ArrayList<>();

    public FileRanking(int maxEntries) {
        mMaxEntries = maxEntries;
    }

    @Override
    protected boolean onVisit(SEFile file) {
        if (!file.isFile()) {
            return false;
        }
        long size = file.getSize();
        synchronized (mRanking) {
            if (mRanking.size() >= mMaxEntries && mRanking.get(mRanking.size() - 1).getSize() >= size) {
                return false;
            }
            // first position holding a smaller file; equal sizes keep the order of the walk
            int index = mRanking.size();
            while (index > 0 && mRanking.get(index - 1).getSize() < size) {
                index--;
            }
            mRanking.add(index, file);
            if (mRanking.size() > mMaxEntries) {
                mRanking.remove(mRanking.size() - 1);
            }
        }
        notifyVisit(file);
        return true;
    }

    /**
     * A copy of the ranking, biggest file first.
     */
    public List<SEFile> getRanking() {
        synchronized (mRanking) {
            return new ArrayList<>(mRanking);
        }
    }
}
