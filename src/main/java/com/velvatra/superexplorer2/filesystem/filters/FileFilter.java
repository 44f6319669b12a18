/*
 * Filters SEFile entries by name or by file, and plain java.io listings through FilenameFilter.
 */
package com.velvatra.superexplorer2.filesystem.filters;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.io.FilenameFilter;

public interface FileFilter extends FilenameFilter {
    boolean accept(SEFile file, String name);
    boolean accept(SEFile file);
}
