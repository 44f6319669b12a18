/*
 * Keeps local copies of files from any file system so they can be opened on the device, and writes
 * edited copies back to where they came from. A lazily created singleton owns a temp directory on
 * external storage and the app cache directory, and getTempFile builds paths in either one from a
 * bare file name. Downloads run either synchronously through the local file system or as a
 * TempDownloader copy operation. Copies made by TempDownloader or reused from the cache are
 * recorded as TempPair links to their sources. getModifiedFilesCount compares sizes across those
 * links, and synchronize hands a snapshot of them to a Synchronizer operation that writes each
 * copy back and then forgets them.
 */
package com.velvatra.superexplorer2.files;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.interfaces.PendingRequest;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.operations.FileGroupInfo;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.operations.impl.CopyOperation;
import com.velvatra.superexplorer2.preferences.CacheCleaner;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TempManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TempManager instance;

    private final File tempDirectory;
    private final File cacheDirectory;
    /**
     * Links from local copies to their sources; every access locks on this list itself.
     */
    private final List<TempPair> pairs = new ArrayList<>();
    /**
     * Local file system used for all writes into the temp and cache directories, and for reading
     * copies back during synchronization.
     */
    private FileSystem fileSystem = new LocalFileSystem();

    /**
     * clearOldTemp runs before the directory fields are set, which works because it only needs
     * fileSystem, already assigned by its field initializer before the constructor body runs.
     */
    private TempManager() {
        clearOldTemp();
        tempDirectory = SEApp.get().getExternalTempDir();
        cacheDirectory = SEApp.get().getCacheDir();
        ensureDirectoryExists();
    }

    /**
     * Removes the contents of a "temp" folder under the external data directory if one is present.
     */
    void clearOldTemp() {
        // Clear the leftover "temp" directory inside the external data directory
        File oldTemp = new File(SEApp.get().getExternalDataDirectory(), "temp");
        if (oldTemp.exists()) {
            CacheCleaner.clearDirectory(new LocalFile(oldTemp), fileSystem);
        }
    }

    /**
     * Creates only the temp directory, with any missing parents; the cache directory is not
     * created here, and a failed mkdirs is not reported.
     */
    void ensureDirectoryExists() {
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot build two instances.
     */
    public synchronized static TempManager getInstance() {
        if (instance == null) {
            instance = new TempManager();
        }

        return instance;
    }

    public FileSystem getTempFileSystem() {
        return fileSystem;
    }

    /**
     * Recreates the directory if it has been removed since construction before handing it out.
     */
    public File getTempDirectory() {
        ensureDirectoryExists();
        return tempDirectory;
    }

    /**
     * True only for local files whose path string starts with the absolute path of the temp or the
     * cache directory; files from other file systems are never treated as temp files.
     */
    public boolean isTempFile(SEFile file) {
        return file instanceof LocalFile && (file.getPath().startsWith(tempDirectory.getAbsolutePath()) ||  file.getPath().startsWith(cacheDirectory.getAbsolutePath()));
    }

    /**
     * A second add for the same local copy is ignored, so the first source recorded for that copy
     * is the one it syncs back to.
     */
    public void add(SEFile sourceFile, LocalFile localFile, FileSystem sourceFs) {
        synchronized (pairs) {
            if (!contains(localFile)) {
                pairs.add(new TempPair(this, sourceFile, localFile, sourceFs));
            }
        }
    }

    /**
     * Linear scan by temp-file equality; callers must already hold the lock on pairs.
     */
    private boolean contains(SEFile file) {
        for (TempPair pair : pairs) {
            if (pair.tempFile.equals(file)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each copy is refreshed first so its size is read from disk, not remembered. A pair counts
     * only when both files exist and their sizes differ, e.g. 1024 bytes remote against 1030 local
     * counts, while an edit that keeps the size at 1024 does not.
     */
    public int getModifiedFilesCount() {
        synchronized (pairs) {
            int count = 0;
            for (TempPair pair : pairs) {
                pair.refresh();
                if (pair.isModified()) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Nothing happens when no pairs are recorded. Clearing straight after starting the operation
     * is fine because the Synchronizer constructor copies the list.
     */
    public void synchronize() {
        synchronized (pairs) {
            if (!pairs.isEmpty()) {
                OperationHelper.execute(new Synchronizer(pairs, fileSystem));
                pairs.clear();
            }
        }
    }

    /**
     * Forgets every link without writing anything back; the copies stay on disk.
     */
    public void unlinkTempPairs() {
        synchronized (pairs) {
            pairs.clear();
        }
    }

    /**
     * Files outside the temp and cache directories are left untouched, and a failed delete is only
     * logged as a warning.
     */
    public void delete(SEFile file) {
        if (isTempFile(file)) {
            try {
                fileSystem.delete(file);
            } catch (SEException e) {
                SELog.w(e);
            }
        }
    }

    public LocalFile downloadSync(SEFile file, FileSystem fs) throws SEException {
        return downloadSync(file, fs, null);
    }

    /**
     * Opens the source through its own file system, then hands the stream to the overload below.
     */
    public LocalFile downloadSync(SEFile file, FileSystem fs, SEInputStream.Callback callback) throws SEException {
        return downloadSync(file, fs, fs.read(file), callback);
    }

    /**
     * Writes over any existing file of the same name in the temp directory. No TempPair is
     * recorded here, so synchronize will not write this copy back.
     */
    public LocalFile downloadSync(SEFile file, FileSystem fs, InputStream in, SEInputStream.Callback callback) throws SEException {
        SEInputStream seIn = SEInputStreamWrapper.create(file, fs, in, callback);
        LocalFile localFile = getTempFile(file, true);
        fileSystem.write(seIn, localFile, true);
        return localFile;
    }

    /**
     * temp chooses the temp directory when true and the cache directory when false.
     */
    public LocalFile downloadSync(String filename, InputStream in, boolean temp) throws SEException {
        SEInputStream seIn = SEInputStreamWrapper.wrap(in);
        LocalFile file = getTempFile(filename, temp);
        fileSystem.write(seIn, file, true);

        return file;
    }

    /**
     * The file is named after the current time in milliseconds.
     */
    public LocalFile downloadSync(InputStream in) throws SEException {
        return downloadSync(String.valueOf(System.currentTimeMillis()), in, true);
    }

    /**
     * Same as above, but the copy goes into the app cache directory.
     */
    public LocalFile copyToInternalCache(InputStream in) throws SEException {
        return downloadSync(String.valueOf(System.currentTimeMillis()), in, false);
    }

    /**
     * If a copy of the same size is already in the temp directory, the user picks between fetching
     * it again and opening the cached copy; otherwise the download starts at once.
     */
    public void downloadAndOpen(Context context, final SEFile file, final FileSystem fileSystem, final Runnable callback, Intent intent) {
        final LocalFile localFile = getTempFile(file, true);
        // The parameter fileSystem hides the field here: the parameter is the source side,
        // this.fileSystem is the local target, and the target folder is the temp directory.
        final TempDownloader downloader = new TempDownloader(fileSystem, file, this.fileSystem, new LocalFile(tempDirectory), callback);
        downloader.setFinishIntent(intent, ResUtils.getString(R.string.file_is_ready_to_open));

        // Size is the only check, so a source that changed but kept its size still offers the old
        // cached copy.
        if (localFile.exists() && localFile.getSize() == file.getSize()) {
            // localFile exists, ask whether use it or download new one
            Dialogs.showConfirmDialog(context,
                    R.string.there_is_already_the_same_file_in_temporary_directory,
                    file.getLocationType() == SEFile.LocationType.NETWORK ? R.string.download : R.string.copy,
                    R.string.open_cached_file,
                    new Dialogs.DialogDismissListener() {
                        @Override
                        public void dialogDismiss(SEDialog dialog, int which, String checkBoxText) {
                            // button1 carries the Download or Copy label, so it fetches a new
                            // copy; any other button opens the cached one.
                            if (which == R.id.button1) {
                                OperationHelper.execute(downloader);
                            } else {
                                if (callback != null) {
                                    callback.run();
                                }
                                // Records the cached copy against the parameter fileSystem, the
                                // source side, so later edits can be written back.
                                TempManager.getInstance().add(file, localFile, fileSystem);
                            }
                            dialog.dismiss();
                        }
                    }).setCancelable(true);
        } else {
            OperationHelper.execute(downloader);
        }
    }

    /**
     * The multi-file form never looks for cached copies and always downloads.
     */
    public void downloadAndOpen(Collection<SEFile> files, final FileSystem fileSystem, final Runnable callback, Intent intent) {
        final TempDownloader downloader = new TempDownloader(fileSystem, files,this.fileSystem, new LocalFile(tempDirectory), callback);
        downloader.setFinishIntent(intent, ResUtils.getString(R.string.file_is_ready_to_open));
        OperationHelper.execute(downloader);
    }

    /**
     * A virtual file is first replaced by its real file. A non-local file maps to its temp path,
     * which may not exist yet, and a local link maps to its linked path.
     */
    public LocalFile getLocalFile(SEFile file) {
        SEFile realFile;
        if (file instanceof VirtualFile) {
            realFile = ((VirtualFile)file).getRealFile();
        } else {
            realFile = file;
        }
        if (!(realFile instanceof LocalFile)) {
            realFile = getTempFile(realFile, true);
        } else {
            realFile = realFile.isFileLink() ? new LocalFile(realFile.getLinkedPath()) : (LocalFile) realFile;
        }
        return (LocalFile) realFile;
    }

    /**
     * Returns at once. The request is already finished when a matching local file exists;
     * otherwise the download runs on the AsyncTask thread pool and completes the request later.
     */
    public PendingRequest<SEFile> getLocalOrCopy(final SEFile file, final FileSystem fs) {
        LocalFile localFile = getLocalFile(file);
        final PendingRequest<SEFile> request = new PendingRequest<SEFile>();
        // A plain local file maps to itself, so when it exists the sizes match and it is returned
        // without copying.
        if (localFile.exists() && file.getSize() == localFile.getSize()) {
            request.onRequestFinished(localFile);
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        request.onRequestFinished(downloadSync(file, fs, new SEInputStream.Callback() {

                            @Override
                            public void onInterrupt() {
                                // ignore
                            }

                            // Checked after each chunk, so a cancelled request aborts the copy by
                            // throwing from inside the read.
                            @Override
                            public void onRead(int read, long total) throws InterruptedIOException {
                                super.onRead(read, total);
                                if (request.isCanceled()) {
                                    throw new InterruptedIOException();
                                }
                            }
                        }));
                    } catch (SEException e) {
                        // Failures reach the caller through the request, never as a thrown
                        // exception.
                        request.onRequestFailed(e);
                    }
                }
            });
        }

        return request;
    }

    public LocalFile getTempFile(SEFile file) {
        return getTempFile(file.getName(), true);
    }

    public LocalFile getTempFile(SEFile file, boolean temp) {
        return getTempFile(file.getName(), temp);
    }

    /**
     * Only the name is used, so files with the same name from different sources share one path and
     * overwrite each other.
     */
    public LocalFile getTempFile(String name, boolean temp) {
        ensureDirectoryExists();
        return new LocalFile((temp ? tempDirectory.getPath() : cacheDirectory.getPath()) + "/" + name);
    }

    /**
     * Links one local copy to the file and file system it came from, so it can be written back.
     */
    class TempPair {

        final TempManager manager;
        LocalFile tempFile;
        SEFile sourceFile;
        FileSystem fileSystem;

        public TempPair(TempManager manager, SEFile sourceFile, LocalFile tempFile, FileSystem fileSystem) {
            this.manager = manager;
            this.tempFile = tempFile;
            this.sourceFile = sourceFile;
            this.fileSystem = fileSystem;
        }

        public void refresh() {
            tempFile.refresh();
        }

        /**
         * Judged by size alone; if either side is missing the pair is never modified.
         */
        public boolean isModified() {
            return tempFile.exists() && sourceFile.exists() && tempFile.getSize() != sourceFile.getSize();
        }

        public String getName() {
            return sourceFile.getName();
        }

        public long length() {
            return tempFile.getSize();
        }
    }

    /**
     * Background operation that uploads each recorded copy over its source, with progress and
     * summary text.
     */
    static class Synchronizer extends OperationThread {

        private List<TempPair> pairs;
        private FileSystem fileSystem;

        public Synchronizer(List<TempPair> pairs, FileSystem fileSystem) {
            // Copied so that TempManager can clear its own list while this operation still runs.
            this.pairs = new ArrayList<TempPair>(pairs);
            this.fileSystem = fileSystem;
            mSummary.icon = new Summary.Icon(R.attr.ic_action_sync, R.drawable.ic_sync_white);
        }

        @Override
        protected void prepareOperation() throws Exception {
            // The source label shows the file name for a single pair, or the temp directory path
            // for several.
            mSummary.source = pairs.size() == 1 ? pairs.get(0).getName() : TempManager.getInstance().getTempDirectory().getAbsolutePath();
            mSummary.target = ResUtils.getString(R.string.remote_location);

            // Must run before the subtitle, which reads the file count it fills in.
            count();

            mSummary.subtitle = ResUtils.formatStringAndQuantity(R.string.syncing_x, R.plurals.files_count, getFilesInfo().fileCount);
            mSummary.title = ResUtils.getString(R.string.synchronizing);

        }

        @Override
        protected void doOperation() throws Exception {
            // The result of sync is not checked; an exception ends the loop and skips the
            // remaining pairs.
            for (TempPair pair : pairs) {
                currentStatus(pair.tempFile);
                sync(pair);
            }

            mSummary.resultText = ResUtils.formatQuantityAwareString(R.plurals.x_synced, R.plurals.files_count, getFilesInfo().fileCount);
        }

        @Override
        protected boolean verifyOperation() throws Exception {
            return true;
        }

        @Override
        public FileSystem getSourceFileSystem() {
            return fileSystem;
        }

        @Override
        public FileSystem getTargetFileSystem() {
            // No local target is reported; the targets are the sources on each pair's own file
            // system.
            return null;
        }

        /**
         * Reads the copy through the local file system and writes it over the source. When the
         * write returns false, the source is deleted without an event and written again from a
         * fresh stream, since the first one has been consumed.
         */
        private boolean sync(TempPair pair) throws SEException, InterruptedException {
            SEInputStream in = SEInputStreamWrapper.create(pair.tempFile, fileSystem, mInputStreamCallback);
            boolean success = pair.fileSystem.write(in, pair.sourceFile, true);
            // if writing fails, delete the source file and write again
            if (!success) {
                pair.fileSystem.deleteWithoutEvent(pair.sourceFile);
                in = SEInputStreamWrapper.create(pair.tempFile, fileSystem, mInputStreamCallback);
                success = pair.fileSystem.write(in, pair.sourceFile, true);
            }
            return success;
        }

        /**
         * Adds each copy's current size and one file per pair to the summary totals.
         */
        private void count() {
            FileGroupInfo fi = mSummary.getFilesInfo();
            for (TempPair pair : pairs) {
                fi.totalSize += pair.length();
                fi.fileCount++;
            }
        }
    }

    /**
     * Copy operation into the temp directory that records each copied file as a TempPair and then
     * runs an optional callback.
     */
    static class TempDownloader extends CopyOperation {

        private Runnable callback;

        public TempDownloader(FileSystem sourceFs, Collection<SEFile> sourceFiles, FileSystem targetFs, SEFile targetDir, Runnable callback) {
            super(sourceFs, sourceFiles, targetFs, targetDir);
            this.callback = callback;
        }

        public TempDownloader(FileSystem sourceFs, SEFile sourceFile, FileSystem targetFs, SEFile targetDir, Runnable callback) {
            super(sourceFs, Arrays.asList(sourceFile), targetFs, targetDir);
            this.callback = callback;
        }

        @Override
        protected void prepareOperation() throws Exception {
            super.prepareOperation();
            // Set after the parent's preparation, so existing copies in the temp directory are
            // replaced without asking.
            setConflictMode(OperationThread.ConflictMode.OVERWRITE);
            mSummary.title = ResUtils.getString(R.string.creating_temporary_copy);
        }

        @Override
        protected void doOperation() throws Exception {
            // The callback runs only once the whole copy has finished, and not at all if the
            // operation was sent to the background.
            super.doOperation();
            if (callback != null) {
                callback.run();
            }
        }

        @Override
        protected void onCopy(SEFile src, SEFile dst) {
            // The cast holds because the target is always the local temp directory.
            TempManager.getInstance().add(src, (LocalFile) dst, mSourceFileSystem);
        }

        @Override
        protected boolean verifyOperation() throws Exception {
            return true;
        }

        /**
         * Dropping the callback stops a backgrounded download from opening the file when it ends.
         */
        @Override
        public void onGoToBackground() {
            callback = null;
        }
    }
}
