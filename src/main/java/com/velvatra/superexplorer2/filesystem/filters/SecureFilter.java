/*
 * Keeps only entries whose name ends with the exact, case-sensitive suffix ".sec" in all three
 * overloads; the parent and directory arguments are ignored.
 */
package com.velvatra.superexplorer2.filesystem.filters;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.io.File;

public class SecureFilter implements FileFilter {
    @Override
    public boolean accept(SEFile file, String name) {
        return name.endsWith(".sec");
    }

    @Override
    public boolean accept(SEFile file) {
        return file.getName().endsWith(".sec");
    }

    @Override
    public boolean accept(File directory, String filename) {
        return filename.endsWith(".sec");
    }
}
