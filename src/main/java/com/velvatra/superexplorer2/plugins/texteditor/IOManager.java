/*
 * Retained headless fragment that runs file read and write tasks on the shared thread pool and
 * reports results to a listener that can be replaced when the activity is recreated. forActivity
 * finds or adds the fragment under the tag "ioManager", installs the new listener, then redelivers
 * any results that have already finished. A read is reused until a different encoding is
 * requested, while each write starts a new task. Both delivery paths catch exceptions from the
 * result or the listener and pass them to onError.
 */
package com.velvatra.superexplorer2.plugins.texteditor;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velvatra.superexplorer2.common.interfaces.AsyncResult;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.Utils;

public class IOManager extends Fragment {

    public static interface EventListener {
        public void onWritten(boolean success);

        public void onRead(String content);

        public void onError(Exception e);
    }

    EventListener mEventListener;
    private ReadTask mReadTask;
    private WriteTask mWriteTask;
    private String mReadEncoding;

    /**
     * The tag lookup returns the retained instance after recreation; the listener is set before
     * dispatchEvents so finished results go to the new one.
     */
    public static IOManager forActivity(Activity activity, EventListener eventListener) {
        IOManager manager = (IOManager)activity.getFragmentManager().findFragmentByTag("ioManager");
        if (manager == null) {
            manager = new IOManager();
            activity.getFragmentManager().beginTransaction().add(manager, "ioManager").commit();
        }

        manager.setEventListener(eventListener);
        manager.dispatchEvents();

        return manager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the running tasks and their results across activity
        // recreation.
        setRetainInstance(true);
    }

    private void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    private void dispatchEvents() {
        if (mEventListener != null) {
            // Only finished tasks are delivered here; the receivers read mEventListener when they
            // fire, so an unfinished task later reports to whichever listener is current.
            if (hasRead()) {
                getReadResult();
            }

            if (hasWritten()) {
                getWriteResult();
            }
        }
    }

    private void getReadResult() {
        mReadTask.getContent(new AsyncResultReceiver<String>() {
            @Override
            public void onResultReceived(AsyncResult<String> result) {
                try {
                    // getResult or the listener callback may throw; either exception is passed to
                    // onError instead of propagating into the task.
                    mEventListener.onRead(result.getResult());
                } catch (Exception e) {
                    mEventListener.onError(e);
                }
            }
        });
    }

    private void getWriteResult() {
        mWriteTask.getResult(new AsyncResultReceiver<Boolean>() {
            @Override
            public void onResultReceived(AsyncResult<Boolean> result) {
                try {
                    mEventListener.onWritten(result.getResult());
                } catch (Exception e) {
                    mEventListener.onError(e);
                }
            }
        });
    }

    public void getContent(SEFile file, FileSystem fileSystem, String encoding) {
        // The same encoding reuses the existing task and its result; for example, switching from
        // UTF-8 to ISO-8859-1 starts a fresh read.
        if (mReadTask == null || !Utils.equals(encoding, mReadEncoding)) {
            mReadEncoding = encoding;
            mReadTask = new ReadTask(file, fileSystem, encoding);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(mReadTask);
        }

        // If the read has finished, the receiver is answered at once; otherwise ReadTask holds it
        // until run completes.
        if (mEventListener != null) {
            getReadResult();
        }
    }

    public void write(SEFile file, FileSystem fileSystem, byte[] content) {
        // Each call replaces the tracked task; an earlier write keeps running but its result is no
        // longer tracked.
        mWriteTask = new WriteTask(file, fileSystem, content);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(mWriteTask);

        if (mEventListener != null) {
            getWriteResult();
        }
    }

    public boolean isReading() {
        return mReadTask != null && !mReadTask.isFinished();
    }

    public boolean hasRead() {
        return mReadTask != null && mReadTask.isFinished();
    }

    public boolean isWriting() {
        return mWriteTask != null && !mWriteTask.isFinished();
    }

    public boolean hasWritten() {
        return mWriteTask != null && mWriteTask.isFinished();
    }
}
