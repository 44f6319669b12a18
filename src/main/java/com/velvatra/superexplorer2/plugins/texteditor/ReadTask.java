/*
 * Reads one file into a string on whatever thread calls run, and hands the text or the failure to
 * a callback that may be registered before or after the read ends. run stores mResult or
 * mException under the object's lock and picks up any waiting callback; getContent, also
 * synchronized, either answers at once or stores the callback for run to call. A later getContent
 * call replaces the stored callback, so only the last one registered is notified.
 */
package com.velvatra.superexplorer2.plugins.texteditor;

import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.XmlManifestReader;

public class ReadTask implements Runnable {

    private Exception mException;
    private String mResult;

    private SEFile mFile;
    private String mEncoding;
    private FileSystem mFileSystem;
    private String mMimeType;

    private AsyncResultReceiver<String> mAwaitingCallback;

    public ReadTask(SEFile file, FileSystem fileSystem, String encoding) {
        mFile = file;
        mFileSystem = fileSystem;
        mEncoding = encoding;
        // The MIME type is worked out once here and passed to readHTMLStream.
        mMimeType = MimeTypes.getInstance().getType(file);
    }

    public boolean isFinished() {
        // True once run has stored either a result or an exception.
        return mResult != null || mException != null;
    }

    /**
     * When the read has ended the callback fires at once on the caller's thread; otherwise it
     * fires later on the thread running run.
     */
    public synchronized void getContent(AsyncResultReceiver<String> callback) {
        if (mException != null) {
            callback.sendFail(mException);
        } else if (mResult != null) {
            callback.sendSuccess(mResult);
        } else {
            mAwaitingCallback = callback;
        }
    }

    @Override
    public void run() {
        try {
            String result;
            /* special handling for AndroidManifest.xml */
            if (mFile.getName().equals("AndroidManifest.xml")) {
                result = XmlManifestReader.getManifestXML(mFileSystem.read(mFile)).replace("<",
                        "&lt;");
            } else {
                result = Utils.readHTMLStream(mFileSystem.read(mFile), mMimeType, mEncoding);
            }

            // After this assignment mResult is non-null on success, which isFinished relies on.
            AsyncResultReceiver<String> callback;
            synchronized (this) {
                mResult = result + "\n";
                callback = mAwaitingCallback;
            }

            // The callback is invoked outside the lock, so receiver code never runs while holding
            // the monitor that getContent needs.
            if (callback != null) {
                callback.sendSuccess(mResult);
            }
        } catch (Exception e) {
            AsyncResultReceiver<String> callback;
            synchronized (this) {
                mException = e;
                callback = mAwaitingCallback;
            }

            if (callback != null) {
                callback.sendFail(e);
            }
        }
    }
}
