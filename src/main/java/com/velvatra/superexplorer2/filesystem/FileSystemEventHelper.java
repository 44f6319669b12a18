package com.velvatra.superexplorer2.filesystem;

import android.os.Handler;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Helper class that suppresses repeated events of the same type on the same path.
 */
public class FileSystemEventHelper {

    /**
     * Per-path state: the last event type seen and the timer that forgets the path.
     */
    static class EventInfo {
        FileSystemEvent.Type type;
        ScheduledRunnable callback;

        EventInfo(FileSystemEvent.Type type, ScheduledRunnable callback) {
            this.type = type;
            this.callback = callback;
        }
    }

    final HashSet<String> mEventCache = new HashSet<String>();
    final HashMap<String, EventInfo> mEventTypeMap = new HashMap<String, EventInfo>();

    private Handler mHandler = SEApp.handler();

    /**
     * @param seFile the file the event occurs on
     * @param type the event type
     * @return <code>true</code> if the event can be sent.
     *
     * <p/>
     *
     *      An event is suppressed while an event of the same type on the same path was seen
     *      less than 5 seconds before; every such event restarts the 5 second timer after which
     *      the path is removed from the cache.
     */
    public boolean canSendEvent(SEFile seFile, final FileSystemEvent.Type type) {
        // The path alone is the key, so files with the same path on different file systems share
        // suppression state.
        final String path = seFile.getPath();

        // This lock guards both mEventCache and mEventTypeMap; the timer callback takes the same
        // lock before removing the path.
        synchronized (mEventCache) {
            EventInfo info;

            if(mEventCache.contains(path)) {
                info = mEventTypeMap.get(path);
                // The pending removal is cancelled first, so the path cannot be forgotten while
                // its entry is being updated.
                info.callback.cancel(false);
                if(info.type == type) {
                    // Restart the timer and drop the duplicate event.
                    info.callback.runDelayedOnce();
                    return false;
                }
                // A different type on a known path is sent, becomes the new remembered type and
                // restarts the timer below.
                info.type = type;
            } else {
                mEventCache.add(path);
                // 5000 ms without a further event on this path clears both maps for it.
                info = new EventInfo(type, new ScheduledRunnable(mHandler, 5000L) {  // forget the path after 5 secs
                    @Override
                    public void runBitchRun() {
                        synchronized (mEventCache) {
                            mEventCache.remove(path);
                            mEventTypeMap.remove(path);
                        }
                    }
                });
            }

            info.callback.runDelayedOnce();
            // Needed for a new path. For a known path it stores the same EventInfo again.
            mEventTypeMap.put(path, info);
        }

        return true;
    }
}
