/*
 * Returns the read end of a pipe at once, while a named background thread drains the stream into
 * the write end in 16 KiB chunks. Closing the write end marks the end of the data for the reader
 * in the other process.
 */
package com.velvatra.superexplorer2.common.plugin.ipc;

import android.os.ParcelFileDescriptor;

import com.velvatra.superexplorer2.util.SELog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a stream to another process as the read end of a pipe; a thread copies the stream into
 * the write end.
 */
public class IPCPipe {

    public static ParcelFileDescriptor pipe(final InputStream in) throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // AutoCloseOutputStream closes pipe[1] when out is closed, so the finally block also
        // releases the write descriptor.
        final OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
        new Thread("IPCPipe") {
            @Override
            public void run() {
                byte[] buffer = new byte[16 * 1024];
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                } catch (IOException e) {
                    // the reader closed its end early
                    SELog.w(e);
                } finally {
                    // Both streams are closed after success and after failure alike; the caller
                    // keeps ownership of pipe[0] only.
                    try {
                        in.close();
                    } catch (IOException e) {
                        SELog.w(e);
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                        SELog.w(e);
                    }
                }
            }
        }.start();
        return pipe[0];
    }
}
