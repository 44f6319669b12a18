/*
 * Streams an SEFile through its FileSystem, opening the underlying InputStream lazily on the first
 * read or seek instead of in the constructor. The MIME type is looked up once at construction, and
 * the length comes from the file's reported size. Seeking uses the stream's own seek when it is an
 * SEInputStream that supports seeking; otherwise the file is reopened at the target offset.
 */
package com.velvatra.superexplorer2.files.stream;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.SELog;

import java.io.IOException;
import java.io.InputStream;

public class FileSource extends StreamSource {

    private SEFile file;
    private InputStream stream;
    private FileSystem fileSystem;

    private String mimeType;

    public FileSource(SEFile file, FileSystem fileSystem) {
        super(file.getPath());

        final MimeTypes mimeTypes = MimeTypes.getInstance();
        mimeType = mimeTypes.getType(file);

        this.file = file;
        this.fileSystem = fileSystem;
    }

    /**
     * Shared by readImpl and seek, so whichever of them is called first opens the stream.
     */
    private void ensureStream() throws SEException {
        if (stream == null) {
            stream = fileSystem.read(file);
        }
    }

    public SEFile getFile() {
        return file;
    }

    @Override
    public StreamSource duplicate() {
        // The copy gets its own unopened stream, so reading from it does not move this source's
        // stream.
        return new FileSource(file, fileSystem);
    }

    @Override
    protected void closeImpl() {
        if (stream != null) {
            try {
                stream.close();
                // Both fields are cleared only when close succeeds; on IOException the exception
                // is logged and both stay set.
                stream = null;
                fileSystem = null;
            } catch (IOException e) {
                SELog.i(e);
            }
        }
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int length) throws IOException, SEException {
        ensureStream();
        return stream.read(buffer, offset, length);
    }

    @Override
    protected void seek(long position) throws IOException, SEException {
        ensureStream();
        if (stream instanceof SEInputStream && ((SEInputStream) stream).seekSupported()) {
            ((SEInputStream) stream).seek(position, 0);
        } else {
            // No seek support: reopen the stream at the requested position
            stream.close();
            stream = fileSystem.read(file, position);
        }
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long length() {
        return file.getSize();
    }
}
