/*
 * Watches one directory through Android's FileObserver and turns its raw events into created,
 * modified and deleted notifications on the owning LocalFileSystem. The constructor starts
 * watching at once. Each event that passes the filter is posted to the background handler with a
 * 500 ms delay, and the posted task resolves the file and dispatches the event. mEventCache holds
 * paths of newly created regular files so that their later CLOSE_WRITE is reported as a creation
 * rather than a modification.
 */
package com.velvatra.superexplorer2.filesystem.local;

import android.os.FileObserver;
import android.os.Handler;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.HashMap;

class LocalFileObserver extends FileObserver {

    /**
     * The same mask is passed to FileObserver and used again in onEvent to filter events and pick
     * the switch case.
     */
    private final static int sEventMask =
            CLOSE_WRITE | MOVED_FROM | MOVED_TO | CREATE | DELETE;

    String mPath;

	final LocalFileSystem mFileSystem;

    private Handler mHandler;

    HashMap<String, Integer> mEventCache = new HashMap<String, Integer>();

	public LocalFileObserver(LocalFileSystem fileSystem, String path) {
		super(path, sEventMask);

		mFileSystem = fileSystem;
        mPath = path;
        mHandler = BackgroundLooper.handler();

		startWatching();
	}

    @Override
    public void onEvent(int event, final String fileName) {
        // Events outside the mask are dropped, and so are names that contain a slash, so only
        // plain entry names of the watched directory go on.
        if (((event & sEventMask) > 0) && fileName.indexOf('/') < 0) {

            // Because of the delay, the file is resolved half a second after the event, so the
            // lookup sees its state at that later time.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    String filePath = Utils.appendPathSegment(mPath, fileName);
                    SEFile file = SEFile.fromPath(filePath);
                    SEFile realFile;

                    try {
                        // If the path cannot be resolved, the event is logged and dropped without
                        // any dispatch.
                        realFile = mFileSystem.getFileInstanceImpl(filePath, file);
                    } catch (SEException e) {
                        SELog.d(e);
                        return;
                    }

                    // The switch matches only single event bits, so a value with two masked bits
                    // set matches no case and dispatches nothing.
                    switch (event & sEventMask) {
                        case FileObserver.CREATE:
                            SELog.d("LocalFile event: CREATE, name: ", fileName, ", isDir: ", realFile.isDirectory());

                            if (realFile.isDirectory()) {
                                mFileSystem.dispatchCreatedEvent(realFile);
                            } else if (realFile.isFile()) {
                                // A new regular file is not announced yet; its path is remembered
                                // until its CLOSE_WRITE arrives.
                                mEventCache.put(filePath, FileObserver.CREATE);
                            }

                            break;
                        case FileObserver.CLOSE_WRITE:
                            SELog.d("LocalFile event: CLOSE_WRITE, name: ", fileName, ", obj: ", LocalFileObserver.this);

                            // A pending create turns into a created event and its entry is
                            // cleared; any other CLOSE_WRITE is a modification, with the same file
                            // as old and new.
                            if (mEventCache.containsKey(filePath)) {
                                mFileSystem.dispatchCreatedEvent(realFile);
                                mEventCache.remove(filePath);
                            } else {
                                mFileSystem.dispatchModifiedEvent(realFile, realFile);
                            }

                            break;
                        case FileObserver.MOVED_TO:
                            SELog.d("LocalFile event: MOVED_TO, name: ", fileName);
                            mFileSystem.dispatchCreatedEvent(realFile);
                            break;
                        case FileObserver.DELETE:
                        // MOVED_FROM is handled as a deletion, and the log line says DELETE for
                        // both cases.
                        case FileObserver.MOVED_FROM:
                            SELog.d("LocalFile event: DELETE, name: ", fileName);
                            mFileSystem.dispatchDeletedEvent(realFile);
                            break;
                    }
                }

            }, 500);
        }
    }
}
