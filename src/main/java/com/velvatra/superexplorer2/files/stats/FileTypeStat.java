/*
 * Sorts each regular file that a walk hands to onVisit into one of five type buckets by its name.
 * Each bucket keeps a count and a byte sum, and a byte total is kept over every regular file.
 * onVisit runs on the walker thread while getStats and getTotalSize are read from the UI, so all
 * three lock the same mStats array.
 */
package com.velvatra.superexplorer2.files.stats;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;

/**
 * Count and size of the files of a walk per type: 0 images, 1 audio, 2 video, 3 documents,
 * 4 archives. Other files count only in the total size.
 */
public class FileTypeStat extends WalkerVisitor {

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_DOCUMENT = 3;
    public static final int TYPE_ARCHIVE = 4;

    public static class Stat {
        public int type;
        public int count;
        public long totalSize;

        Stat(int type) {
            this.type = type;
        }
    }

    /**
     * Indexed by the TYPE_ constants, one slot per constant; a slot stays null until its first
     * file arrives.
     */
    private final Stat[] mStats = new Stat[5];
    private long mTotalSize;

    public FileTypeStat() {
    }

    @Override
    protected boolean onVisit(SEFile file) {
        if (!file.isFile()) {
            return false;
        }
        int type = typeOf(file.getName());
        synchronized (mStats) {
            // Added before the type check, so a file of no known type still counts in the total
            // even though onVisit returns false for it.
            mTotalSize += file.getSize();
            if (type < 0) {
                return false;
            }
            Stat stat = mStats[type];
            if (stat == null) {
                stat = mStats[type] = new Stat(type);
            }
            stat.count++;
            stat.totalSize += file.getSize();
        }
        return true;
    }

    /**
     * Checks run in this order and the first match wins, so a name the helper treats as both image
     * and video counts only as an image; -1 means no known type.
     */
    private static int typeOf(String name) {
        if (FileTypeHelper.isImage(name)) {
            return TYPE_IMAGE;
        } else if (FileTypeHelper.isMusic(name)) {
            return TYPE_AUDIO;
        } else if (FileTypeHelper.isVideo(name)) {
            return TYPE_VIDEO;
        } else if (FileTypeHelper.isDocument(name)) {
            return TYPE_DOCUMENT;
        } else if (FileTypeHelper.isArchive(name)) {
            return TYPE_ARCHIVE;
        }
        return -1;
    }

    /**
     * Indexed by type; null for types no file had.
     */
    public Stat[] getStats() {
        synchronized (mStats) {
            // Shallow copy: the array can be read without the lock, but its Stat objects are the
            // live ones that later visits keep changing.
            return mStats.clone();
        }
    }

    /**
     * Size of all files of the walk.
     */
    public long getTotalSize() {
        synchronized (mStats) {
            return mTotalSize;
        }
    }
}
