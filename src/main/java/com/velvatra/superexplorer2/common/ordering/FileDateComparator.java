/*
 * Orders files by modification timestamp and flips the result for descending order, after
 * optionally putting directories ahead of files.
 */
package com.velvatra.superexplorer2.common.ordering;

import com.velvatra.superexplorer2.common.ordering.sections.FileDateSectionCreator;
import com.velvatra.superexplorer2.common.ordering.sections.SectionCreator;
import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * Compares two {@link SEFile} instances by their file modification date.
 *
 */
public class FileDateComparator<T extends SEFile> extends OrderedComparator<T> {

    public FileDateComparator() {
        super();
    }

    public FileDateComparator(int order) {
        super(order);
    }

    @Override
    public int compare(T o1, T o2) {
        // The folders-first rule is checked before the order, so directories stay on top in both
        // directions.
        if (sFoldersFirst) {
            if (o1.isFile() && o2.isDirectory()) {
                return 1;
            } else if (o1.isDirectory() && o2.isFile()) {
                return -1;
            }
        }

        long date1 = o1.getTimestamp();
        long date2 = o2.getTimestamp();
        int diff;

        // Compares with == and > rather than subtracting, so no long difference is narrowed to an
        // int; equal timestamps give 0.
        if (date1 == date2) {
            diff = 0;
        } else {
            // Any order other than ASCENDING is treated as descending.
            if(order == ASCENDING) {
                diff = date1 > date2 ? 1 : -1;
            }else{
                diff = date1 > date2 ? -1 : 1;
            }
        }

        return diff;
    }

    @Override
    public Type getType() {
        return Type.DATE;
    }

    @Override
    public SectionCreator<T> getSectionCreator() {
        return new FileDateSectionCreator<>();
    }

}
