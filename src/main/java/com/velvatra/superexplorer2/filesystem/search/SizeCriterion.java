/*
 * Buckets files by byte size; each constant matches sizes from its lower bound up to but not
 * including its upper bound.
 */
package com.velvatra.superexplorer2.filesystem.search;

import com.velvatra.superexplorer2.filesystem.SEFile;

public enum SizeCriterion implements Criterion {
    /**
     * EMPTY matches only size 0, and TINY also starts at 0, so an empty file meets both, while a
     * 10240-byte file is SMALL, not TINY.
     */
    EMPTY(0, 1),
    TINY(0, 10 * 1024),
    SMALL(10 * 1024, 1024 * 1024),
    MEDIUM(1024 * 1024, 10 * 1024 * 1024),
    BIG(10 * 1024 * 1024, 100 * 1024 * 1024),
    LARGE(100 * 1024 * 1024, 1024 * 1024 * 1024),
    HUGE(1024 * 1024 * 1024, Long.MAX_VALUE);

    private long mMinValue, mMaxValue;

    SizeCriterion(long min, long max) {
        mMaxValue = max;
        mMinValue = min;
    }

    public boolean meets(SEFile file) {
        long size = file.getSize();
        return size >= mMinValue && size < mMaxValue;
    }
    @Override
    public CriterionType getType() {
        return CriterionType.SIZE;
    }

    public long getLowerBound() {
        return mMinValue;
    }

    public long getUpperBound() {
        return mMaxValue;
    }

    @Override
    public Object getCriterion() {
        return this;
    }
}
