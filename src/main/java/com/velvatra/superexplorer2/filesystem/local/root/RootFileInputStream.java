package com.velvatra.superexplorer2.filesystem.local.root;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a file the app cannot read itself: dd, running as root, copies it into a named pipe in
 * the app's files directory, and the app reads the pipe. Always starts at byte 0.
 */
public class RootFileInputStream extends InputStream {
    private File mPipe;
    private FileInputStream mPipeStream;
    private Thread mReadThread;
    private volatile Exception mException;
    private boolean mClosed;

    public RootFileInputStream(final SEFile file) throws SEException, IOException, CommandFailedException {
        Console console = Console.getInstance();
        console.su();

        // nanoTime gives each stream its own pipe name.
        mPipe = new File(SEApp.get().getFilesDir(), String.valueOf(System.nanoTime()));
        console.execute(String.format("mkfifo -m 777 %s", mPipe.getPath()));

        String unixID = String.valueOf(Utils.getUnixUID());
        // The pipe is created under su; it is handed to the app's uid before the app opens it.
        console.execute(String.format("chown %s:%s %s", unixID, unixID, mPipe.getPath()));

        mReadThread = new Thread() {
            @Override
            public void run() {
                try {
                    RootUtils.dd(file.getPath(), mPipe.getAbsolutePath());
                } catch (SEException e) {
                    SELog.w(e);
                    mException = e;

                    // open the pipe for writing ourselves, so the reader's open returns and it
                    // sees the end of the data
                    if (mPipeStream == null) {
                        try {
                            new RandomAccessFile(mPipe, "rw").close();
                        } catch (IOException e1) {
                            SELog.w(e1);
                        }
                    }
                }
            }
        };

        // Daemon so that a dd stuck on the pipe does not keep the process alive.
        mReadThread.setDaemon(true);
        mReadThread.start();

        // Opening a FIFO for reading blocks until the writer (dd) opens it.
        try {
            mPipeStream = new FileInputStream(mPipe);
        } catch (IOException e) {
            mPipe.delete();

            Console.getInstance().ETXSignal();

            throw e;
        }
    }

    @Override
    public int read() throws IOException {
        int b = mPipeStream.read();
        if (b < 0) {
            checkFailure();
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int read = mPipeStream.read(buffer, offset, count);
        if (read < 0) {
            checkFailure();
        }
        return read;
    }

    /**
     * At the end of the pipe, a failed dd means the data is incomplete.
     */
    private void checkFailure() throws IOException {
        try {
            mReadThread.join();
        } catch (InterruptedException e) {
            SELog.i(e);
        }
        if (mException != null) {
            throw new IOException(mException);
        }
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }
        mClosed = true;

        // Closing the read end ends dd (broken pipe) if it has not finished.
        mPipeStream.close();

        try {
            mReadThread.join();
        } catch (InterruptedException e) {
            SELog.i(e);
        }

        mPipe.delete();
    }
}
