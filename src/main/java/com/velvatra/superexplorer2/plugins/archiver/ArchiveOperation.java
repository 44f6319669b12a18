/*
 * Builds a compressed archive from a set of local files with 7-Zip-JBinding, run as a background
 * operation. The constructor picks a free archive path in the target directory and fills in the
 * summary. prepareOperation counts the files, opens an output archive for the chosen format and
 * flattens the selection into mFlatTree. doOperation then writes every flattened entry through an
 * UpdateCallback into a random-access file, so prepareOperation must run first. One local file
 * system instance is both source and target.
 */
package com.velvatra.superexplorer2.plugins.archiver;

import android.os.ParcelFileDescriptor;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.files.MediaScanner;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.RandomAccessFileStream;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.filesystem.archive.UpdateCallback;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.operations.FileGroupInfo;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.sevenzipjbinding.IOutCreateArchive;
import net.sf.sevenzipjbinding.IOutFeatureSetLevel;
import net.sf.sevenzipjbinding.IOutItemAllFormats;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;

public class ArchiveOperation extends OperationThread {
    IOutCreateArchive<IOutItemAllFormats> mOutArchive;
    /**
     * Called on each read of a source stream; a pause interruption becomes an
     * InterruptedIOException, so the native archiver's read fails instead of blocking while
     * paused.
     */
    protected SEInputStream.Callback mInputStreamCallback = new SEInputStream.Callback() {
        @Override
        public void onRead(int count, long position) throws InterruptedIOException {
            super.onRead(count, position);
            try {
                checkForPause();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    };
    final LocalFileSystem mFileSystem = new LocalFileSystem();
    final ArchiveProperties mProperties;
    private final Collection<SEFile> mFiles;
    /**
     * Selected items followed by all their descendants, depth first; its size is the item count
     * given to createArchive.
     */
    private final List<SEFile> mFlatTree;
    private LocalFile mArchiveFile;

    public ArchiveOperation(Collection<SEFile> files, ArchiveProperties properties) {
        mFiles = files;
        mProperties = properties;
        mFlatTree = new ArrayList<SEFile>();
        mArchiveFile = new LocalFile(Utils.appendPathSegment(properties.directory, properties.name));
        try {
            // If finding a unique name fails, the error is only logged and the unsuffixed path is
            // kept, which may name an existing file.
            mArchiveFile = (LocalFile) appendUniqueSuffix(mFileSystem, mArchiveFile);
        } catch (SEException e) {
            SELog.e(e);
        }
        mSummary.icon = new Summary.Icon(R.attr.ic_action_archive, R.drawable.ic_stat_archive);
        mSummary.location = getLocation(mFiles);
        mSummary.destination = mArchiveFile.getPath();
        mSummary.title = ResUtils.getString(R.string.creating_archive);
        mSummary.sizeBasedProgress = true;
    }

    @Override
    protected void prepareOperation() throws Exception {
        SEApp.sendEvent("File Systems", "Usage", "Archive");
        // A null or empty selection fails here, before anything is opened; getBasePath relies on
        // this check.
        if (mFiles == null || mFiles.size() == 0) throw SEException.unknownError(null);

        FileGroupInfo info = countFiles(mFileSystem, mFiles, false);
        if (info.dirCount == 0) {
            mSummary.description = ResUtils.formatStringAndQuantity(R.string.archiving_x, R.plurals.files_count, info.fileCount);
        } else {
            mSummary.description = ResUtils.getFoldersAndFilesString(R.string.archiving_x, info.dirCount, info.fileCount);
        }

        // Throwable is caught so that errors as well as exceptions from the native library are
        // reported as a device error.
        try {
            mOutArchive = SevenZip.openOutArchive(mProperties.format);
        } catch (Throwable e) {
            throw SEException.deviceError(e);
        }

        // Runs last, after the archive is opened, so a failure to open it stops the work before
        // any directories are listed.
        flattenFileTree(mFiles);
    }

    @Override
    protected void doOperation() throws Exception {
        UpdateCallback callback = new UpdateCallback(getBasePath(), mFlatTree) {
            @Override
            public void setCompleted(long completeValue) throws SevenZipException {
                // Only forward progress is reported; a value at or below the current progress is
                // dropped.
                if (completeValue > mSummary.progress) {
                    ArchiveOperation.this.onProgressUpdate(completeValue);
                }
            }

            @Override
            protected SEInputStream getFileStream(SEFile file) {
                // Returns null when the stream cannot be created, logging only a warning, so the
                // missing file is left to UpdateCallback to handle.
                SEInputStream input = null;
                try {
                    currentStatus(file);
                    input = SEInputStreamWrapper.create(file, mFileSystem, mInputStreamCallback);
                } catch (SEException e) {
                    SELog.w(e);
                }
                return input;
            }

            @Override
            public String getPassword() {
                return mProperties.password;
            }
        };

        RandomAccessFile raf = null;
        try {
            raf = getRaf();
            ((IOutFeatureSetLevel) mOutArchive).setLevel(mProperties.compression.getLevel());
            mOutArchive.createArchive(new RandomAccessFileOutStream(raf), mFlatTree.size(), callback);
        } finally {
            Utils.closeStream(raf);
            mOutArchive.close();
            callback.close();
            MediaScanner.getInstance().scan(mArchiveFile);
        }

        // The completed message takes its counts from getFilesInfo rather than from the earlier
        // count made in prepareOperation.
        FileGroupInfo info = getFilesInfo();
        if (info.dirCount == 0) {
            mSummary.completedMessage = ResUtils.formatQuantityAwareString(R.plurals.x_archived, R.plurals.files_count, info.fileCount);
        } else {
            mSummary.completedMessage = ResUtils.getFoldersAndFilesQuantityString(R.plurals.x_archived, info.dirCount, info.fileCount);
        }
    }

    /**
     * Opens the archive file for read and write. On Lollipop and later, a FileNotFoundException
     * falls back to the file system's output stream, but only if it wraps a ParcelFileDescriptor;
     * any other stream is closed and the original exception rethrown.
     */
    RandomAccessFile getRaf() throws SEException, IOException {
        try {
            return new RandomAccessFile(mArchiveFile.getFile(), "rw");
        } catch (FileNotFoundException e) {
            if (!Utils.isLollipop()) {
                throw e;
            }
            // Fall back to a file descriptor from the file system's output stream
            OutputStream stream = mFileSystem.getOutputStream(mArchiveFile);
            if (!(stream instanceof ParcelFileDescriptor.AutoCloseOutputStream)) {
                Utils.closeStream(stream);
                throw e;
            }
            return new RandomAccessFileStream((ParcelFileDescriptor.AutoCloseOutputStream) stream);
        }
    }

    /**
     * Directories are descended into but links are not followed, so a link to a folder is added as
     * one entry and cannot cause a loop.
     */
    private void flattenFileTree(Collection<SEFile> files) throws SEException {
        for (SEFile file : files) {
            mFlatTree.add(file);
            if (file.isDirectory() && !file.isLink()) {
                flattenFileTree(mFileSystem.list(file));
            }
        }
    }

    /**
     * Uses the parent of the first selected item only; mFiles must be non-empty.
     */
    private String getBasePath() {
        return mFiles.iterator().next().getParentPath();
    }

    @Override
    protected boolean verifyOperation() throws Exception {
        return false;
    }

    @Override
    public FileSystem getSourceFileSystem() {
        return mFileSystem;
    }

    /**
     * Returns the same instance as getSourceFileSystem, since both reading and writing are local.
     */
    @Override
    public FileSystem getTargetFileSystem() {
        return mFileSystem;
    }
}
