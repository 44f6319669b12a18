/*
 * Writes a byte array to a file as a Runnable and keeps the Boolean result or the exception for a
 * single receiver. getResult and the end of run share the object's lock: if the work is done the
 * receiver is answered at once, otherwise it is stored and answered by run when the work ends. The
 * file size is set, the content is written (retried once after deleting the file), and then the
 * file system is flushed.
 */
package com.velvatra.superexplorer2.plugins.texteditor;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;

import java.io.ByteArrayInputStream;

public class WriteTask
    implements Runnable
{
    private AsyncResultReceiver<Boolean> mAwaitingCallback;

    private byte[] mContent;

    private Exception mException;

    private SEFile mFile;

    private FileSystem mFileSystem;

    private Boolean mResult;

    public WriteTask(SEFile file, FileSystem fileSystem, byte[] content)
    {
        mFile = file;
        mFileSystem = fileSystem;
        mContent = content;
    }

    /**
     * Unsynchronized check that is true once run has stored a result or an exception.
     */
    public boolean isFinished()
    {
        return mResult != null || mException != null;
    }

    /**
     * Only one receiver is held, so a second call before completion replaces the first.
     */
    public synchronized void getResult(AsyncResultReceiver<Boolean> callback)
    {
        if (mException != null) {
            callback.sendFail(mException);
        } else if (mResult != null) {
            callback.sendSuccess(mResult);
        } else {
            mAwaitingCallback = callback;
        }
    }

    @Override
    public void run()
    {
        try {
            // The size is set to the content length before writing; for example, 10 bytes of text
            // gives size 10.
            mFile.setSize(mContent.length);
            mResult = writeOrOverwrite();
            mFileSystem.flush();

            synchronized (this) {
                if (mAwaitingCallback != null) {
                    mAwaitingCallback.sendSuccess(mResult);
                }
            }

        } catch (Exception e) {
            synchronized (this) {
                mException = e;
                if (mAwaitingCallback != null) {
                    mAwaitingCallback.sendFail(e);
                }
            }
        }

        // Drops the buffer after success or failure, so run is not meant to be repeated.
        mContent = null;
    }

    private boolean writeOrOverwrite()
        throws SEException
    {
        boolean result;

        ByteArrayInputStream stream = new ByteArrayInputStream(mContent);
        SEInputStream in = SEInputStreamWrapper.create(mFile, mFileSystem, stream, null);
        result = mFileSystem.write(in, mFile, true);

        // After a failed first write the file is deleted without an event and written again from a
        // fresh stream, because the first stream may already be consumed. The second result is
        // returned as it is.
        if (!result) {
            //try to overwrite
            mFileSystem.deleteWithoutEvent(mFile);
            stream = new ByteArrayInputStream(mContent);
            in = SEInputStreamWrapper.create(mFile, mFileSystem, stream, null);
            result = mFileSystem.write(in, mFile, true);
        }

        return result;
    }
}
