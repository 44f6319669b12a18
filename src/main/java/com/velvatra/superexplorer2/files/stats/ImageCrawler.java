/*
 * Keeps every regular file whose name the helper treats as an image, in visit order, and passes
 * each one on to the watcher once it is stored. The list is filled on the walker thread and read
 * by index through count and getFile, all under the list's own lock.
 */
package com.velvatra.superexplorer2.files.stats;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the image files of a walk (for the header slideshow) and tells the watcher about
 * each one.
 */
public class ImageCrawler extends WalkerVisitor {

    private final List<SEFile> mImages = new ArrayList<>();

    public ImageCrawler() {
    }

    @Override
    public boolean onVisit(SEFile file) {
        if (!file.isFile() || !FileTypeHelper.isImage(file.getName())) {
            return false;
        }
        synchronized (mImages) {
            mImages.add(file);
        }
        notifyVisit(file);
        return true;
    }

    public int count() {
        synchronized (mImages) {
            return mImages.size();
        }
    }

    public SEFile getFile(int index) {
        synchronized (mImages) {
            return mImages.get(index);
        }
    }
}
