package com.velvatra.superexplorer2.filesystem.search;

import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * An interface for a criterion. Used in {@link Criteria} class.
 * 
 */
public interface Criterion {
    /**
     * @return type of this criterion.
     */
    CriterionType getType();

    /**
     * DateCriterion returns epoch milliseconds here; the other criteria return 0.
     */
    long getLowerBound();

    long getUpperBound();

    Object getCriterion();

    boolean meets(SEFile file);
}
