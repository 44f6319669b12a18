/*
 * Keeps running totals of files, directories and bytes for a group of SEFile items. Each directory
 * added with its content count is stored, so that the count can be subtracted again on removal. A
 * file is removed using its own size and a count of one.
 */
package com.velvatra.superexplorer2.operations;

import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.HashMap;
import java.util.Map;

public class FileGroupInfo {
    public int dirCount;
    public Map<SEFile, FileGroupInfo.DirContentCount> dirContents = new HashMap<>();
    public int fileCount;
    public boolean countsValid = true;
    public long totalSize;

    public void remove(SEFile file) {
        if (file.isFile()) {
            this.totalSize -= file.getSize();
            this.fileCount--;
            return;
        }
        // A directory that was never added through add(SEFile, ...) is not in the map, so removed
        // is null and the next line throws NullPointerException.
        FileGroupInfo.DirContentCount removed = this.dirContents.remove(file);
        this.fileCount -= removed.fileCount;
        this.dirCount -= removed.dirCount;
        this.totalSize -= removed.totalSize;
    }

    public void add(SEFile file, FileGroupInfo.DirContentCount contentCount) {
        if (file.isDirectory()) {
            this.dirContents.put(file, contentCount);
        }
        add(contentCount);
    }

    /**
     * Adds to the totals without recording the directory, so remove cannot later take these counts
     * back.
     */
    public void add(FileGroupInfo.DirContentCount contentCount) {
        this.dirCount += contentCount.dirCount;
        this.fileCount += contentCount.fileCount;
        this.totalSize += contentCount.totalSize;
    }

    public int totalCount() {
        return this.fileCount + this.dirCount;
    }

    public static class DirContentCount {
        int dirCount;
        int fileCount;
        long totalSize;

        public DirContentCount() {
        }
    }
}
