/*
 * Keeps only entries that FileTypeHelper judges to be images. Every overload decides from the name
 * alone and ignores the parent SEFile or directory, so a directory passes only if its name
 * matches.
 */
package com.velvatra.superexplorer2.filesystem.filters;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;

import java.io.File;

public class ImageFilter implements FileFilter {
    @Override
    public boolean accept(SEFile file, String name) {
        return FileTypeHelper.isImage(name);
    }

    @Override
    public boolean accept(SEFile file) {
        return FileTypeHelper.isImage(file.getName());
    }

    @Override
    public boolean accept(File directory, String filename) {
        return FileTypeHelper.isImage(filename);
    }
}
