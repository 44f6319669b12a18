/*
 * Extends DirectoryFilter, so directories always pass. Other entries pass only if their name ends
 * with a dot plus the extension; for example, "pdf" gives ".pdf". The name-only overload is
 * inherited and accepts everything.
 */
package com.velvatra.superexplorer2.filesystem.filters;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.io.File;

public class FileTypeFilter extends DirectoryFilter {
    private String mExtension;

    public FileTypeFilter(String extension) {
        mExtension = "." + extension;
    }

    @Override
    public boolean accept(SEFile file) {
        return super.accept(file) || file.getName().endsWith(mExtension);
    }

    @Override
    public boolean accept(File directory, String filename) {
        return super.accept(directory, filename) || filename.endsWith(mExtension);
    }
}
