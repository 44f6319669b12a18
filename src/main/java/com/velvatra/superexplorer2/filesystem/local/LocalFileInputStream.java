/*
 * Opens the file's path read-only with RandomAccessFile and hands it, together with the file and
 * callback, to RandomAccessInputStream. A missing path makes the constructor throw
 * FileNotFoundException.
 */
package com.velvatra.superexplorer2.filesystem.local;

import com.velvatra.superexplorer2.filesystem.RandomAccessInputStream;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class LocalFileInputStream extends RandomAccessInputStream {
    public LocalFileInputStream(SEFile file, SEInputStream.Callback callback) throws FileNotFoundException {
        super(file, new RandomAccessFile(file.getPath(), "r"), callback);
    }
}
