/*
 * Routes local file operations to an internal, an external or a root backend, chosen by the
 * storage type of the file or path involved. Most operations resolve the backend through
 * getFileSystem and forward the call unchanged, while open and close reach each of the three
 * backends in turn. Alongside that, it keeps one LocalFileObserver on the current directory, works
 * out disk quotas with StatFs, and adds up MediaStore rows into per-subfolder sizes and item
 * counts for a folder.
 */
package com.velvatra.superexplorer2.filesystem.local;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.MediaStore;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.files.stream.Streamer;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.StreamFile;
import com.velvatra.superexplorer2.filesystem.TextFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.local.external.ExternalFileSystem;
import com.velvatra.superexplorer2.filesystem.local.root.RootFile;
import com.velvatra.superexplorer2.filesystem.local.root.RootFileSystem;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage.StorageVariant;
import com.velvatra.superexplorer2.filesystem.storage.StorageDevice.Type;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.plugins.media.MediaFileSystem;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implementation of {@link FileSystem} wrapping up {@link InternalFileSystem}, {@link ExternalFileSystem}
 * and {@link RootFileSystem}.
 */
public class LocalFileSystem extends FileSystem {

	/**
	 * The single root handed out by open and getRoots, set once in the constructor from
	 * RootFile.root().
	 */
	private SEFile mRoot;

	/**
	 * Replaced on each directory change and stopped on close; it stays null until the first
	 * directory change.
	 */
	private LocalFileObserver mFileObserver;

    /**
     * Created eagerly with the instance; getFileSystem picks one of these three by storage type.
     */
    private RootFileSystem mRootFileSystem = new RootFileSystem();
    private InternalFileSystem mInternalFileSystem = new InternalFileSystem();
    private ExternalFileSystem mExternalFileSystem = new ExternalFileSystem();

	/**
	 * Filled lazily by publicInstance.
	 */
	private static LocalFileSystem mStaticInstance;

    /**
     * True only when the names differ but match ignoring case: "Photo.JPG" to "photo.jpg" gives
     * true, while identical names or "a.txt" to "b.txt" give false.
     */
    public static boolean isRenameToDifferentCase(String oldName, String newName) {
        return !oldName.equals(newName) && oldName.toLowerCase().equals(newName.toLowerCase());
    }

    /**
     * The instance is created on the first call, and later calls return that same object.
     */
    public static LocalFileSystem publicInstance() {
        if (mStaticInstance == null) {
            mStaticInstance = new LocalFileSystem();
        }

        return mStaticInstance;
    }

    public LocalFileSystem() {
        this(LocalStorage.LOCAL_DESCRIPTOR);
	}

    protected LocalFileSystem(FileSystemDescriptor descriptor) {
        super(descriptor);
        mRoot = RootFile.root();
    }

	/**
	 * A VirtualFile is unwrapped to its real file and a LocalFile passes through unchanged; any
	 * other kind fails with a not-allowed error.
	 */
	public static LocalFile castFile(SEFile file) throws SEException {
		LocalFile localFile;

		if (file instanceof VirtualFile) {
			localFile = ((VirtualFile) file).getRealFile();
		} else if (file instanceof LocalFile) {
			localFile = (LocalFile) file;
		} else {
			throw SEException.notAllowed();
		}

		return localFile;
	}

	/**
	 * Rejects anything that is not a LocalFile, naming it in the message, and otherwise chooses
	 * the backend by the type of the file's storage.
	 */
	InternalFileSystem getFileSystem(SEFile file) throws SEException {
		if (!(file instanceof LocalFile)) {
			throw new SEException("Invalid parameter: " + file.toString());
		}

		return getFileSystem(((LocalFile) file).getStorage().getType());
	}

	InternalFileSystem getFileSystem(Type type) {
		InternalFileSystem result;

		// USB and EXTERNAL storage use the external backend only when Utils.isKitKat() is true and
		// fall back to the internal one otherwise. ROOT uses the root backend, and every other
		// type uses the internal one.
		switch (type) {
			case USB:
			case EXTERNAL:
				if (Utils.isKitKat()) {
					result = mExternalFileSystem;
				} else {
					result = mInternalFileSystem;
				}
				break;
			case ROOT:
				result = mRootFileSystem;
				break;
			default:
				result = mInternalFileSystem;
		}

		return result;
	}

	@Override
	public SEFile openFileSystemImpl(OpenCallback callback) throws SEException {
		// The three backends are opened in this order with the same callback; an exception from
		// one stops the rest from opening.
		mInternalFileSystem.openFileSystem(callback);
		mExternalFileSystem.openFileSystem(callback);
        mRootFileSystem.openFileSystem(callback);

		return mRoot;
	}

	@Override
	public void closeImpl() {
		mInternalFileSystem.closeImpl();
        mExternalFileSystem.closeImpl();
        mRootFileSystem.closeImpl();

		if (mFileObserver != null) {
			// The observer is stopped but the reference is kept.
			mFileObserver.stopWatching();
		}
	}

	@Override
	public List<SEFile> getRoots() {
		return Arrays.asList(mRoot);
	}

	@Override
	public List<SEFile> listImpl(SEFile remoteFile, FileFilter filter) throws SEException {
		return getFileSystem(remoteFile).listImpl(remoteFile, filter);
	}

	@Override
	public void onCurrentDirectoryChange(SEFile remoteFile) {
		// The previous observer is stopped before being replaced, so it does not keep watching a
		// directory the user has left.
		if (mFileObserver != null) mFileObserver.stopWatching();
		mFileObserver = new LocalFileObserver(this, remoteFile.getPath());
	}

	@Override
	public InputStream readImpl(SEFile file, long skipBytes) throws SEException {
		// Stream and text files supply their own streams and ignore skipBytes, and an IOException
		// while opening a stream is reported as not-found. Everything else goes to the backend
		// together with the skip offset.
		if (file instanceof StreamFile) {
			try {
				return ((StreamFile) file).openStream();
			} catch (IOException e) {
				throw SEException.notFound(file);
			}
		} else if (file instanceof TextFile) {
			return ((TextFile) file).getInputStream();
		}

		return getFileSystem(file).read(file, skipBytes);
	}

	@Override
	public InputStream readThumbnail(SEFile file) throws SEException {
		// A thumbnail here is the file's full content stream, obtained through the regular read
		// path.
		return read(file);
	}

	@Override
	protected boolean writeImpl(SEInputStream sourceStream, SEFile targetFile, boolean overwrite) throws SEException {
		// The backend is chosen by the target file, because the data lands in the target's
		// storage.
		boolean wasOverwritten = getFileSystem(targetFile).writeImpl(sourceStream, targetFile, overwrite);

		return wasOverwritten;
	}

	public OutputStream getOutputStream(SEFile file) throws SEException {
		return getFileSystem(file).getOutputStream(file);
	}

	@Override
	protected boolean mkdirImpl(SEFile file) throws SEException {
		return getFileSystem(file).mkdirImpl(file);
	}

	@Override
	protected boolean mkfileImpl(SEFile file) throws SEException {
		return getFileSystem(file).mkfileImpl(file);
	}

	@Override
	protected boolean moveImpl(SEFile sourceFile, SEFile targetFile, boolean overwrite) throws SEException {
		// Moves are routed by the source file's storage, whereas copies are routed by the
		// target's.
		return getFileSystem(sourceFile).moveImpl(sourceFile, targetFile, overwrite);
	}

	@Override
	protected boolean copyImpl(SEFile sourceFile, SEFile targetFile, boolean overwrite) throws SEException {
		// Reports true whenever the backend copy returns without throwing.
		getFileSystem(targetFile).copy(sourceFile, targetFile, overwrite);
		return true;
	}

    @Override
    public final boolean rename(SEFile file, String newName) throws SEException {
        boolean success = false;

        // The new name is resolved against the same parent folder, so rename never moves a file to
        // another directory.
        SEFile renamed = getFileInstance(Utils.appendPathSegment(file.getParentPath(), newName), file);

        // On case-insensitive storage, a rename that changes only case finds the target already
        // existing. Such a rename goes through a unique temporary name in two steps. If the target
        // exists for any other reason, success stays false and no event is sent.
        if (renamed.exists()) {
            if (isRenameToDifferentCase(file.getName(), newName)) {
                SEFile temp = getFileInstance(Utils.uniqueFile(file.getPath()), file);

                success = renameImpl(file, temp) && renameImpl(temp, renamed);
            }
        } else {
            success = renameImpl(file, renamed);
        }

        // The modified event fires only after a rename succeeded, carrying both the old and the
        // new file.
        if (success) {
            dispatchModifiedEvent(file, renamed);
        }

        return success;
    }

    @Override
    protected boolean renameImpl(SEFile file, SEFile renamed) throws SEException {
        return getFileSystem(file).renameImpl(file, renamed);
    }

    @Override
	protected void deleteImpl(SEFile file) throws SEException {
		getFileSystem(file).deleteImpl(file);
	}

	@Override
	public SEFile getFileInstanceImpl(String path, SEFile referrer) throws SEException {
		// The storage device that owns the path decides the backend, so the path need not belong
		// to an existing file.
		return getFileSystem(StorageManager.getInstance().getStorageDeviceForPath(path).getType()).getFileInstanceImpl(path, referrer);
	}

	@Override
	public boolean canCopy(FileSystem fileSystem, SEFile sourceFile, SEFile copyFrom) {
        // Only LocalFile sources qualify. Both files must sit on the same real storage, and the
        // matched backend must report feature flag 1.
        if (sourceFile instanceof LocalFile) {
            LocalStorage storage = matchStorage(fileSystem, sourceFile, copyFrom);
            if (storage != null) {
                return getFileSystem(storage.getType()).isFeatureSupported(1);
            }
        }
		return false;
	}

	@Override
	public boolean canMove(FileSystem fileSystem, SEFile sourceFile, SEFile moveFrom) {
        LocalStorage storage = matchStorage(fileSystem, sourceFile, moveFrom);

        // A move is allowed on shared storage when the backend reports feature flag 2, or failing
        // that when the storage itself is writable.
        return storage != null && (getFileSystem(storage.getType()).isFeatureSupported(2) || storage.canWrite());
    }

    /**
     * Returns the first file's real storage when both files resolve to storages with equal paths,
     * for example both on "/storage/emulated/0". It returns null for a non-local file system, for
     * different storages, or when unwrapping fails.
     */
    LocalStorage matchStorage(FileSystem fileSystem, SEFile sourceFile, SEFile secondFile) {
        if (fileSystem instanceof LocalFileSystem) {
            // Files from the media file system are unwrapped to their real local files before
            // their storages are compared.
            if (fileSystem instanceof MediaFileSystem) {
                try {
                    sourceFile = castFile(sourceFile);
                    secondFile = castFile(secondFile);
                } catch (Exception e) {
                    return null;
                }
            }

            LocalStorage storage = ((LocalFile) sourceFile).getStorage().getReal();
            LocalStorage storage2 = ((LocalFile) secondFile).getStorage().getReal();

            if (storage.getPath().equals(storage2.getPath())) {
                return storage;
            }
        }

        return null;
    }

	@Override
	public void onIterrupt() {
	}

	@TargetApi(18)
	@Override
	public Quota getQuotaImpl(String path) throws SEException {
        // Any path goes through the static StatFs computation; the instance adds nothing.
        return getQuotaForPath(path);
	}

    @Override
    public Quota getQuota(String path) throws SEException {
        // Goes straight to getQuotaImpl.
        return getQuotaImpl(path);
    }

    public static Quota getQuotaForPath(String path) {
        Quota quota;

        try {
            // The root itself is measured through "/system".
            if ("/".equals(path)) {
                path = "/system";
            }

            StatFs stat = new StatFs(path);

            long blockSize, totalBlocks, availableBlocks;

            // Below API 18 only the int-returning StatFs getters exist, and the long variants are
            // used from API 18 on.
            if (Build.VERSION.SDK_INT < 18) {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
                totalBlocks = stat.getBlockCount();
            } else {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
                totalBlocks = stat.getBlockCountLong();
            }

            // With 4096-byte blocks, 1000 total and 250 available, capacity is 4,096,000 and free
            // is 1,024,000, so the second Quota argument becomes 3,072,000.
            long capacity = blockSize * totalBlocks;
            long free = blockSize * availableBlocks;

            quota = new Quota(capacity, capacity - free);
        } catch (Exception e) {
            SELog.e(e);
            // Any failure, such as a path StatFs cannot read, is logged and yields a zero quota
            // rather than an exception.
            quota = new Quota(0, 0);
        }

        return quota;
    }

    @Override
	public boolean isStreamSkippingSupported() {
		return true;
	}

	@Override
	public ResultsChunk search(Criteria criteria, ResultsChunk resultsChunk) throws SEException {
        // Search always runs on the internal backend, whatever storage the criteria point at.
        return mInternalFileSystem.search(criteria, resultsChunk);
	}

	@Override
	public boolean owns(SEFile file) {
		return (file instanceof LocalFile);
	}

	@Override
	public LocationType getLocationType() {
		return LocationType.LOCAL;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public void unlock(String password) throws SEException {
	}

	@Override
	public boolean isCacheEnabled() {
		return false;
	}

	@Override
	public List<FileMetadata> extractMetadata(SEFile file) {
        List<FileMetadata> metadata = null;

        try {
            // A failure to pick a backend, such as a non-LocalFile, is logged as a warning, and
            // the method returns null.
            metadata = getFileSystem(file).extractMetadata(file);
        } catch (SEException e) {
            SELog.w(e);
        }

        return metadata;
	}

	@Override
	public boolean isFeatureSupported(int featureFlag) {
		boolean result;

		// Flags 2, 4 and 6 are reported as supported, and every other flag as unsupported.
		switch (featureFlag) {
			case 2:
			case 4:
			case 6:
				result = true;
				break;
			default:
				result = false;
		}

		return result;
	}

	@Override
	public Intent getOpenIntent(final SEFile file) {
        // Media that can be streamed is opened through a stream URI, while other files use their
        // own URI. The "streaming" extra tells the receiver which of the two it got.
        boolean streaming = Streamer.isStreamMedia(file, this);
		Uri uri = streaming ? Streamer.buildStreamUri(file) : file.uri();
		final Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(uri, MimeTypes.getInstance().getType(file));
        intent.putExtra("streaming", streaming);

		return intent;
	}

    public static HashMap<String, FolderSize> queryMediaStore(String path) {
        int basePathLength;

        {
            LocalStorage storage = StorageManager.getInstance().getStorageDeviceForPath(path);
            // A storage variant's path prefix is swapped for its parent's path, so the query and
            // the offsets below work on the parent form of the path.
            if (storage instanceof StorageVariant) {
                StorageVariant variant = (StorageVariant) storage;
                path = path.replaceFirst(Pattern.quote(variant.getPath()), variant.getParent().getPath());
            }

            // Index of the slash before the last segment. For "/sdcard/DCIM" this is 7; the root
            // has no segment, so the search below starts at its own slash.
            basePathLength = path.lastIndexOf('/');
            if (path.length() == 1) {
                path = ""; // root "/" becomes empty so the pattern below doesn't start with "//"
                basePathLength = -1;
            }
        }

        Cursor cursor = null;

        try {
            HashMap<String, FolderSize> listing = new HashMap<>();

            ContentResolver cr = SEApp.get().getContentResolver();
            Uri uri = MediaStore.Files.getContentUri("external");
            String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE};
            String where = MediaStore.Files.FileColumns.DATA + " LIKE ? ESCAPE '\\'";
            // "/%/%" matches only rows at least one folder below path, so files directly in path
            // are not counted. Wildcards in path itself are escaped.
            String[] selectionArgs = new String[]{path.replace("\\", "\\\\").replace("%", "\\%")
                    .replace("_", "\\_") + "/%/%"};

            // Only the path and size columns are read, and positions 0 and 1 below depend on this
            // projection order.
            cursor = cr.query(uri, projection, where, selectionArgs, null);
            if (cursor == null) {
                SELog.w("Folder size query failed, uri:", uri, ", path:", path);
                return null;
            }

            // Each file's folder name starts just after the path and its slash. For "/sdcard/DCIM"
            // that is index 13.
            int offset = path.length() + 1;

            while (cursor.moveToNext()) {
                String file = cursor.getString(0);
                // The first indexOf finds the slash that ends the path, and the second finds the
                // end of the next segment. For "/sdcard/DCIM/Camera/a.jpg" these give 12 and then
                // 19, so the folder is "Camera". Deeper files count toward the same top-level
                // subfolder.
                int slash = file.indexOf('/', basePathLength + 1);
                slash = file.indexOf('/', slash + 1);
                if (slash < 0) {
                    slash = file.length();
                }

                String folder = file.substring(offset, slash);
                long size = cursor.getLong(1);

                // Sizes and counts accumulate per subfolder: rows of 100 and 300 bytes under
                // "Camera" give 2 items and 400 bytes.
                if (listing.containsKey(folder)) {
                    listing.put(folder, listing.get(folder).increment(size));
                } else {
                    listing.put(folder, new FolderSize(size));
                }
            }

            return listing;
        } catch (Throwable e) {
            SELog.w(e);
            return null;
        } finally {
            // The cursor is closed on every exit path, including the early null return and
            // exceptions.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Running totals for one subfolder; an entry is created for the first matching row, which is
     * why the count starts at 1.
     */
    public static class FolderSize {
        public int mItemCount = 1;
        public long mSize;

        public FolderSize(long size) {
            mSize = size;
        }

        /**
         * Returns the same object, so the caller's put stores the instance it just changed.
         */
        public FolderSize increment(long size) {
            mSize += size;
            ++mItemCount;
            return this;
        }

        @Override
        public String toString() {
            // Renders as a pluralized item count, then the size formatted by Utils.formatSize.
            return String.format("%s  |  %s",
                    ResUtils.getQuantity(R.plurals.files_count, mItemCount),
                    Utils.formatSize(mSize));
        }
    }
}
