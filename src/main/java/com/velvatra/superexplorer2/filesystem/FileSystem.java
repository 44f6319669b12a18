package com.velvatra.superexplorer2.filesystem;

import android.content.Intent;
import android.net.Uri;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.Exceptions;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.files.stream.Streamer;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Base class of all file systems. The public final methods wrap the protected *Impl methods: they
 * validate input, keep the file cache and the cached quota in step, dispatch observer events and
 * track usage. Subclasses implement only the raw operation. The file cache is used only while it
 * is enabled, which openFileSystem decides from isCacheEnabled().
 */
public abstract class FileSystem {

    public static final String TRACK_CATEGORY = "File Systems";
    public static final String TRACK_ACTION_OPEN = "Open";
    public static final String TRACK_ACTION_USAGE = "Usage";

    protected static final int SEARCH_RESULTS_CHUNK_SIZE = 100;

    public static final String CHECKSUM_MD5 = "MD5";
    public static final String CHECKSUM_SHA = "SHA";

    /**
     * Feature ids for isFeatureSupported. They are plain ids, not bits: 3 equals 1 | 2, so they
     * cannot be combined into one mask.
     */
    public static final int FEATURE_INSTANT_COPY = 1;
    public static final int FEATURE_INSTANT_MOVE = 2;
    public static final int FEATURE_DELETE_NON_EMPTY_DIR = 3;
    public static final int FEATURE_DELETE = 4;
    public static final int FEATURE_PUBLIC_LINKS = 5;
    public static final int FEATURE_RENAME = 6;

    private FileSystemDescriptor mDescriptor;

    private final FileSystemEventHelper mEventHelper;
    private final FileCache mFileCache;

    /**
     * mIsClosed is set once by close() and mIsOpen once by a successful openFileSystem. Neither is
     * reset here, so isClosed() stays true even if openFileSystem is called again.
     */
    private boolean mIsClosed;
    private boolean mIsOpen;

    /**
     * Last quota result. getQuota reuses it until a created, modified or deleted event invalidates
     * it.
     */
    private Quota mQota;

    private FileSystemObserver mFileSystemObserver;

    private CloseWatcher mCloseWatcher;

    /**
     * Notified once, from close(), on the thread that calls close. closeImpl may still be running
     * at that moment.
     */
    public interface CloseWatcher {
        void onClose();
    }

    public void setCloseWatcher(CloseWatcher watcher) {
        mCloseWatcher = watcher;
    }

    /**
     * The cache is built here, but its enabled state is set from isCacheEnabled() only in
     * openFileSystem.
     */
    public FileSystem(FileSystemDescriptor descriptor) {
        mDescriptor = descriptor;
        mFileCache = new FileCache(this);
        mEventHelper = new FileSystemEventHelper();
    }

    /**
     * Returns the descriptor of this FileSystem.
     */
    public FileSystemDescriptor getDescriptor() {
        return mDescriptor;
    }

    public void setDescriptor(FileSystemDescriptor descriptor) {
        mDescriptor = descriptor;
    }

    /**
     * Returns the display name from the descriptor, logging a warning if it is empty.
     */
    public String getName() {
        // An empty display name is only logged, with a stack trace, and is still returned to the
        // caller.
        if (Utils.isStringEmpty(mDescriptor.getDisplayName())) {
            SELog.vStack();
            SELog.w(getClass().getName());
        }
        return mDescriptor.getDisplayName();
    }

    /**
     * Called to open this FileSystem.
     *
     * @param openCallback OpenCallback instance, providing ways to interact
     *                     with user in order to obtain additional information.
     * @return Reference to root file.
     * @throws SEException Thrown if error occurs.
     */
    public final SEFile openFileSystem(OpenCallback openCallback) throws SEException {
        // ask for the password if none is stored and the password mode requires it
        if (Utils.isStringEmpty(mDescriptor.getPassword())
                && mDescriptor.getPasswordMode() == 1) {
            // The answer is kept in the descriptor. If it is non-empty, later opens through the
            // same descriptor do not ask again.
            mDescriptor.setPassword(openCallback.getPassword());
        }
        // If this throws, mIsOpen stays false and the cache is not switched on.
        SEFile root = openFileSystemImpl(openCallback);
        // remember the root in the cache
        if (mFileCache.isEnabled()) {
            // This relies on getRoots() being non-empty once openFileSystemImpl has returned. The
            // first root is cached, which need not be the instance returned.
            mFileCache.add(getRoots().get(0));
        }
        // track usage of non-local file systems only
        if (getLocationType() != SEFile.LocationType.LOCAL) {
            SEApp.sendEvent(TRACK_CATEGORY, TRACK_ACTION_OPEN, getClass().getName());
        }
        // Marked open only after the implementation succeeded and the open was tracked.
        mIsOpen = true;
        // finally activate cache if it was turned on..
        mFileCache.setEnabled(isCacheEnabled());
        return root;
    }

    /**
     * Closes this FileSystem once: the implementation is closed on a background thread,
     * the cache is invalidated, the observer is dropped and the close watcher is notified.
     */
    public final void close() {
        // mIsClosed makes close run once, so the call from finalize() after an explicit close does
        // nothing. closeImpl runs on its own thread and close() does not wait for it. Cache
        // invalidation, observer removal and the watcher call can happen while closeImpl is still
        // running, so closeImpl should not rely on the cache or the observer.
        if (!mIsClosed) {
            SELog.v("Closing file system ", getName());
            final Thread th = new Thread() {
                @Override
                public void run() {
                    closeImpl();
                }
            };
            th.start();
            mFileCache.invalidateCache();
            mFileSystemObserver = null;
            mIsClosed = true;
            if (mCloseWatcher != null) {
                mCloseWatcher.onClose();
            }
        }
    }

    public final boolean isClosed() {
        return mIsClosed;
    }

    public final boolean isOpen() {
        return mIsOpen;
    }

    public void onAttach(Explorer explorer) {
    }

    public void onDetach(Explorer explorer) {
    }

    /**
     * A file system dropped without close() still gets closeImpl run.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Finds the file instance for the provided identity. The root is returned for "/",
     * otherwise the cache is consulted before the implementation.
     *
     * @param identity Identity of file obtained from {@link SEFile#getIdentity()}.
     * @param referer  File whose type is used if the found file has none.
     * @return SEFile instance representing specified identity string
     * @throws SEException Thrown if error occurs.
     */
    public final SEFile getFileInstance(String identity, SEFile referer) throws SEException {
        // "/" always maps to the first root without consulting the cache or getFileInstanceImpl. A
        // cache hit is returned as is, without the type and location updates below.
        if ("/".equals(identity)) {
            return getRoots().get(0);
        } else {
            SEFile file = null;
            if (mFileCache.isEnabled()) {
                file = mFileCache.find(identity);
            }
            if (file == null) {
                file = getFileInstanceImpl(identity, referer);
                // referer must be non-null here and below. Its isDirectory() picks the kind of
                // not-found error, and its type fills in a missing one.
                if (file == null) throw SEException.notFound(identity, referer.isDirectory());
                // resolve the missing parent id from the cache, or by walking from the root
                if (file.getParentId() == null && identity.length() > 1) {
                    if (mFileCache.isEnabled()) {
                        SEFile parent = mFileCache.find(Utils.getParentPath(identity));
                        if (parent != null) file.setParentId(parent.getIdentity());
                    }
                    if (file.getParentId() == null) file = findFileFromRoot(identity);
                }
                if (file.getType() == null) {
                    file.setType(referer.getType());
                }
                // The location type is always overwritten with this file system's, whatever the
                // implementation set.
                file.setLocationType(getLocationType());
            }
            return file;
        }
    }

    public SEFile getParent(SEFile file) throws SEException {
        // The root "/" has no parent. The parent is resolved with a referer built from its path
        // and typed DIRECTORY, so a not-found error reports a directory and a typeless result
        // becomes a directory.
        return file.getPath().equals("/") ? null
                : getFileInstance(file.getParentPath(),
                SEFile.fromPath(file.getParentPath()).setType(SEFile.Type.DIRECTORY));
    }

    /**
     * Resolves a path by listing from the first root, one name segment at a time. For "/a/b/c" the
     * segments are a, b, c: the root is listed to find a, then a to find b, then b to find c, and
     * b's identity is kept as the parent. If only the last segment is missing, a new SEFile is
     * built from the path with that parent id, so the result need not exist. A missing earlier
     * segment throws fileNotFound.
     */
    private SEFile findFileFromRoot(String child) throws SEException {
        if ("/".equals(child)) return getRoots().get(0);

        SEFile parent = getRoots().get(0);
        String[] split = child.substring(1)
                .split("/");
        SEFile file = null;
        // Uses the list overload without a filter, which neither validates nor touches the cache.
        List<SEFile> files = list(parent);
        // For a single segment such as "/a", the parent is the root itself.
        String parentIdentity = split.length == 1 ? parent.getIdentity() : null;
        for (int i = 0; i < split.length; i++) {
            file = null;
            // There is no break, so when several entries share the name, the last one in the
            // listing wins.
            for (SEFile child1 : files) {
                if (child1.getName()
                        .equals(split[i])) {
                    file = child1;
                    if (i == split.length - 2) {
                        parentIdentity = file.getIdentity();
                    }
                }
            }
            if (file == null) {
                if (parentIdentity != null) {
                    file = SEFile.fromPath(child)
                            .setParentId(parentIdentity);
                } else {
                    throw SEException.fileNotFound(child);
                }
                break;
            } else {
                if (i < split.length - 1) {
                    files = list(file);
                }
            }
        }
        if (file == null) {
            throw SEException.fileNotFound(child);
        } else {
            return file;
        }
    }

    /**
     * Return root directories for this FileSystem.
     *
     * @return List of root directories for this FileSystem.
     */
    public abstract List<SEFile> getRoots();

    /**
     * Returns the quota for this FileSystem, reusing the last result while it is valid.
     *
     * @param identity Quota for file with this identity...
     * @return Quota object specifying how much bytes are free / used.
     * @throws SEException
     */

    public Quota getQuota(String identity) throws SEException {
        // The cached quota is shared by all identities. While it is valid, a call with a different
        // identity gets the same object.
        if (mQota == null || !mQota.isValid()) mQota = getQuotaImpl(identity);
        return mQota;
    }

    public abstract void onIterrupt();

    /**
     * Shows whether this FileSystem is locked.
     */
    public abstract boolean isLocked();

    /**
     * Unlocks locked file system.
     *
     * @param password Password used to unlock.
     */
    public abstract void unlock(String password) throws SEException;

    /**
     * Unlocks with the given password bytes. The password stays in the descriptor (remember) until
     * {@link #lock()}; unlock(String) implementations keep it there in any case.
     *
     * @return false when the password is wrong.
     */
    public boolean unlock(byte[] password, boolean remember) {
        try {
            unlock(new String(password));
            return true;
        } catch (SEException e) {
            SELog.i(e);
            return false;
        }
    }

    /**
     * Forgets the unlock password, so {@link #isLocked()} holds again.
     */
    public void lock() {
        mDescriptor.setPassword(null);
    }

    /**
     * Indicates whether {@link #readImpl(SEFile, long)} allows starting to read
     * file data from byte other than 0.
     *
     * @return True if partial data read is supported, false otherwise.
     */
    public abstract boolean isStreamSkippingSupported();

    public boolean isSecure() {
        return false;
    }

    /**
     * Returns Intent to be used when user wants to open this file outside app, either
     * through a stream uri or through a local temporary copy.
     *
     * @param file File for which {@link android.content.Intent} should be returned.
     * @return Intent to be used when file is opened outside application.
     */
    public Intent getOpenIntent(SEFile file) {
        Uri uri;
        // Streamable media is opened through a stream uri; anything else is first copied to a
        // local temporary file. The "streaming" extra tells the receiver which of the two it got.
        final boolean streamRequired = Streamer.isStreamMedia(file, this);
        if (streamRequired) {
            uri = Streamer.buildStreamUri(file);
        } else {
            final TempManager sharedManager = TempManager.getInstance();
            uri = Utils.isNougat() ? FileProvider.getUri(LocalStorage.LOCAL_DESCRIPTOR, sharedManager.getLocalFile(file)) : Uri.fromFile(sharedManager.getLocalFile(file).getFile());
        }
        String mimeType = MimeTypes.getInstance().getType(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("streaming", streamRequired);
        return intent;
    }

    /**
     * Returns the public url of a file. Not supported by default.
     *
     * @param file Valid file instance.
     * @return Public url of provided file instance.
     */
    public String getPublicUrl(SEFile file) throws SEException {
        // Subclasses that can produce public urls override this.
        throw SEException.notSupported();
    }


    public boolean isReadOnly(SEFile file) {
        return false;
    }

    /**
     * Computes and returns checksum for particular file.
     *
     * @param file      Valid instance of file.
     * @param algorithm One of supported algorithm as defined by constants {@link #CHECKSUM_MD5}
     *                  or {@link #CHECKSUM_SHA}.
     */

    public String getChecksum(SEFile file, String algorithm) throws SEException {
        // Reads the whole file through read(), so the file must pass ensureFileIsValid. The digest
        // is returned as a hex string.
        byte[] digest = Utils.getChecksum(read(file), algorithm);
        return Utils.digestToHex(digest);
    }

    /**
     * Opens the FileSystem.
     *
     * @param openCallback OpenCallback instance, providing ways to interact
     *                     with user in order to obtain additional information.
     * @return SEFile instance representing root of this FileSystem.
     */
    protected abstract SEFile openFileSystemImpl(OpenCallback openCallback) throws SEException;

    /**
     * This method should close and cleanup resources used by FileSystem.
     */
    protected abstract void closeImpl();

    /**
     * Lists contents of a directory.
     *
     * @param file   Directory to list contents for.
     * @param filter Filter to apply, may be null.
     * @return List of files within specified directory.
     */
    protected abstract List<SEFile> listImpl(SEFile file, FileFilter filter) throws SEException;

    /**
     * Returns InputStream on specified file.
     *
     * @param file SEFile to read content from.
     * @param skip Position to start reading from.
     * @return InputStream for particular file.
     * @throws SEException Thrown if error occurs, such as file not found.
     */
    protected abstract InputStream readImpl(SEFile file, long skip) throws SEException;

    /**
     * Create or modify existing file, writing data read from the stream.
     *
     * @param contents  Stream containing file contents to be written.
     * @param file      Reference to file which might or might not exist.
     * @param overwrite Whether an existing file may be overwritten.
     * @return True if all contents are written successfully to destination, false otherwise.
     * @throws SEException Thrown if error occurs.
     */
    protected abstract boolean writeImpl(SEInputStream contents, SEFile file, boolean overwrite) throws SEException;

    /**
     * Called to flush possibly buffered writes.
     *
     * @throws SEException Thrown if error occurs.
     */

    public void flush() throws SEException {
    }

    /**
     * Creates directory. Called only if it does not exist yet.
     *
     * @return True if creation was successful, false otherwise.
     */
    protected abstract boolean mkdirImpl(SEFile file) throws SEException;

    /**
     * Creates new file. Called only if it does not exist yet.
     *
     * @return True if creation was successful, false otherwise.
     */
    protected abstract boolean mkfileImpl(SEFile file) throws SEException;

    /**
     * Deletes specified file.
     *
     * @throws SEException Thrown if error occurs during deletion.
     */
    protected abstract void deleteImpl(SEFile file) throws SEException;

    /**
     * Creates new {@link SEFile} instance representing file with specified identity.
     *
     * @param identity Identity of file for which {@link SEFile} should be created.
     * @param referer  File the lookup is made for.
     * @return Instance of {@link SEFile} representing file with specified identity, or null.
     * @throws SEException Thrown if error occurs (file not found)..
     */
    protected abstract SEFile getFileInstanceImpl(String identity, SEFile referer) throws SEException;

    /**
     * Return quota information for this FileSystem.
     *
     * @param identity Quota for file with this identity...
     * @return Quota object specifying how much bytes are free / used.
     * @throws SEException Thrown if error occurs.
     */
    protected abstract Quota getQuotaImpl(String identity) throws SEException;

    /**
     * Copies specified file or directory to destination.
     *
     * @param file        File that needs to be copied.
     * @param destination Destination to be copied to.
     * @param overwrite   Whether an existing destination may be overwritten.
     * @return true if copying was successful, false otherwise.
     * @throws SEException Thrown if error occured during copying.
     */
    protected abstract boolean copyImpl(SEFile file, SEFile destination, boolean overwrite) throws SEException;

    /**
     * Moves file to destination.
     *
     * @param file        File that needs to be moved.
     * @param destination Destination to be moved to.
     * @param overwrite   Whether an existing destination may be overwritten.
     * @return true if move was successful, false otherwise.
     * @throws SEException Thrown if error occurs during move..
     */
    protected abstract boolean moveImpl(SEFile file, SEFile destination, boolean overwrite) throws SEException;

    /**
     * Renames specified file to destination. Destination does not exist.
     *
     * @param file        File to be renamed.
     * @param destination Renamed file.
     * @return True if rename was successfully, false otherwise.
     * @throws SEException Thrown if rename operation failed.
     */
    protected abstract boolean renameImpl(SEFile file, SEFile destination) throws SEException;

    /**
     * Obtain list of metadata for particular file.
     *
     * @param file File to extract metadata for.
     * @return List of {@link FileMetadata} entries for specified file.
     */
    public abstract List<FileMetadata> extractMetadata(SEFile file);

    /**
     * Checks whether this FileSystem owns specified file.
     *
     * @param identity File that might be owned by this FileSystem
     * @return True if referenced file belongs to this particular FileSystem,
     * false otherwise.
     */
    public abstract boolean owns(SEFile identity);

    /**
     * Runs a search.
     *
     * @param criteria     Criteria to search for.
     * @param resultsChunk Results of a previous search, or null.
     */
    public abstract ResultsChunk search(Criteria criteria, ResultsChunk resultsChunk) throws SEException;

    /**
     * Returns input stream containing thumbnail data for particular file.
     *
     * @param file File for which thumbnail should be returned.
     * @return Stream containing thumbnail data for a file.
     * @throws SEException Thrown if error occurs, such as file not found.
     */
    public abstract InputStream readThumbnail(SEFile file) throws SEException;

    /**
     * Returns location type used for particular FileSystem.
     *
     * @return Location type used for particular FileSystem.
     */
    public abstract SEFile.LocationType getLocationType();

    /**
     * Returns true if results of this FileSystem may be cached.
     *
     * @return True if this FileSystem allows caching results, false otherwise.
     */
    public abstract boolean isCacheEnabled();

    // MACHINE-LEVEL FEATURES

    /**
     * Indicates whether particular FileSystem supports particular feature.
     *
     * @param feature Feature flag to describe.
     * @return True if specified <code>feature</code> is supported, false otherwise.
     */
    public abstract boolean isFeatureSupported(int feature);

    /**
     * Sets the observer that receives file events dispatched by this FileSystem.
     *
     * @param observer Observer for file changes originating in this FileSystem.
     */
    public void setFileSystemObserver(FileSystemObserver observer) {
        mFileSystemObserver = observer;
    }

    /**
     * The observer receives the event only when one is set and the event helper lets it through.
     * The quota is invalidated either way. A created event has a null old file, and a deleted
     * event has a null new file.
     */
    public void dispatchCreatedEvent(SEFile file) {
        if (mFileSystemObserver != null && mEventHelper.canSendEvent(file, FileSystemEvent.Type.CREATED)) {
            mFileSystemObserver.onFileEvent(new FileSystemEvent(this, null, file, FileSystemEvent.Type.CREATED));
        }
        if (mQota != null) {
            mQota.invalidate();
        }
    }

    public void dispatchModifiedEvent(SEFile old, SEFile newFile) {
        if (mFileSystemObserver != null && mEventHelper.canSendEvent(newFile, FileSystemEvent.Type.MODIFIED)) {
            mFileSystemObserver.onFileEvent(new FileSystemEvent(this, old, newFile, FileSystemEvent.Type.MODIFIED));
        }
        if (mQota != null) {
            mQota.invalidate();
        }
    }

    public void dispatchDeletedEvent(SEFile file) {
        if (mFileSystemObserver != null && mEventHelper.canSendEvent(file, FileSystemEvent.Type.DELETED)) {
            mFileSystemObserver.onFileEvent(new FileSystemEvent(this, file, null, FileSystemEvent.Type.DELETED));
        }
        if (mQota != null) {
            mQota.invalidate();
        }
    }

    /**
     * Moves do not invalidate the quota.
     */
    public void dispatchMovedEvent(SEFile old, SEFile newFile) {
        if (mFileSystemObserver != null && mEventHelper.canSendEvent(newFile, FileSystemEvent.Type.MOVED)) {
            mFileSystemObserver.onFileEvent(new FileSystemEvent(this, old, newFile, FileSystemEvent.Type.MOVED));
        }
    }

    /**
     * Reopen events bypass the event helper and carry no files.
     */
    public void dispatchReopenEvent() {
        if (mFileSystemObserver != null) {
            mFileSystemObserver.onFileEvent(new FileSystemEvent(this, null, null, FileSystemEvent.Type.REOPEN));
        }
    }

    // FINAL ENHANCED METHODS

    /**
     * Validates the directory, lists it through {@link #listImpl(SEFile, FileFilter)}
     * and stores the result in the cache if enabled.
     *
     * @param directory Directory for which list is requested.
     * @param filter    Filter to apply while returning results.
     * @return List of files within specified directory.
     */
    public final List<SEFile> list(SEFile directory, FileFilter filter) throws SEException {
        // Throws notFound for an empty identity or a directory that no longer exists. The listing
        // replaces the cached one for this directory, and a filtered listing is cached as
        // filtered.
        ensureFileIsValid(directory);
        final List<SEFile> list = listImpl(directory, filter);
        if (mFileCache.isEnabled()) {
            mFileCache.put(directory, list);
        }
        return list;
    }

    /**
     * Lists the directory directly through {@link #listImpl(SEFile, FileFilter)} without a filter.
     *
     * @param directory Directory for which list is requested.
     * @return List of files within specified directory.
     */
    public final List<SEFile> list(SEFile directory) throws SEException {
        // Skips ensureFileIsValid and the cache entirely.
        return listImpl(directory, null);
    }

    protected void ensureFileIsValid(SEFile file) throws SEException {
        // there are two cases here that we want to prevent...
        if (Utils.isStringEmpty(file.getIdentity()) || !file.exists()) {
            // Covers both a file with an empty identity and one that no longer exists.
            throw SEException.notFound(file);
        }
    }

    /**
     * Reads the file from its beginning.
     */
    public final InputStream read(SEFile file) throws SEException {
        return read(file, 0L);
    }

    public final InputStream read(SEFile file, long position) throws SEException {
        // A nonzero position is honoured only by implementations whose isStreamSkippingSupported()
        // is true. It is passed through unchecked.
        ensureFileIsValid(file);
        return readImpl(file, position);
    }

    /**
     * Writes data read from the stream to the file, dispatching a created or modified
     * event. The stream is always closed.
     *
     * @param inputStream InputStream containing data to be written to destination.
     * @param overwrite   Whether an existing file may be overwritten.
     */
    public final boolean write(SEInputStream inputStream, SEFile name, boolean overwrite) throws SEException {
        try {
            // Existence is sampled before writing to pick the event: a new file is added to the
            // cache and reported as created, otherwise the write is reported as modified. An
            // existing file without overwrite returns false without calling writeImpl. A false
            // from writeImpl leaves the cache and events untouched.
            boolean isNewFile = !name.exists();
            if (name.exists() && !overwrite) return false;
            if (!writeImpl(inputStream, name, overwrite)) return false;
            // dispatch events to maintain proper cache freshness.
            if (isNewFile) {
                if (mFileCache.isEnabled()) mFileCache.add(name);
                dispatchCreatedEvent(name);
            } else {
                // Old and new file are the same instance for an in-place write.
                dispatchModifiedEvent(name, name);
            }
            return true;
        } finally {
            // Closes the stream on every path, including early false returns and exceptions, so
            // the caller must not reuse it.
            Utils.closeStream(inputStream);
        }
    }

    /**
     * Convenience write operation that is same as calling
     * <code>write(os, name, false);</code>.
     *
     * @param inputStream Input stream used to write data from...
     * @param name        Name of file to write to
     * @return True if write was successfully, false otherwise.
     */
    public final boolean write(SEInputStream inputStream, SEFile name) throws SEException {
        return write(inputStream, name, false);
    }

    /**
     * Creates the directory and dispatches a created event.
     *
     * @param target Target to be created...
     * @return True if creation was <b>successful</b>, false otherwise or if target
     * already exists.
     */
    public final boolean mkdir(SEFile target) throws SEException {
        // An existing target returns false without calling mkdirImpl.
        if (target.exists()) return false;
        if (mkdirImpl(target)) {
            if (mFileCache.isEnabled()) {
                mFileCache.add(target);
            }
            dispatchCreatedEvent(target);
            // Usage is counted only off OperationThread, so items processed by a background
            // operation are not tracked one by one.
            if (!(Thread.currentThread() instanceof OperationThread)) {
                SEApp.sendEvent(TRACK_CATEGORY, TRACK_ACTION_USAGE, "Create directory");
            }
            return true;
        }
        return false;
    }

    /**
     * This method is same as mkdir, only that it operates on files.
     *
     * @param target Target to be created...
     * @return True if creation was <b>successful</b>, false otherwise.
     */
    public final boolean mkfile(SEFile target) throws SEException {
        if (target.exists()) return false;
        if (mkfileImpl(target)) {
            if (mFileCache.isEnabled()) {
                mFileCache.add(target);
            }
            dispatchCreatedEvent(target);
            if (!(Thread.currentThread() instanceof OperationThread)) {
                SEApp.sendEvent(TRACK_CATEGORY, TRACK_ACTION_USAGE, "Create file");
            }
            return true;
        }
        return false;
    }

    /**
     * This method behaves same as {@link #copyImpl(SEFile, SEFile, boolean)} only that
     * it does some additional events dispatching etc...
     *
     * @param source      File to be copied.
     * @param destination Destination file. It might or might not exist...
     * @param overwrite   Whether an existing destination may be overwritten.
     * @return True if copying was successful, false otherwise..
     */
    public final boolean copy(SEFile source, SEFile destination, boolean overwrite) throws SEException {
        // An existing destination without overwrite returns false, and copyImpl is not called. If
        // the destination existed, the modified event carries the source as the old file and the
        // cache is left alone. A new destination is added to the cache and reported as created.
        boolean destExists = destination.exists();
        if (!destination.exists() || overwrite) {
            if (copyImpl(source, destination, overwrite)) {
                if (destExists) {
                    dispatchModifiedEvent(source, destination);
                } else {
                    if (mFileCache.isEnabled()) mFileCache.add(destination);
                    dispatchCreatedEvent(destination);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience method that copies from source to destination with overwrite as false parameter...
     *
     * @param source      Source of a copy.
     * @param destination Destination of a copy.
     * @return True if copying finished successfully, false otherwise...
     */
    public final boolean copy(SEFile source, SEFile destination) throws SEException {
        return copy(source, destination, false);
    }

    /**
     * This method behaves same as {@link #moveImpl(SEFile, SEFile, boolean)} only
     * that it does some additional event dispatching etc...
     */
    public final boolean move(SEFile source, SEFile destination, boolean overwrite) throws SEException {
        // The cache drops the source and adds the destination whether or not the destination
        // existed before.
        boolean destExists = destination.exists();
        if (!destination.exists() || overwrite) {
            if (moveImpl(source, destination, overwrite)) {
                if (mFileCache.isEnabled()) {
                    mFileCache.remove(source); // be sure to remove source..
                    mFileCache.add(destination);
                }
                dispatchMovedEvent(source, destination);
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience method that moves from source to destination with overwrite as false parameter.
     *
     * @param source      Source of a move.
     * @param destination Destination of a move.
     * @return True if move successfully performed, false otherwise.
     */
    public final boolean move(SEFile source, SEFile destination) throws SEException {
        return move(source, destination, false);
    }

    /**
     * Renames through {@link #renameImpl(SEFile, SEFile)} and dispatches a modified event.
     *
     * @param source      Source file to be renamed.
     * @param destination Destination file, with renamed path.
     * @return True if rename was performed successfully, false otherwise or if
     * destination already exists.
     */
    public boolean rename(SEFile source, SEFile destination) throws SEException {
        // Unlike copy and move, rename never overwrites. Success is reported as a modified event,
        // not a moved one.
        if (destination.exists()) {
            return false;
        }
        if (renameImpl(source, destination)) {
            if (mFileCache.isEnabled()) {
                mFileCache.remove(source);
                mFileCache.add(destination);
            }
            dispatchModifiedEvent(source, destination);
            if (!(Thread.currentThread() instanceof OperationThread)) {
                SEApp.sendEvent(TRACK_CATEGORY, TRACK_ACTION_USAGE, "Rename");
            }
            return true;
        }
        return false;
    }

    public boolean rename(SEFile file, String name) throws SEException {
        // An empty name is rejected before any lookup. The target is resolved under the same
        // parent with the source as referer, so it takes the source's type when the implementation
        // gives none.
        if (Utils.isStringEmpty(name)) {
            throw Exceptions.renameError(ResUtils.getString(R.string.empty), null);
        }
        return rename(file, getFileInstance(Utils.appendPathSegment(file.getParentPath(), name), file));
    }

    public final void delete(SEFile file) throws SEException {
        // If deleteImpl throws, the cache entry and observers are left untouched.
        deleteImpl(file);
        if (mFileCache.isEnabled()) {
            mFileCache.remove(file);
        }
        dispatchDeletedEvent(file);
    }

    /**
     * Same as delete, but with no observer event and no quota invalidation.
     */
    public final void deleteWithoutEvent(SEFile file) throws SEException {
        deleteImpl(file);
        if (mFileCache.isEnabled()) {
            mFileCache.remove(file);
        }
    }

    public void onCurrentDirectoryChange(SEFile directory) {

    }

    public void invalidateCache(String identity) {
        mFileCache.invalidate(identity);
    }

    /**
     * Returns the cached listing of the directory.
     */
    public List<SEFile> listFromCache(SEFile directory) {
        // The cache is looked up by path here.
        return mFileCache.get(directory.getPath());
    }

    /**
     * Checks whether this FileSystem can copy directly with another FileSystem.
     *
     * @param other       Other FileSystem to check support for..
     * @param source      Source file for copy operation.
     * @param destination Destination directory for copy operation.
     * @return True if this FileSystem can perform copy with specified FileSystem.
     */
    public boolean canCopy(FileSystem other, SEFile source, SEFile destination) {
        // Source and destination are not used here; subclasses can override to decide per file.
        return canCopy(other);
    }

    /**
     * Works in the same manner as {@link #canCopy(FileSystem, SEFile, SEFile)}
     *
     * @param other       Other FileSystem to check support for..
     * @param source      Source file for move operation.
     * @param destination Destination directory for move operation.
     * @return True if this FileSystem can perform move with specified FileSystem.
     * @see #canCopy(FileSystem, SEFile, SEFile)
     */
    public boolean canMove(FileSystem other, SEFile source, SEFile destination) {
        return canMove(other);
    }

    private boolean canCopy(FileSystem other) {
        // Instant copy needs equal descriptors, and the feature is asked of the other file system,
        // not this one.
        return shouldPerformUnitTransferWith(other) && other.isFeatureSupported(FEATURE_INSTANT_COPY);
    }

    private boolean canMove(FileSystem other) {
        return shouldPerformUnitTransferWith(other) && other.isFeatureSupported(FEATURE_INSTANT_MOVE);
    }

    protected boolean shouldPerformUnitTransferWith(FileSystem other) {
        // Subclasses can override to allow direct transfer between different descriptors.
        return mDescriptor.equals(other.getDescriptor());
    }

    /**
     * Copies everything read from input stream to output stream, then closes both streams.
     *
     * @param input  Input stream containing data to be read from.
     * @param output OutputStream to write data read from input stream to.
     * @throws SEException Thrown if copy operation fails with error..
     */
    public static void copyStreamAndClose(InputStream input, OutputStream output) throws SEException {
        // Both streams are closed in finally, even on null arguments, errors or interruption. An
        // IOException becomes an SEException.
        try {
            if (input == null || output == null) {
                throw SEException.notAllowed();
            }
            int read;
            // 32 KB buffer.
            final byte[] data = new byte[32768];
            final Thread currentThread = Thread.currentThread();
            while ((read = input.read(data)) > 0) {
                // Interruption is checked after each read, before writing, and throws
                // SEInterruptedException; the chunk just read is not written. isInterrupted()
                // leaves the flag set.
                if (currentThread.isInterrupted()) throw new SEInterruptedException();
                output.write(data, 0, read);
            }
        } catch (IOException e) {
            throw SEException.wrap(e);
        } finally {
            try {
                // Close errors are only logged, so they do not replace the copy result or its
                // exception.
                Utils.closeChannel(input, output);
            } catch (IOException e) {
                SELog.i(e);
            }
        }
    }
}
