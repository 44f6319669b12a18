/*
 * Holds a search query and at most one Criterion per CriterionType, and tests files against all
 * enabled criteria together. Criteria are keyed by their type, so enabling a second criterion of
 * the same type replaces the first. Both matches and filter require every enabled criterion to
 * accept a file. Methods that change or test the criteria are synchronized on the instance.
 */
package com.velvatra.superexplorer2.filesystem.search;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A convenience class that can be used to combine different criteria for
 * searching.
 * 
 */
public class Criteria {
    private String mQuery;
    private Map<CriterionType, Criterion> mMap;

    public Criteria() {
        mMap = new HashMap<CriterionType, Criterion>();
        mQuery = "";
    }

    /**
     * @return The current search query for these search criteria.
     */
    public String getQuery() {
        return mQuery;
    }

    /**
     * Sets a search query for these search criteria.
     * 
     * @param query the actual search query.
     */
    public synchronized void setQuery(String query) {
        // A null query is stored as the empty string, so getQuery never returns null.
        if (query == null)
            mQuery = "";
        else
            mQuery = query;
    }

    /**
     * Enable a criterion.
     * 
     * @param criterion to enable
     */
    public synchronized void enable(Criterion criterion) {
        mMap.put(criterion.getType(), criterion);
    }

    public synchronized void disable(Criterion criterion) {
        mMap.remove(criterion.getType());
    }

    public synchronized void disable(CriterionType type) {
        mMap.remove(type);
    }

    /**
     * Looks up by value rather than by type, so this is true only when this very criterion (by
     * equals) is the one stored for its type.
     */
    public synchronized boolean isEnabled(Criterion criterion) {
        return mMap.containsValue(criterion);
    }

    /**
     * Every criterion is evaluated without stopping early, and the results are ANDed; with none
     * enabled, every file matches. For example, with a DATE and a FILE_TYPE criterion enabled, a
     * file of the right type but outside the date range gives false.
     */
    public synchronized boolean matches(SEFile file) {
        boolean ret = true;

        if (mMap.size() == 0)
            return ret;

        for (Criterion c : mMap.values())
            ret &= c.meets(file);

        return ret;
    }

    public synchronized boolean containsCriteria() {
        return mMap.size() > 0;
    }

    public synchronized boolean containsCriteria(CriterionType type) {
        return mMap.containsKey(type);
    }

    /**
     * An empty input list is returned as is, and with no criteria a copy is returned. Otherwise a
     * new list holds the files that pass matches, in input order.
     */
    public synchronized List<SEFile> filter(List<SEFile> files) {
        if (!files.isEmpty()) {
            if (mMap.isEmpty()) {
                files = new ArrayList<SEFile>(files);
            } else {
                List<SEFile> result = new ArrayList<SEFile>();
                for (SEFile file : files) {
                    if (this.matches(file)) {
                        result.add(file);
                    }
                }
                files = result;
            }
        }
        return files;
    }

    public synchronized Criterion getForType(CriterionType type) {
        return mMap.get(type);
    }

    public synchronized List<Criterion> getAllCriteria() {
        return new ArrayList<Criterion>(mMap.values());
    }
}
