/*
 * Receives each FileSystemEvent through the single onFileEvent callback.
 */
package com.velvatra.superexplorer2.filesystem;

public interface FileSystemObserver {
    void onFileEvent(FileSystemEvent event);
}
