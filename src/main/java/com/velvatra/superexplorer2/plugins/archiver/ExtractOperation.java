/*
 * Extracts every entry of an archive into a local directory as a background operation, using
 * 7-Zip-JBinding. prepareOperation opens the archive, first copying it to a temp file when the
 * source file system cannot be read in place. It then builds a map from entry path to child
 * entries and counts them for the progress text. doOperation picks a target directory and walks
 * that map from "/" through the mutually recursive extract and extractFile, asking the user how to
 * resolve name clashes. onFinally closes the open callback and the archive.
 */
package com.velvatra.superexplorer2.plugins.archiver;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.filesystem.FileMap;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.archive.ArchiveFileMap;
import com.velvatra.superexplorer2.filesystem.archive.ArchiveFileSystem;
import com.velvatra.superexplorer2.filesystem.archive.ArchiveOpenCallback;
import com.velvatra.superexplorer2.filesystem.archive.ArchivePlugin;
import com.velvatra.superexplorer2.filesystem.archive.ArchiveTreeBuilder;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.operations.FileGroupInfo;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.operations.OperationThread.Counter;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.VolumedArchiveInStream;

public class ExtractOperation extends OperationThread {
    private final FileSystem mSourceFileSystem;

    /**
     * May be replaced in buildTree by a local temp copy, so every later use of this field refers
     * to whichever file was actually opened.
     */
    SEFile mArchiveFile;
    private SEFile mTargetDir;

    private final LocalFileSystem mTargetFileSystem;
    private String mCharset;

    /**
     * Supplies input streams for the archive and any further volumes; created in buildTree and
     * closed in onFinally.
     */
    ArchiveOpenCallback mOpenCallback;
    private IInArchive mArchive;

    /**
     * Null until the user has answered the prompt once; the answer is then reused for every
     * encrypted entry in this run.
     */
    String mArchivePassword;

    /**
     * Starts as an empty map and is replaced in buildTree; "/" yields the top-level entries, and a
     * directory entry's path yields its children.
     */
    FileMap mFileMap;

    /**
     * Blocks the worker thread on requestInput only while no password is cached; an interruption
     * while waiting is rethrown as SevenZipException so the native open or extract call aborts.
     */
    private final ICryptoGetTextPassword mPasswordCallback = new ICryptoGetTextPassword() {
        @Override
        public String cryptoGetTextPassword() throws SevenZipException {
            if (mArchivePassword == null) {
                try {
                    String message = ResUtils.getString(R.string.enter_archive_password) + " " + mArchiveFile.getDisplayName();
                    mArchivePassword = requestInput(message);
                } catch (InterruptedException e) {
                    SELog.i(e);
                    throw new SevenZipException(e);
                }
            }
            return mArchivePassword;
        }
    };

    /**
     * The summary's target path is only the archive's parent used for display; the real target is
     * resolved in doOperation.
     */
    public ExtractOperation(SEFile archive, FileSystem sourceFileSystem, SEFile targetDir, String charset) {
        mSourceFileSystem = sourceFileSystem;
        mTargetDir = targetDir;
        mTargetFileSystem = new LocalFileSystem();

        mArchiveFile = archive;

        mSummary.icon = new Summary.Icon(R.attr.ic_action_extract, R.drawable.ic_extract_white);
        mSummary.sourcePath = archive.getPath();
        mSummary.targetPath = Utils.getParentPath(archive.getPath());
        mSummary.title = ResUtils.getString(R.string.extracting_archive);
        mSummary.archiveMode = true;

        mFileMap = new ArchiveFileMap();

        mCharset = charset;
    }

    @Override
    protected void prepareOperation() throws Exception {
        SEApp.sendEvent("File Systems", "Usage", "Extract");

        // Must run before counting, because the file map stays empty until the archive has been
        // opened and indexed.
        buildTree();

        // Counting walks the in-memory entry map instead of a file system, so no data is extracted
        // just to size the job.
        FileGroupInfo info = countFiles(new Counter() {
            @Override
            public List<SEFile> listDirectory(SEFile parent) throws SEException {
                return mFileMap.get(parent.getPath());
            }
        }, mFileMap.get("/"), false);

        // With no directories the text names only the file count; otherwise it names both folders
        // and files.
        if (info.dirCount == 0) {
            mSummary.progressText = ResUtils.formatStringAndQuantity(R.string.extracting_x, R.plurals.files_count, info.fileCount);
        } else {
            mSummary.progressText = ResUtils.getFoldersAndFilesString(R.string.extracting_x, info.dirCount, info.fileCount);
        }

        setVerificationEnabled(false);
    }

    private void buildTree() throws SevenZipException, FileNotFoundException, SEException {
        if (!ArchiveFileSystem.canExtractDirectly(mSourceFileSystem)) {
            // Download file to temp
            mArchiveFile = TempManager.getInstance().downloadSync(mArchiveFile, mSourceFileSystem, null);
        }

        mOpenCallback = new ArchiveOpenCallback(mArchiveFile, mSourceFileSystem, mPasswordCallback);

        // The format is chosen from the file name alone, not from the file contents.
        ArchiveFormat format = ArchivePlugin.detectFormat(mArchiveFile.getName());
        IInStream stream;
        // A first volume ending in ".7z.001" is read through VolumedArchiveInStream, which opens
        // the following volumes through the callback; any other name is read as a single stream.
        if (mArchiveFile.getName().endsWith(".7z.001")) {
            stream = new VolumedArchiveInStream(mArchiveFile.getPath(), mOpenCallback);
        } else {
            stream = mOpenCallback.getStream(mArchiveFile.getPath());
        }

        // Throwable is caught so that native and runtime failures while opening also surface as a
        // device error.
        try {
            mArchive = SevenZip.openInArchive(format, stream, mOpenCallback);
        } catch (Throwable e) {
            throw SEException.deviceError(e);
        }

        mFileMap = ArchiveTreeBuilder.build(mArchive, mArchiveFile.getName(), mCharset);
    }

    @Override
    protected void doOperation() throws Exception {
        List<SEFile> roots = mFileMap.get("/");

        String targetDirPath;

        if (mTargetDir != null) {
            targetDirPath = mTargetDir.getPath();
        } else {
            // With one top-level entry it lands directly beside the archive; with several, a new
            // folder whose path is derived from the archive path keeps them together.
            if (roots.size() == 1) {
                // Extract to archive dir
                targetDirPath = mArchiveFile.getParentPath();
            } else {
                // Extract to new folder in current dir
                targetDirPath = Utils.getParentPath(mArchiveFile.getPath(), '.');
            }
        }

        // The placeholder is typed as a directory so the exists and mkdir calls treat the path as
        // a folder.
        SEFile targetDir = mTargetFileSystem.getFileInstance(targetDirPath, SEFile.fromPath(targetDirPath).setType(SEFile.Type.DIRECTORY));

        if (!targetDir.exists()) {
            mTargetFileSystem.mkdir(targetDir);
        }

        for (SEFile root : roots) {
            extract(root, targetDir);
        }

        // Totals come from getFilesInfo, which holds the processed files and folders rather than
        // the counts made in prepareOperation.
        FileGroupInfo info = getFilesInfo();
        if (info.dirCount == 0) {
            mSummary.resultText = ResUtils.formatQuantityAwareString(R.plurals.x_extracted, R.plurals.files_count, info.fileCount);
        } else {
            mSummary.resultText = ResUtils.getFoldersAndFilesQuantityString(R.plurals.x_extracted, info.dirCount, info.fileCount);
        }
    }

    private void extract(SEFile file, SEFile targetDir) throws InterruptedException, SEException, FileNotFoundException, SevenZipException {
        // Checked once per entry; since extractFile calls back into extract for children, every
        // nested entry also honours cancellation.
        if (isInterrupted()) {
            throw new InterruptedException();
        }

        currentStatus(file);
        checkForPause();

        String targetPath = Utils.appendPathSegment(targetDir.getPath(), file.getName());
        // Canonical resolution catches entry names with ".." segments or symlinked parents that
        // would land outside the target; such entries and their children are skipped rather than
        // written.
        if (!isInsideDirectory(targetDir.getPath(), targetPath)) {
            SELog.w("Skipping archive entry outside target directory: ", file.getName());
            skipFiles(file);
            return;
        }
        SEFile target = mTargetFileSystem.getFileInstance(targetPath, file);

        // Only an existing regular file makes extractFile return false; directories always return
        // true, so an existing folder is merged into rather than reported as a clash.
        if (!extractFile(file, target, false)) {
            switch (fileExists(file, target)) {
                case SKIP:
                    skipFiles(file);
                    break;
                case OVERWRITE:
                    extractFile(file, target, true);
                    break;
                case KEEP_BOTH:
                    // Keeps appending a unique suffix until extractFile finds a free name, so the
                    // loop stops only once a copy has been written.
                    do {
                        target = appendUniqueSuffix(mTargetFileSystem, target);
                    } while (!extractFile(file, target, false));
                    break;
            }
        }
    }

    /**
     * @param sourceFile entry in the archive
     * @param target local destination
     * @param overwrite If the file already exists, write over it
     * @return false if file already exists, true if file was successfully extracted
     */
    private boolean extractFile(SEFile sourceFile, SEFile target, boolean overwrite) throws SEException, InterruptedException, FileNotFoundException, SevenZipException {
        // Directories are created first and then filled recursively through extract, so their
        // children get the same interrupt, pause and clash handling.
        if (sourceFile.isDirectory()) {
            mTargetFileSystem.mkdir(target);

            // Extract children
            for (SEFile child : mFileMap.get(sourceFile.getPath())) {
                extract(child, target);
            }
        } else {
            // Files
            if (target.exists() && !overwrite) {
                // File exists. Notify handler
                return false;
            }

            final OutputStream outputStream = mTargetFileSystem.getOutputStream(target);

            try {
                SELog.d("Extracting file: ", sourceFile.getIdentity());

                // The entry's identity string holds its numeric index in the archive, which
                // extractSlow needs to select the item.
                ExtractOperationResult result = mArchive.extractSlow(Integer.parseInt(sourceFile.getIdentity()), new ISequentialOutStream() {
                    @Override
                    public int write(byte[] data) throws SevenZipException {
                        try {
                            outputStream.write(data);
                            // Progress advances by each chunk's size, and checkForPause lets a
                            // pause block even inside the native extraction loop.
                            onProgressUpdateDelta(data.length);
                            checkForPause();
                        } catch (IOException e) {
                            SELog.w(e);
                            throw new SevenZipException(e);
                        } catch (InterruptedException e) {
                            // Throwing from the write callback is what stops the native extraction
                            // when the thread is interrupted.
                            throw new SevenZipException();
                        }
                        return data.length;
                    }
                // The password is asked for only when the entry is encrypted
                }, Boolean.TRUE.equals(mArchive.getProperty(Integer.parseInt(sourceFile.getIdentity()), PropID.ENCRYPTED))
                        ? mPasswordCallback.cryptoGetTextPassword() : null);

                // Any result other than OK removes the partial file before raising an archive I/O
                // error, so no truncated output is left behind.
                if (result != ExtractOperationResult.OK) {
                    mTargetFileSystem.delete(target);

                    SELog.w(result);

                    throw SEException.ioError(null, SEFile.LocationType.ARCHIVE);
                } else {
                    SELog.i("Extract OK");

                    // Set same modified date as file in archive
                    ((LocalFile) target).getFile().setLastModified(sourceFile.getTimestamp());
                }
            } finally {
                // Runs on both success and failure, after the delete above when extraction failed.
                Utils.closeStream(outputStream);
            }
        }

        return true;
    }

    /**
     * Canonical paths resolve "." and ".." segments and symlinks; the separator is appended so
     * that "/sd/out" does not accept "/sd/outside/x". An IOException counts as outside, so the
     * entry is skipped.
     */
    private static boolean isInsideDirectory(String dirPath, String path) {
        try {
            String dir = new File(dirPath).getCanonicalPath();
            String child = new File(path).getCanonicalPath();
            String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
            return child.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected boolean verifyOperation() throws Exception {
        // Always false, together with verification being disabled in prepareOperation, so
        // extracted files are never verified.
        return false;
    }

    @Override
    public FileSystem getSourceFileSystem() {
        return mTargetFileSystem;
    }

    @Override
    public FileSystem getTargetFileSystem() {
        return mTargetFileSystem;
    }

    /**
     * Each resource is null-checked because prepareOperation can fail before it is created; close
     * errors are only logged so that cleanup never throws.
     */
    @Override
    protected void onFinally() {
        super.onFinally();

        if (mOpenCallback != null) {
            try {
                mOpenCallback.close();
            } catch (IOException e) {
                SELog.i(e);
            }
        }
        if (mArchive != null) {
            try {
                mArchive.close();
            } catch (SevenZipException e) {
                SELog.i(e);
            }
        }
    }
}
