/*
 * Combines any number of filters into one by logical AND: an entry passes only if every added
 * filter accepts it. With no filters added, every entry passes. Each of the three accept overloads
 * runs the same loop, calling the matching overload on each filter in the order they were added.
 * The list is wrapped by Collections.synchronizedList for add, remove and contains.
 */
package com.velvatra.superexplorer2.filesystem.filters;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileFilterWrapper implements FileFilter {
    private List<FileFilter> mFilters;

    public FileFilterWrapper() {
        mFilters = Collections.synchronizedList(new ArrayList<FileFilter>());
    }

    public void addFilter(FileFilter filter) {
        mFilters.add(filter);
    }

    public void removeFilter(FileFilter filter) {
        // Null is ignored here, and contains returns false for null.
        if (filter != null) {
            mFilters.remove(filter);
        }
    }

    public boolean contains(FileFilter filter) {
        return filter != null && mFilters.contains(filter);
    }

    @Override
    public boolean accept(SEFile file, String name) {
        // Starting at true makes an empty list accept. Using &= instead of && still calls every
        // remaining filter after one has rejected.
        boolean res = true;
        for (FileFilter filter : mFilters) {
            res &= filter.accept(file, name);
        }

        return res;
    }

    @Override
    public boolean accept(SEFile file) {
        boolean res = true;
        for (FileFilter filter : mFilters) {
            res &= filter.accept(file);
        }

        return res;
    }

    @Override
    public boolean accept(File directory, String filename) {
        boolean res = true;
        for (FileFilter filter : mFilters) {
            res &= filter.accept(directory, filename);
        }

        return res;
    }
}
