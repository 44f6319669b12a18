/*
 * Orders SEFile entries by type for sorted listings. With folders-first on, checks on whether each
 * entry is a file, directory, directory link or file link decide first. After that, two files
 * order by extension, ignoring case, and then by alphanumeric name, while every other pair orders
 * by name alone.
 */
package com.velvatra.superexplorer2.common.ordering;

import com.velvatra.superexplorer2.common.ordering.sections.FileExtensionSectionCreator;
import com.velvatra.superexplorer2.common.ordering.sections.SectionCreator;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.Utils;

/**
 * Compares two {@link SEFile} instances by their file type.
 *
 */
public class FileTypeComparator<T extends SEFile> extends OrderedComparator<T> {

    @Override
    public int compare(T f1, T f2) {
        if (sFoldersFirst) {
            // These kind checks return before order is read, so descending still keeps directories
            // ahead of files.
            if(f1.isFile() && !f2.isFile()){
                return 1;
            }else if(f1.isDirectory() && !f2.isDirectory()){
                return -1;
            }

            // A directory link sorts after a directory and before any other entry that reaches
            // this point.
            if(f1.isDirectoryLink() && !f2.isDirectoryLink()){
                return f2.isDirectory() ? 1 : -1;
            }else if(f2.isDirectoryLink() && !f1.isDirectoryLink()){
                return f1.isDirectory() ? -1 : 1;
            }

            // A file link sorts before a plain file and after any other entry that reaches this
            // point.
            if(f1.isFileLink() && !f2.isFileLink()){
                return f2.isFile() ? -1 : 1;
            }else if(f2.isFileLink() && !f1.isFileLink()){
                return f1.isFile() ? 1 : -1;
            }
        }

        int result;
        if (f1.isFile() && f2.isFile()) {
            // Descending swaps the arguments instead of negating. For extensions "png" and "jpg",
            // ascending gives a positive result, so png comes after jpg, while descending compares
            // jpg to png and gives a negative result.
            if (order == ASCENDING) {
                String ext1 = Utils.getExtension(f1);
                String ext2 = Utils.getExtension(f2);
                result = ext1.compareToIgnoreCase(ext2);
                // same extensions
                if (result == 0) {
                    result = AlphanumComparator.compare(f1.getName(), f2.getName());
                }
            } else {
                String ext1 = Utils.getExtension(f1);
                String ext2 = Utils.getExtension(f2);
                result = ext2.compareToIgnoreCase(ext1);
                if (result == 0) {
                    result = AlphanumComparator.compare(f2.getName(), f1.getName());
                }
            }
        } else {
            if (order == ASCENDING) {
                result = AlphanumComparator.compare(f1.getName(), f2.getName());
            } else {
                result = AlphanumComparator.compare(f2.getName(), f1.getName());
            }
        }
        return result;
    }

    @Override
    public Type getType() {
        return Type.TYPE;
    }

    @Override
    public SectionCreator<T> getSectionCreator() {
        return new FileExtensionSectionCreator<>();
    }

}
