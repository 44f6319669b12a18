/*
 * Searches a directory tree in parallel for entries whose whole display name matches the compiled
 * query pattern and that also pass mCriteria. search() cancels any running search and submits a
 * SplitTask. The SplitTask lists the start directory, buffers its own matches and submits one
 * SearchTask per searchable subdirectory, and each SearchTask walks its subtree recursively.
 * Matches collect in mResultsBuffer, and mResultForwarder, built on the background-looper handler
 * with NOTIFY_INTERVAL, passes them to the listener's onFound and empties the buffer. mCounter
 * counts unfinished root tasks, and when it drops to zero onFinish is delivered on the main
 * thread.
 */
package com.velvatra.superexplorer2.filesystem.search;

import android.os.Handler;
import android.os.Looper;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.common.interfaces.CancelRunnable;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.search.RegexQueryCompiler;
import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.velvatra.superexplorer2.util.PausableThreadPoolExecutor;
import com.velvatra.superexplorer2.util.SELog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class DeepSearch {
    protected FileSystem mFileSystem;
    Listener mListener;
    Criteria mCriteria;
    private Pattern mPattern;
    PausableThreadPoolExecutor mExecutor;
    private HashSet<String> mExcludedPaths;
    private RegexQueryCompiler mCompiler;
    private Handler mUiHandler;
    private BlockingQueue<Runnable> mQueue;
    // initialized here, since mResultForwarder needs it before the constructor runs
    private Handler mHandler = new Handler(BackgroundLooper.looper());
    /**
     * Shared by the pool threads and mResultForwarder; every access locks on the list itself.
     */
    final List<SEFile> mResultsBuffer;

    private static final int NOTIFY_INTERVAL = 1000;
    private static final int MAX_THREADS = 5;

    /**
     * Count of root SearchTasks not yet finished in the current search; cancelSearch resets it and
     * SplitTask sets it.
     */
    AtomicInteger mCounter = new AtomicInteger();

    public interface Listener {
        void onStart();

        void onFinish();

        void onFound(List<SEFile> files);
    }

    public DeepSearch(FileSystem fileSystem, Listener listener, Criteria criteria) {
        mResultsBuffer = new ArrayList<SEFile>();
        mFileSystem = fileSystem;
        mListener = listener;
        mCriteria = criteria;
        mExcludedPaths = new HashSet<String>();
        mCompiler = new RegexQueryCompiler();
        mUiHandler = new Handler(Looper.getMainLooper());
        // Kept in a field so cancelSearch can cancel and drain tasks that have not started yet.
        mQueue = new LinkedBlockingQueue<Runnable>();
        mExecutor =
                new PausableThreadPoolExecutor(0, MAX_THREADS, 60L, TimeUnit.SECONDS, mQueue);
    }

    public void search(String regex, SEFile searchStart) {
        // Exclusions last for one search: the set is emptied here, so paths must go through
        // exclude() after this point to affect canSearch.
        mExcludedPaths.clear();

        cancelSearch();

        if (mCounter.get() == 0 && mListener != null)
            mListener.onStart();

        mPattern = mCompiler.compilePattern(regex);
        // Listing runs on the pool, so search() returns before any result is found.
        mExecutor.execute(new SplitTask(this, searchStart, mPattern));
    }

    private Runnable mOnFinish = new Runnable() {
        @Override
        public void run() {
            // Posted to the main thread by decrementCounter; it calls cancelAfterExecution on the
            // forwarder before reporting onFinish.
            mResultForwarder.cancelAfterExecution();
            if (mListener != null)
                mListener.onFinish();
        }
    };

    public void cancelSearch() {
        mCounter.set(0);
        mResultForwarder.cancel();

        // Every queued or running task is a CancelRunnable, since only SplitTask and SearchTask
        // are submitted. Cancelled SearchTasks do not decrement the counter.
        for (Runnable r : mQueue)
            ((CancelRunnable) r).cancel();
        mQueue.clear();

        for (Runnable r : mExecutor.getRunningTasks())
            ((CancelRunnable) r).cancel();
    }

    private void incrementCounter() {
        mCounter.incrementAndGet();
    }

    final void decrementCounter() {
        // Uses <= 0 because the counter can already be 0. When the start directory has no
        // subdirectories, SplitTask decrements from 0 to -1, and this still posts onFinish.
        if (mCounter.decrementAndGet() <= 0) {
            mUiHandler.post(mOnFinish);
        }
    }

    protected List<SEFile> getSearchRoots(SEFile start, Pattern pattern) throws SEException {
        if (start == null) {
            // A null start falls back to the first root the file system reports.
            start = (SEFile) mFileSystem.getRoots().get(0);
        }

        final List<SEFile> files = mFileSystem.list(start);
        final List<SEFile> searchRoots = new ArrayList<SEFile>();
        for (SEFile file : files) {
            // The whole display name must match (matches, not find). mCriteria is applied here as
            // in SearchTask.
            if (pattern.matcher(file.getDisplayName()).matches() && mCriteria.matches(file)) {
                synchronized (mResultsBuffer) {
                    mResultsBuffer.add(file);
                }
            }
            // A directory becomes a search root whether or not its own name matched.
            if (file.isDirectory() && canSearch(file))
                searchRoots.add(file);
        }

        return searchRoots;
    }

    protected boolean canSearch(SEFile file) {
        // Exclusion compares the exact path string. Directory links can still match by name but
        // are never descended into.
        return !mExcludedPaths.contains(file.getPath()) && !file.isDirectoryLink();
    }

    protected void exclude(String... dirs) {
        for (String s : dirs) {
            mExcludedPaths.add(s);
        }
    }

    class SplitTask extends CancelRunnable {
        final DeepSearch deepSearch;
        private SEFile mDirectory;
        private Pattern mPattern;

        public SplitTask(DeepSearch deepSearch, SEFile directory, Pattern pattern) {
            this.deepSearch = deepSearch;
            mDirectory = directory;
            mPattern = pattern;
        }

        @Override
        public void runBitchRun() {
            try {
                final List<SEFile> searchRoots = getSearchRoots(mDirectory, mPattern);
                // If the search was cancelled while listing, matches found at the top level are
                // discarded instead of forwarded.
                if (isCanceled()) {
                    synchronized (deepSearch.mResultsBuffer) {
                        deepSearch.mResultsBuffer.clear();
                    }
                    return;
                }
                if (searchRoots.size() > 0) {
                    // run our result forwarder and search each root in its own task
                    mResultForwarder.run();
                    // Set before any SearchTask is submitted, so none can finish and decrement
                    // first. With three subdirectories, onFinish fires when the third task ends.
                    mCounter.set(searchRoots.size());
                    for (SEFile f : searchRoots) {
                        mExecutor.execute(new SearchTask(deepSearch, f, mPattern));
                    }
                } else {
                    // just forward results
                    mResultForwarder.run();
                    // decrease our counter
                    decrementCounter();
                }
            } catch (SEException e) {
                SELog.w(e);
                // A failed listing still counts down, so the listener still gets onFinish.
                decrementCounter();
            }
        }
    }

    class SearchTask extends CancelRunnable {
        final DeepSearch deepSearch;
        private SEFile mDirectory;
        private Pattern mPattern;

        public SearchTask(DeepSearch deepSearch, SEFile directory, Pattern pattern) {
            this.deepSearch = deepSearch;
            mDirectory = directory;
            mPattern = pattern;
        }

        @Override
        public void runBitchRun() {
            try {
                search(mDirectory);
            } catch (SEInterruptedException e) {
                // the search was cancelled
            } catch (SEException e) {
                SELog.w(mDirectory, e);
            }
            // A cancelled task skips the decrement because cancelSearch already zeroed the
            // counter, and the next search may be reusing it.
            if (!isCanceled())
                deepSearch.decrementCounter();
        }

        /**
         * Works in two passes. Every entry at this level is first checked against the pattern and
         * criteria, then subdirectories are walked depth-first, and both passes check for
         * cancellation on each entry.
         */
        private void search(SEFile directory)
                throws SEException {
            final List<SEFile> files = deepSearch.mFileSystem.list(directory);
            for (SEFile file : files) {
                if (isCanceled())
                    throw new SEInterruptedException();
                SELog.v("Checking file: " + file);
                if (mPattern.matcher(file.getDisplayName()).matches()) {
                    if (deepSearch.mCriteria.matches(file)) {
                        SELog.i("File found", file);
                        synchronized (deepSearch.mResultsBuffer) {
                            deepSearch.mResultsBuffer.add(file);
                        }
                    }
                }
            }

            for (SEFile file : files) {
                if (isCanceled())
                    throw new SEInterruptedException();
                if (file.isDirectory() && deepSearch.canSearch(file)) {
                    // A failure in one subdirectory is logged, and the remaining siblings are
                    // still searched.
                    try {
                        search(file);
                    } catch (SEException e) {
                        SELog.w(file, e);
                    }
                }
            }
        }
    }

    ScheduledRunnable mResultForwarder = new ScheduledRunnable(mHandler, NOTIFY_INTERVAL) {

        @Override
        public void runBitchRun() {
            synchronized (mResultsBuffer) {
                if (mResultsBuffer.size() > 0 && mListener != null) {
                    // The listener receives the live buffer, which is cleared as soon as onFound
                    // returns, so it must copy anything it keeps. Search threads adding results
                    // wait on the lock meanwhile.
                    mListener.onFound(mResultsBuffer);
                    mResultsBuffer.clear();
                }
            }
        }
    };
}
