/*
 * Holds one stored search query, its row id and a use counter, and is used both as a row of the
 * suggestions table and as an item in the search dropdown. Setters return the same instance so a
 * probe or a new row can be built in one expression. Ordering compares only the counter, and the
 * display text is the query value.
 */
package com.velvatra.superexplorer2.panel.search;

import com.velvatra.superexplorer2.common.database.TableRow;
import com.velvatra.superexplorer2.util.Utils;

/**
 * Encapsulates a search query suggestion with some statistics.
 */
public class Suggestion implements Comparable<Suggestion>, TableRow {

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Suggestion setId(long id) {
        this.id = id;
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
     * Compares counters alone, so two different queries with the same counter compare as equal.
     */
    @Override
    public int compareTo(Suggestion another) {
        return Utils.compare(counter, another.counter);
    }

    /**
     * Returns the raw query text, which list adapters show as the item label.
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * Row id used by the table layer through the TableRow methods.
     */
    private long id;
    private String value;
    /**
     * Starts at 0 for a new suggestion and is raised by one each time the same query is saved
     * again.
     */
    private int counter;
}
