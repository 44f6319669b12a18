package com.velvatra.superexplorer2.files;

import com.velvatra.superexplorer2.util.Utils;

import java.util.regex.Pattern;

/**
 * Matches objects against a pattern.
 *
 * Instances are ordered by their creation time.
 *
 */
public abstract class ObjectMatcher<T> implements Comparable<ObjectMatcher> {

    private Pattern mPattern;
    private long mTimestamp;

    public ObjectMatcher(Pattern pattern) {
        mPattern = pattern;
        mTimestamp = System.nanoTime();
    }


    /**
     * Should return the (maximum) accepted number of elements
     *
     * May be overridden by children.
     */
    public int getAcceptedElementCount() {
        return Integer.MAX_VALUE;

    }

    /**
     * Should return the minimum possible elements to
     *  perform matching.
     *
     * May be overridden by children.
     *
     * @return the minimum possible number of elements
     */
    public int getMinElementCount() {
        return 1;
    }

    /**
     * This method should perform a basic preCheck if the specified object
     * cannot be accepted. If it returns true, the pattern is matched
     * as well.
     */
    protected abstract boolean accept(T object);

    /**
     * Final method that determines if the specified object
     * is accepted and if it matches the pattern.
     */
    public final boolean matches(T object) {
        return accept(object) && mPattern.matcher(
                getStringToMatch(object)).matches();
    }

    public Pattern getPattern() {
        return mPattern;
    }

    /**
     * Returns the string representation of the specified object that
     * is matched against the pattern.
     */
    public String getStringToMatch(T object) {
        return object.toString();
    }

    @Override
    public int hashCode() {
        return (int) (mTimestamp * 31);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectMatcher && mTimestamp == ((ObjectMatcher)o).mTimestamp;
    }

    /**
     * Orders matchers by their creation time.
     */
    @Override
    public int compareTo(ObjectMatcher other) {
        return Utils.compare(mTimestamp, other.mTimestamp);
    }
}
