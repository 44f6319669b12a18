/*
 * Holds one stored suggestion: its text value, a relevance counter, a numeric type and the
 * database row ID. Each setter returns the same instance so a row can be filled in one chained
 * expression. Ordering looks only at the counter, so two suggestions with different text but equal
 * counters compare as equal.
 */
package com.velvatra.superexplorer2.common.database;

import com.velvatra.superexplorer2.util.Utils;

public class Suggestion implements Comparable<Suggestion>, TableRow {

    /**
     * Suggestion database ID.
     */
    private long id;

    /**
     * Suggestion type.
     */
    private int type;

    /**
     * Suggestion value.
     */
    private String value;

    /**
     * Suggestion relevance counter.
     */
    private int counter;


    public int getType() {
        return type;
    }

    public Suggestion setType(int type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Suggestion setValue(String value) {
        this.value = value;
        return this;
    }

    public int getCounter() {
        return counter;
    }

    public Suggestion setCounter(int counter) {
        this.counter = counter;
        return this;
    }

    /**
     * Value and type play no part in the ordering.
     */
    @Override
    public int compareTo(Suggestion other) {
        // compare counters
        return Utils.compare(counter, other.counter);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Suggestion setId(long id) {
        this.id = id;
        return this;
    }

    /**
     * Returns the raw value, which may be null if it was never set.
     */
    @Override
    public String toString() {
        return value;
    }
}
