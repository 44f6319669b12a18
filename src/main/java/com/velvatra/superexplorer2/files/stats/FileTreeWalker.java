/*
 * Walks the roots depth-first on the thread that calls run. Each entry is counted into one shared
 * Info and then handed to every registered visitor; a folder is visited before its children. A
 * root that is a folder is only listed, not visited, so Info counts its contents but not the
 * folder itself. cancel is checked between entries, and onFinish reaches every visitor from a
 * finally block even if the walk throws.
 */
package com.velvatra.superexplorer2.files.stats;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.SELog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Walks the selected files and folders once, recursively, and hands every entry to each
 * visitor; then calls each visitor's onFinish. Linked folders are not entered.
 */
public class FileTreeWalker implements Runnable {

    /**
     * Totals of a walk: everything below the selected folders plus the selected files.
     */
    public static class Info {
        /**
         * Volatile so that other threads can read progress during the walk; in this class only
         * visit updates them.
         */
        volatile long totalSize;
        volatile int fileCount;
        volatile int dirCount;
        volatile int hiddenFileCount;
        volatile int hiddenDirCount;

        public long getTotalSize() {
            return totalSize;
        }

        public int getFileCount() {
            return fileCount;
        }

        public int getDirCount() {
            return dirCount;
        }

        public int getHiddenFileCount() {
            return hiddenFileCount;
        }

        public int getHiddenDirCount() {
            return hiddenDirCount;
        }
    }

    private final List<SEFile> mRoots;
    private final FileSystem mFileSystem;
    /**
     * A copy-on-write list lets addWatcher run on another thread while visit iterates over the
     * visitors.
     */
    private final List<WalkerVisitor> mVisitors = new CopyOnWriteArrayList<>();
    private final Info mRootInfo = new Info();
    private volatile boolean mCancelled;
    private volatile boolean mFinished;

    public FileTreeWalker(List<SEFile> roots, FileSystem fs) {
        // Copied, so later changes to the caller's list do not affect the walk.
        mRoots = new ArrayList<>(roots);
        mFileSystem = fs;
    }

    public void addWatcher(WalkerVisitor visitor) {
        mVisitors.add(visitor);
    }

    @Override
    public void run() {
        try {
            for (SEFile root : mRoots) {
                if (mCancelled) {
                    break;
                }
                // A folder root goes straight to walk and is not itself counted or visited.
                if (root.isDirectory()) {
                    walk(root);
                } else {
                    visit(root);
                }
            }
        } finally {
            // Set before onFinish is called, so visitors already see isFinished as true.
            mFinished = true;
            for (WalkerVisitor visitor : mVisitors) {
                visitor.onFinish();
            }
        }
    }

    private void walk(SEFile dir) {
        List<SEFile> children;
        try {
            children = mFileSystem.list(dir);
        } catch (SEException e) {
            SELog.w(e);
            return;
        }
        // A null listing is treated as an empty folder.
        if (children == null) {
            return;
        }
        for (SEFile child : children) {
            if (mCancelled) {
                return;
            }
            visit(child);
            // Directory links are visited and counted but not entered, which keeps the walk from
            // following links into loops.
            if (child.isDirectory() && !child.isDirectoryLink()) {
                walk(child);
            }
        }
    }

    private void visit(SEFile file) {
        if (file.isDirectory()) {
            mRootInfo.dirCount++;
            if (file.isHidden()) {
                mRootInfo.hiddenDirCount++;
            }
        } else {
            mRootInfo.fileCount++;
            mRootInfo.totalSize += file.getSize();
            if (file.isHidden()) {
                mRootInfo.hiddenFileCount++;
            }
        }
        for (WalkerVisitor visitor : mVisitors) {
            // The value returned by onVisit is ignored here; every visitor sees every entry.
            visitor.onVisit(file);
        }
    }

    /**
     * Stops the walk at the next entry; the visitors still get onFinish.
     */
    public void cancel() {
        // Checked only before each root and each child, so a listing or visitor call already
        // running finishes first.
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean isFinished() {
        return mFinished;
    }

    /**
     * Returns the live object, which keeps changing while the walk runs.
     */
    public Info getRootInfo() {
        return mRootInfo;
    }

    public List<SEFile> getRoots() {
        return mRoots;
    }
}
