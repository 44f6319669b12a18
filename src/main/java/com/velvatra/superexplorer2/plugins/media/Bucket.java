/*
 * Groups media files under one VirtualFile directory node, keyed by each child's path, and keeps
 * that node's size and its "thumbnail" and "subtitle" extras in step as children come and go.
 * addChild does not refresh the subtitle, so updateSizeInformation must run after a batch of
 * additions.
 */
package com.velvatra.superexplorer2.plugins.media;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a media bucket, used by all media file system.
 *
 */
public class Bucket {

    private VirtualFile mBucket;

    /**
     * Keyed by child path; a second child with the same path replaces the entry, but its size is
     * still added to the bucket.
     */
    private HashMap<String, SEFile> mChildren;

    public Bucket(VirtualFile bucket) {
        mBucket = bucket;
        mChildren = new HashMap<String, SEFile>();
    }

    public void addChild(VirtualFile child) {
        mChildren.put(child.getPath(), child);
        // The bucket size is the running sum of the sizes of added children.
        mBucket.setSize(mBucket.getSize() + child.getSize());
        // Update bucket thumbnail when a new child is added
        mBucket.putExtra("thumbnail", child.getRealFile().getPath());
    }

    public VirtualFile getBucket() {
        return mBucket;
    }

    public SEFile getChild(String path) {
        return mChildren.get(path);
    }

    public List<SEFile> getChildren() {
        // Returns a new list in HashMap iteration order, not insertion order.
        return new ArrayList<SEFile>(mChildren.values());
    }

    public void removeChild(SEFile file) {
        mChildren.remove(file.getPath());
        mBucket.setSize(mBucket.getSize() - file.getSize());
        updateSizeInformation();

        if (getChildrenCount() > 0) {
            // Update bucket thumbnail
            SEFile child = mChildren.values().iterator().next();
            mBucket.putExtra("thumbnail", ((VirtualFile)child).getRealFile().getPath());
        }
    }

    public int getChildrenCount() {
        return mChildren.size();
    }

    public void updateSizeInformation() {
        // For example, 3 children totalling 2 MB give "<count>, <size>" as built by the two Utils
        // formatters.
        String subtitle = Utils.formatItemCount(getChildrenCount());
        subtitle = String.format("%s, %s", subtitle,
                Utils.formatSize(mBucket.getSize()));
        mBucket.putExtra("subtitle", subtitle);
    }
}
