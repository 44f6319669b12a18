package com.velvatra.superexplorer2.common.ordering;

import com.velvatra.superexplorer2.common.ordering.sections.FileSizeSectionCreator;
import com.velvatra.superexplorer2.common.ordering.sections.SectionCreator;
import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * Compares two {@link SEFile} instances by their size.
 * If the sizes are equal and either one is a folder, compare their names.
 *
 */
public class FileSizeComparator<T extends SEFile> extends OrderedComparator<T> {

    public FileSizeComparator() {
        super();
    }

    public FileSizeComparator(int order) {
        super(order);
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
        
        // Equal sizes give 0 unless either is a directory; then display names decide.
        int result = 0;
        // If the sizes are equal and either one is a folder, compare names.
        if ((f1.getSize() <= f2.getSize())) {
            if (f1.getSize() < f2.getSize()) {
                result = -1;
            } else if (f1.isDirectory() || f2.isDirectory()) {
                // FileNameComparator.compare needs non-null display names.
                result = FileNameComparator.compare(f1.getDisplayName(), f2.getDisplayName(), order);
            }
        } else {
        	result = 1;
        }

        // Any order other than ASCENDING negates the result; the folders-first returns above are
        // not reversed.
        if(order != OrderedComparator.ASCENDING) {
            result *= -1;
        }

        return result;
    }

    @Override
    public Type getType() {
        return Type.SIZE;
    }

    @Override
    public SectionCreator<T> getSectionCreator() {
        return new FileSizeSectionCreator<>();
    }

}
