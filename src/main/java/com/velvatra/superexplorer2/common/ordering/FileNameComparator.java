/*
 * Orders files by display name, either number-aware through AlphanumComparator or as a plain
 * case-insensitive comparison, with directories optionally ahead of files.
 */
package com.velvatra.superexplorer2.common.ordering;

import com.velvatra.superexplorer2.common.ordering.sections.FileNameSectionCreator;
import com.velvatra.superexplorer2.common.ordering.sections.SectionCreator;
import com.velvatra.superexplorer2.filesystem.SEFile;

public class FileNameComparator<T extends SEFile> extends OrderedComparator<T> {

    /**
     * Off until setNumberAware is called, so the plain comparison is the default.
     */
    private boolean numberAware;

    public void setNumberAware(boolean aware) {
        numberAware = aware;
    }

    @Override
    public int compare(T f1, T f2) {

        if (sFoldersFirst) {
            if (f1.isFile() && f2.isDirectory()) {
                return 1;
            } else if (f1.isDirectory() && f2.isFile()) {
                return -1;
            }
        }

        if (numberAware) {
            // Descending order is produced by swapping the arguments, not by negating the result.
            if (order == ASCENDING) {
                return AlphanumComparator.compare(f1.getDisplayName(), f2.getDisplayName());
            } else {
                return AlphanumComparator.compare(f2.getDisplayName(), f1.getDisplayName());
            }
        } else {
            return compare(f1.getDisplayName(), f2.getDisplayName(), order);
        }

    }

    /**
     * Also used by FileSizeComparator for its tie-break; any order other than ASCENDING swaps the
     * strings.
     */
    public static int compare(String s1, String s2, int order) {
        if (order == ASCENDING) {
            return s1.compareToIgnoreCase(s2);
        } else {
            return s2.compareToIgnoreCase(s1);
        }
    }

    @Override
    public Type getType() {
        return Type.NAME;
    }

    @Override
    public SectionCreator<T> getSectionCreator() {
        return new FileNameSectionCreator<>();
    }
}
