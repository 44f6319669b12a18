package com.velvatra.superexplorer2.files.stats;

import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * Gets every file of a {@link FileTreeWalker} walk. Visitors are filled on the walker thread and
 * read on the UI thread, and may outlive the activity (kept across rotation after
 * setWatcher(null)), so they hold no views.
 */
public abstract class WalkerVisitor {

    private volatile WalkerVisitorWatcher mWatcher;

    /**
     * @return whether the visitor took the file
     */
    protected abstract boolean onVisit(SEFile file);

    /**
     * The walk has ended; tells the watcher.
     */
    public void onFinish() {
        WalkerVisitorWatcher watcher = mWatcher;
        if (watcher != null) {
            watcher.onFinish();
        }
    }

    /**
     * @param watcher null to detach
     */
    public void setWatcher(WalkerVisitorWatcher watcher) {
        mWatcher = watcher;
    }

    protected WalkerVisitorWatcher getWatcher() {
        return mWatcher;
    }

    /**
     * Tells the watcher that a file was taken.
     */
    protected void notifyVisit(SEFile file) {
        WalkerVisitorWatcher watcher = mWatcher;
        if (watcher != null) {
            watcher.onVisit(file);
        }
    }
}
