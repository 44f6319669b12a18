/*
 * Hides entries listed in a set of DirectoryMetadata, stored in a HashMap keyed by each entry's
 * file id so lookups take constant time. The SEFile check looks up getIdentity, the name check
 * looks up the filename itself, and plain java.io listings pass unfiltered.
 */
package com.velvatra.superexplorer2.filesystem.filters;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadata;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class HiddenListFilter implements FileFilter {
    private HashMap<String, DirectoryMetadata> mMap;

    public HiddenListFilter(List<DirectoryMetadata> hiddenList) {
        mMap = new HashMap<>();

        for (DirectoryMetadata meta : hiddenList) {
            // With duplicate file ids, the last metadata wins; the checks only use the keys.
            mMap.put(meta.getFileId(), meta);
        }
    }

    @Override
    public boolean accept(SEFile parent, String filename) {
        return !mMap.containsKey(filename);
    }

    @Override
    public boolean accept(SEFile file) {
        return !mMap.containsKey(file.getIdentity());
    }

    @Override
    public boolean accept(File directory, String filename) {
        // Plain file system lists are not filtered here
        return true;
    }
}
