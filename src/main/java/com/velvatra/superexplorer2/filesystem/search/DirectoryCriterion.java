/*
 * Matches a file when its path is the given directory's path or lies beneath it, using
 * Utils.isSameOrUnder; getCriterion returns that directory.
 */
package com.velvatra.superexplorer2.filesystem.search;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.Utils;

public class DirectoryCriterion implements Criterion {

    private SEFile mDirectory;

    public DirectoryCriterion(SEFile directory) {
        mDirectory = directory;
    }

    public SEFile getDirectory() {
        return mDirectory;
    }

    @Override
    public CriterionType getType() {
        return CriterionType.DIRECTORY;
    }

    @Override
    public long getLowerBound() {
        // This criterion has no numeric range, so both bounds are reported as 0.
        return 0;
    }

    @Override
    public long getUpperBound() {
        return 0;
    }

    @Override
    public Object getCriterion() {
        return mDirectory;
    }

    /**
     * A string prefix test on paths that ends at a path separator. The directory itself also matches.
     */
    @Override
    public boolean meets(SEFile file) {
        return Utils.isSameOrUnder(file.getPath(), mDirectory.getPath());
    }

}
