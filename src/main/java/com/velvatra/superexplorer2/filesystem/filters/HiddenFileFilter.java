/*
 * Rejects hidden entries. The SEFile check uses the file's own hidden flag, and both name checks
 * reject names starting with a dot.
 */
package com.velvatra.superexplorer2.filesystem.filters;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.io.File;

public class HiddenFileFilter implements FileFilter {
    @Override
    public boolean accept(SEFile directory, String filename) {
        // An empty filename makes charAt(0) throw StringIndexOutOfBoundsException.
        return filename.charAt(0) != '.';
    }

    @Override
    public boolean accept(SEFile file) {
        return !file.isHidden();
    }

    @Override
    public boolean accept(File directory, String filename) {
        // To use on Java file system file list
        return filename.charAt(0) != '.';
    }
}
