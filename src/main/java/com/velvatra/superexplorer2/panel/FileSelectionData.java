/*
 * Lets selection bookkeeping ask each file entry whether it is a directory and how large it is.
 */
package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.filesystem.SEFile;

public class FileSelectionData<T extends SEFile> extends SelectionData<T> {

    @Override
    public boolean isDirectory(T entity) {
        return entity.isDirectory();
    }

    @Override
    public long getSize(T entity) {
        return entity.getSize();
    }
}
