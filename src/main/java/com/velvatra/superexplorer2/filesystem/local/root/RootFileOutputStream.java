/*
 * Writes bytes to a file that needs root by sending them through a named pipe. The constructor
 * gets superuser from the shared Console, creates a FIFO in the app's files directory, and starts
 * a daemon thread that runs RootUtils.dd from the pipe to the target path. The caller writes to
 * the pipe's FileOutputStream and must call close. Close ends the dd copy, waits for the thread,
 * deletes the pipe, rethrows any dd failure and reapplies permissions on RootFile targets. The
 * caller and the worker thread share mPipeStream and mException.
 */
package com.velvatra.superexplorer2.filesystem.local.root;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.files.attributes.ChmodHelper;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RootFileOutputStream extends OutputStream {
    private SEFile mFile;
    File mPipe;
    FileOutputStream mPipeStream;
    private Thread mWriteThread;
    Exception mException;

    public RootFileOutputStream(final SEFile file) throws SEException, IOException, CommandFailedException {
        mFile = file;

        Console console = Console.getInstance();
        console.su();

        // The pipe's name is the current System.nanoTime value, so each stream gets its own path
        // under the files directory.
        mPipe = new File(SEApp.get().getFilesDir(), String.valueOf(System.nanoTime()));
        // Mode 777 lets both the root dd process and the app process open the FIFO.
        console.execute(String.format("mkfifo -m 777 %s", mPipe.getPath()));

        String unixID = String.valueOf(Utils.getUnixUID());
        console.execute(String.format("chown %s:%s %s", unixID, unixID, mPipe.getPath()));

        mWriteThread = new Thread() {
            @Override
            public void run() {
                try {
                    SELog.w("Starting to read from pipe");
                    RootUtils.dd(mPipe.getAbsolutePath(), file.getPath());
                    SELog.w("Read from pipe complete");
                } catch (SEException e) {
                    SELog.w(e);

                    // open the input stream so the thread that's writing to the pipe would exit
                    if (mPipeStream == null) {
                        try {
                            new RandomAccessFile(mPipe, "rw").close();
                        } catch (IOException e1) {
                            SELog.w(e1);
                        }
                    } else {
                        Utils.closeStream(mPipeStream);
                    }

                    // close reads this only after join, so any dd failure is seen there.
                    mException = e;
                }
            };
        };

        // As a daemon, this thread does not keep the process alive.
        mWriteThread.setDaemon(true);
        mWriteThread.start();

        try {
            // Blocks until dd opens the read end, or until the worker's error handling opens the
            // FIFO.
            mPipeStream = new FileOutputStream(mPipe);
        } catch (IOException e) {
            mPipe.delete();

            // On failure, deletes the pipe and signals the console before rethrowing, so no stream
            // object is ever returned.
            Console.getInstance().ETXSignal();

            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        super.close();

        // Closing the write end gives dd end-of-file. Without this, the join below would wait
        // forever.
        mPipeStream.close();

        boolean interrupted = false;
        // Retries join until the worker has really finished, then restores any interrupt that
        // arrived while waiting.
        while (true) {
            try {
                mWriteThread.join();
                break;
            } catch (InterruptedException e) {
                SELog.i(e);
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        SELog.w();

        mPipe.delete();

        if (mException != null) {
            throw new IOException(mException);
        }

        // Runs only after dd has succeeded. An empty recorded permission string falls back to the
        // default "-rwxrw-rw-", which ChmodHelper turns into an octal mode for chmod.
        if (mFile instanceof RootFile) {
            String permissions = ((RootFile)mFile).getPermissions();
            if (Utils.isStringEmpty(permissions)) {
                permissions = "-rwxrw-rw-";
            }

            ChmodHelper cmod = new ChmodHelper(permissions);

            try {
                RootUtils.chmod((RootFile)mFile, cmod.toOctalString(), false);
            } catch (SEException e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public void write(int i) throws IOException {
        mPipeStream.write(i);
    }

    @Override
    public void write(byte buffer[], int offset, int count) throws IOException{
        SELog.w("Writing bytes");
        mPipeStream.write(buffer, offset, count);
        SELog.w("Bytes written");
    }
}
