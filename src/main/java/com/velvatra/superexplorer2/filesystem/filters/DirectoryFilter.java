package com.velvatra.superexplorer2.filesystem.filters;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.io.File;

/**
 * Passes directories only, except for the name-only overload, which always passes.
 */
public class DirectoryFilter implements FileFilter {
    @Override
    public boolean accept(SEFile file, String name) {
        // A bare name carries no type, so this overload accepts every entry.
        return true;
    }

    @Override
    public boolean accept(SEFile file) {
        return file.isDirectory();
    }

    /**
     * Tests the named entry inside the listed directory.
     */
    @Override
    public boolean accept(File directory, String filename) {
        // To use on file system file list
        return new File(directory, filename).isDirectory();
    }
}
