/*
 * Holds the user's choices for a new archive: file name, target directory, optional password,
 * archive format and a compression preset that getLevel turns into a numeric level from 0 to 9.
 */
package com.velvatra.superexplorer2.plugins.archiver;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class ArchiveProperties {
    public String name;
    public String directory;
    public String password;
    public Compression compression;
    public ArchiveFormat format;

    public enum Compression {
        NONE(0),
        LOW(1),
        GOOD(3),
        NORMAL(5),
        HIGH(7),
        ULTRA(9);

        private int mLevel;

        Compression(int level) {
            mLevel = level;
        }

        public int getLevel() {
            return mLevel;
        }
    }
}
