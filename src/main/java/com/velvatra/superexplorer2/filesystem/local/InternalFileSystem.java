/*
 * Provides the local-disk backend of the file system layer. Directories are listed with
 * java.io.File, and files are read, written, copied, moved, renamed and deleted on disk, with each
 * change reported to MediaScanner so the media store stays in step. Disk quotas come from StatFs.
 * Searches run as MediaStore queries whose rows are then filtered by a name regex. Metadata is
 * extracted for images, audio, video and APKs. The only mutable state is mDisplayFolderSize:
 * openFileSystemImpl loads it from preferences and registers a listener, and closeImpl must
 * unregister that listener.
 */
package com.velvatra.superexplorer2.filesystem.local;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.MediaStore;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.Exceptions;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.files.MediaScanner;
import com.velvatra.superexplorer2.files.attributes.ApkInfo;
import com.velvatra.superexplorer2.files.recyclebin.RecycleBin;
import com.velvatra.superexplorer2.filesystem.FileMetadata;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.Criterion;
import com.velvatra.superexplorer2.filesystem.search.CriterionType;
import com.velvatra.superexplorer2.filesystem.search.FileTypeCriterion;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageDevice;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.operations.OperationThread;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.panel.search.RegexQueryCompiler;
import com.velvatra.superexplorer2.panel.search.SQLQueryCompiler;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class InternalFileSystem extends FileSystem {

    /**
     * Decides whether listImpl attaches folder sizes to directory entries. It is loaded when the
     * file system opens, follows the "show_folder_size" preference through mPrefListener, and can
     * be forced by setDisplayFolderSize.
     */
    boolean mDisplayFolderSize;

    /**
     * Kept in a field so the same listener instance can be unregistered in closeImpl. Only the
     * "show_folder_size" key is acted on and all other keys are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if(key.equals("show_folder_size")) {
                mDisplayFolderSize = prefs.getBoolean(key, false);
            }
        }
    };

    public InternalFileSystem() {
        // Every instance is built on the shared local storage descriptor.
        super(LocalStorage.LOCAL_DESCRIPTOR);
    }

    @Override
    public SEFile openFileSystemImpl(OpenCallback callback) throws SEException {
        // The current value is read before registering, because the listener fires only on later
        // changes.
        mDisplayFolderSize = Preferences.get("show_folder_size", false);
        Preferences.register(mPrefListener);

        return null;
    }

    /**
     * The value holds only until the next change to the "show_folder_size" preference, which
     * overwrites it through the listener.
     */
    public void setDisplayFolderSize(boolean value) {
        mDisplayFolderSize = value;
    }

    @Override
    public void closeImpl() {
        Preferences.unregister(mPrefListener);
    }

    @Override
    public List<SEFile> getRoots() {
        return null;
    }

    /**
     * Builds one LocalFile per child that passes the filter, all tied to the storage device that
     * holds the listed path. When folder sizes are enabled, sizes are looked up once for the whole
     * folder rather than once per child.
     */
    @Override
    public List<SEFile> listImpl(SEFile file, FileFilter fileFilter) throws SEException {
        File f = new File(file.getPath());
        List<SEFile> list = new ArrayList<SEFile>();

        // listFiles returns null when the path is not a readable directory. That case is handled
        // at the early return below.
        File[] files = f.listFiles();
        HashMap<String, LocalFileSystem.FolderSize> sizes = null;
        // Sizes are queried only on an Explorer.Browser thread. Listings made from any other
        // thread never carry folder sizes.
        if(mDisplayFolderSize && Thread.currentThread() instanceof Explorer.Browser)
            sizes = LocalFileSystem.queryMediaStore(file.getPath());

        // The storage is set on the listed folder before the null check, so the folder gets it
        // even when its listing fails.
        LocalStorage source = StorageManager.getInstance().getStorageDeviceForPath(file.getPath());
        ((LocalFile)file).setStorage(source);

        if(files == null) return list;

        for(File f2 : files) {
            LocalFile f3 = new LocalFile(f2, source);
            if(fileFilter == null || fileFilter.accept(f3)) {
                // Folder sizes are looked up by the child's bare name, not its full path.
                String path = f3.getName();
                if(sizes != null && f2.isDirectory()) {
                    if(sizes.containsKey(path)) {
                        LocalFileSystem.FolderSize folderSize = sizes.get(path);
                        f3.setSize(folderSize.mSize);
                        f3.putExtra("content_info", folderSize.toString());
                    } else {
                        // A directory missing from the size map gets -1. Regular files keep the
                        // size the LocalFile read from disk.
                        f3.setSize(-1);
                    }
                }

                list.add(f3);
            }
        }

        return list;
    }

    protected StorageDevice.Type getStorageType() {
        return StorageDevice.Type.INTERNAL;
    }

    @Override
    public void onCurrentDirectoryChange(SEFile newDir) {
    }

    /**
     * Opens the file and moves forward by skip bytes when skip is positive. Any IOException, from
     * opening or from skipping, is wrapped in an SEException.
     */
    @Override
    public InputStream readImpl(SEFile file, long skip) throws SEException {
        try {
            LocalFileInputStream lfis = new LocalFileInputStream(file, null);
            if(skip > 0) {
                lfis.skip(skip);
            }

            return lfis;
        } catch(IOException e) {
            throw SEException.wrap(e);
        }
    }

    @Override
    public InputStream readThumbnail(SEFile file) throws SEException {
        // Thumbnails are the full file contents, returned through the base class read path.
        return read(file);
    }

    /**
     * The order matters. The bytes are written first, then the source timestamp is applied, and
     * only then is dest refreshed from disk, so dest reports the new size and date before the
     * media scan. Opening the output file can fail, for example when the parent folder is missing.
     * That FileNotFoundException is wrapped.
     */
    @Override
    public boolean writeImpl(SEInputStream is, SEFile dest, boolean overwrite) throws SEException {
        File f = new File(dest.getPath());
        try {
            copyStreamAndClose(is, new FileOutputStream(f));
            applyModificationDate(is.getFile(), dest);
            dest.copyFrom(new LocalFile(dest.getPath()));
            MediaScanner.getInstance().scan(dest);

            return true;
        } catch (FileNotFoundException e) {
            throw SEException.wrap(e);
        }
    }

    /**
     * The date is copied only when there is a source, its path differs from dest, and its
     * timestamp is positive. A failed setLastModified is logged and not thrown. dest must be a
     * LocalFile.
     */
    protected void applyModificationDate(SEFile source, SEFile dest) {
        if(source != null && !source.getPath().equals(dest.getPath()) && source.getTimestamp() > 0) {
            if(!((LocalFile)dest).getFile().setLastModified(source.getTimestamp())) {
                SELog.e("setLastModified is not supported!");
            }
        }
    }

    /**
     * RandomAccessFile in "rw" mode creates a missing file and does not truncate an existing one.
     */
    public OutputStream getOutputStream(SEFile dest) throws SEException {
        try {
            return new LocalFileOutputStream(dest, new RandomAccessFile(dest.getPath(), "rw"));
        } catch (FileNotFoundException e) {
            throw SEException.wrap(e);
        }
    }

    @Override
    public boolean mkdirImpl(SEFile dir) throws SEException {
        File f = new File(dir.getPath());
        if(f.exists()) return false;
        if(!f.mkdirs()) throw Exceptions.mkdirError(f.getAbsolutePath(), null);

        dir.copyFrom(new LocalFile(dir.getPath()));
        MediaScanner.getInstance().scan(dir);
        return true;
    }

    /**
     * Returns false if the path exists. A false result from createNewFile (someone created the
     * file between the checks) and an IOException both become mkfileError. checkNoMedia then runs,
     * because a new ".nomedia" file changes how the media store treats the folder.
     */
    @Override
    public boolean mkfileImpl(SEFile file) throws SEException {
        File f = new File(file.getPath());
        if(f.exists()) return false;
        try {
            if(!f.createNewFile()) throw Exceptions.mkfileError(f.getAbsolutePath(), null);
        } catch (IOException e) {
            throw Exceptions.mkfileError(f.getAbsolutePath(), e);
        }

        file.copyFrom(new LocalFile(file.getPath()));
        MediaScanner.getInstance().scan(file);

        checkNoMedia(file);

        return true;
    }

    /**
     * Does nothing unless the file is named ".nomedia". If the file exists (it was just created),
     * the parent folder's media store entries are removed. If it does not exist (it was just
     * deleted), the parent is rescanned with the recursive flag, so its media becomes visible
     * again.
     */
    protected void checkNoMedia(SEFile path) throws SEException {
        if(path.getName().equals(".nomedia")) {
            SEFile parent = SEFile.fromPath(path.getParentPath());
            // The parent is marked DIRECTORY first, so getFileInstanceImpl copies that type onto
            // the LocalFile it returns.
            parent.setType(SEFile.Type.DIRECTORY);
            parent = getFileInstance(path.getParentPath(), parent);
            if(path.exists()) {
                // move the folder aside so its media store entries can be dropped, then move it back
                String tmpName = Utils.uniqueFile(parent.getPath());
                SEFile tmpFile = SEFile.fromPath(tmpName);
                tmpFile.setType(SEFile.Type.DIRECTORY);
                tmpFile = getFileInstance(tmpName, tmpFile);
                // Both renames pass scan=false, so the temporary rename never adds entries to the
                // media store or removes them from it.
                renameFile(parent, tmpFile, false);
                MediaScanner.getInstance().hideFromMediaStore(parent);
                renameFile(tmpFile, parent, false);
            } else {
                MediaScanner.getInstance().scan(parent, true);
            }
        }
    }

    /**
     * A plain renameTo is tried first. It works only inside one file system. On success, dest
     * takes over the attributes of src, and its id becomes its new path.
     */
    @Override
    public boolean moveImpl(SEFile src, SEFile dest, boolean override) throws SEException {
        LocalFile f1 = LocalFileSystem.castFile(src);
        LocalFile f2 = LocalFileSystem.castFile(dest);
        boolean ok = f1.getFile().renameTo(f2.getFile());

        // retry with the target path moved onto the source storage's mount point
        if(!ok) {
            LocalStorage source = f1.getStorage();
            LocalStorage target = f2.getStorage();
            if(!source.getPath().equals(target.getPath())) {
                // The target storage prefix is swapped for the source one. For example, with the
                // source mounted at "/a" and the target at "/b", the dest "/b/x/y" becomes
                // "/a/x/y". Pattern.quote makes characters such as '.' in the mount path match
                // literally.
                File f3 = new File(f2.getPath().replaceFirst(Pattern.quote(target.getPath()), source.getPath()));
                ok = f1.getFile().renameTo(f3);
            }
        }

        // Both attempts have failed at this point, so the move is reported as an error rather than
        // falling back to a copy.
        if(!ok) throw Exceptions.moveError(src.getPath(), dest.getPath(), null);

        dest.copyAttributesFrom(src);
        dest.setId(dest.getPath());

        // The new location is scanned first, recursively for a directory, and then the old entry
        // is removed from the media store.
        MediaScanner.getInstance().scan(f2, f2.isDirectory());
        MediaScanner.getInstance().remove(f1);

        return true;
    }

    /**
     * If the output cannot be opened, the input stream that is already open is closed before
     * rethrowing. A FileNotFoundException from opening either side becomes copyError.
     */
    @Override
    public boolean copyImpl(SEFile src, SEFile dest, boolean override) throws SEException {
        File f = new File(dest.getPath());
        try {
            FileInputStream in = new FileInputStream(src.getPath());
            FileOutputStream out;
            try {
                out = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                try { in.close(); } catch (IOException ignored) { }
                throw e;
            }
            copyStreamAndClose(in, out);
            // dest is refreshed from the new file on disk, so its size and date reflect the copy.
            dest.copyFrom(new LocalFile(dest.getPath()));
            MediaScanner.getInstance().scan(dest);

            return true;
        } catch (FileNotFoundException e) {
            throw Exceptions.copyError(src.getPath(), dest.getPath(), e);
        }
    }

    @Override
    public boolean renameImpl(SEFile file, SEFile newFile) throws SEException {
        renameFile(file, newFile, true);

        return true;
    }

    /**
     * Throws moveError when renameTo fails. The scan flag is true for user renames. checkNoMedia
     * passes false so its temporary renames leave the media store alone.
     */
    protected void renameFile(SEFile from, SEFile to, boolean scan) throws SEException {
        File f1 = new File(from.getPath());
        if(!f1.renameTo(new File(to.getPath())))
            throw Exceptions.moveError(f1.getPath(), to.getPath(), null);

        to.copyAttributesFrom(from);
        to.setId(to.getPath());
        if(scan) {
            MediaScanner.getInstance().scan(to, to.isDirectory());
            MediaScanner.getInstance().remove(from);
        }
    }

    /**
     * With the recycle bin enabled, the file is moved there instead of being removed. Otherwise
     * File.delete is used, and it fails on a non-empty directory. In both cases the media store
     * entry is dropped, and checkNoMedia runs because deleting ".nomedia" makes the parent folder
     * visible again.
     */
    @Override
    public void deleteImpl(SEFile file) throws SEException {
        if(Preferences.isRecycleBinEnabled()) {
            moveToRecycleBin(file);
        } else {
            File f = new File(file.getPath());
            if(!f.delete()) throw Exceptions.deleteError(file.getPath(), null);
        }

        MediaScanner.getInstance().remove(file);
        checkNoMedia(file);
    }

    /**
     * Outside an OperationThread the current clock time is used. Inside one, the time comes from
     * the summary's p field.
     */
    private void moveToRecycleBin(SEFile file) throws SEException {
        long time = System.currentTimeMillis();
        if(Thread.currentThread() instanceof OperationThread) {
            time = ((OperationThread)Thread.currentThread()).getSummary().p;
        }
        RecycleBin.getInstance().put(time, file);
    }

    /**
     * The storage device is resolved from the path. The type of oldFile is carried over only when
     * it is set, so callers can mark a path as a directory before it exists on disk.
     */
    @Override
    public SEFile getFileInstanceImpl(String path, SEFile oldFile) throws SEException {
        LocalStorage storage = StorageManager.getInstance().getStorageDeviceForPath(path);
        SELog.d("Path: ", path, "Device: ", storage);
        SEFile file = new LocalFile(path, storage);
        if(oldFile.getType() != null) file.setType(oldFile.getType());

        return file;
    }

    @Override
    public void onIterrupt() {
    }

    /**
     * TargetApi(18) is here because the long-returning StatFs getters are used. getQuotaForPath
     * guards them with an SDK check.
     */
    @Override
    @TargetApi(18)
    public Quota getQuotaImpl(String path) throws SEException {
        return getQuotaForPath(path);
    }

    @Override
    public Quota getQuota(String path) throws SEException {
        // Calls getQuotaImpl directly, without going through the base class implementation.
        return getQuotaImpl(path);
    }

    /**
     * The total is the block count times the block size, and the used amount is the total minus
     * the available blocks times the block size. For example, 4096-byte blocks with 2000 total and
     * 1000 available give a total of 8,192,000 and a used amount of 4,096,000. Any exception is
     * logged and gives Quota(0, 0).
     */
    public static Quota getQuotaForPath(String fpath) {
        try {
            // StatFs is given "/system" in place of "/".
            if("/".equals(fpath)) fpath = "/system";
            StatFs stat = new StatFs(fpath);
            long tot = 0;
            long blocks = 0;
            long block = 0;
            if(Build.VERSION.SDK_INT < 18) {
                block = stat.getBlockSize();
                blocks = stat.getAvailableBlocks();
                tot = stat.getBlockCount() * block;
            } else {
                block = stat.getBlockSizeLong();
                blocks = stat.getAvailableBlocksLong();
                tot = stat.getBlockCountLong() * block;
            }
            long free = blocks * block;

            return new Quota(tot, tot - free);
        } catch(Exception e) {
            SELog.e(e);
            return new Quota(0, 0);
        }
    }

    @Override
    public boolean isStreamSkippingSupported() {
        return true;
    }

    /**
     * Returns results in pages. The first call runs the MediaStore query, and later calls resume
     * the cursor kept in chunk.savedState. Each row's file name must also match the regex compiled
     * from the query, and rows that fail are skipped.
     */
    @Override
    public ResultsChunk search(Criteria criteria, ResultsChunk chunk) throws SEException {
        SELog.d("Search: ", criteria.getQuery());
        Cursor cursor;
        if(chunk.savedState == null) {
            cursor = query(criteria);
        } else {
            cursor = (Cursor) chunk.savedState;
        }

        if(cursor != null) {
            SELog.d(cursor.getCount(), " results found, filtering...");

            Pattern p = new RegexQueryCompiler().compilePattern(criteria.getQuery());
            // Stops once chunk.count() reaches 100 or the cursor runs out, so one call may read
            // many rows that do not match.
            while(chunk.count() < 100 && cursor.moveToNext()) {
                LocalFile file = new LocalFile(cursor.getString(0));
                if(p.matcher(file.getName()).matches()) {
                    chunk.results.add(file);
                }
            }

            SELog.d("Results filtered");
            // When moveToNext has returned false, the position sits one past the last row and
            // equals getCount. The cursor is then closed. Otherwise it stays open in savedState
            // for the next call.
            if(cursor.getPosition() == cursor.getCount()) {
                cursor.close();
                chunk.hasMore = false;
            } else {
                chunk.hasMore = true;
                chunk.savedState = cursor;
            }
        } else {
            // A null cursor from the resolver ends the search with no results.
            chunk.hasMore = false;
        }

        return chunk;
    }

    /**
     * Builds a WHERE clause from the compiled name pattern, then appends one AND clause per
     * criterion. Projection column 0 is DATA, which search reads as the file path.
     */
    private Cursor query(Criteria criteria) {
        SQLQueryCompiler compiler = new SQLQueryCompiler(MediaStore.Files.FileColumns.DATA);
        // The name alternatives are joined with OR, so they are bracketed before the ANDs below.
        String names = compiler.compile(criteria.getQuery());
        StringBuilder where = new StringBuilder(names.length() == 0 ? "" : "(" + names + ")");

        List<Criterion> allCriteria = criteria.getAllCriteria();
        for(Criterion c : allCriteria) {
            switch(c.getType()) {
            case DATE:
                // MediaStore keeps DATE_MODIFIED in seconds, the criterion in milliseconds
                writeBetweenClause(where, MediaStore.Files.FileColumns.DATE_MODIFIED, c, 1000);
                break;
            case SIZE:
                writeBetweenClause(where, MediaStore.Files.FileColumns.SIZE, c, 1);
                break;
            case FILE_TYPE:
                writeFileTypeClause(where, c);
                break;
            case DIRECTORY:
                writeParentClause(where, c);
                break;
            }
        }

        SELog.d("Final where: ", where);
        ContentResolver resolver = SEApp.get().getContentResolver();

        // For IMAGE, VIDEO and MUSIC, a type-specific table is queried and writeFileTypeClause
        // adds nothing. Every other case queries the generic "external" files table.
        Uri uri = null;
        if(criteria.containsCriteria(CriterionType.FILE_TYPE)) {
            FileTypeCriterion ftc = (FileTypeCriterion) criteria.getForType(CriterionType.FILE_TYPE);
            switch(ftc) {
            case IMAGE:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case VIDEO:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case MUSIC:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            }
        }

        return resolver.query(
                uri == null ? MediaStore.Files.getContentUri("external") : uri,
                        new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.MIME_TYPE},
                        where.toString(), null, null);
    }

    private void writeFileTypeClause(StringBuilder where, Criterion c) {
        FileTypeCriterion ft = (FileTypeCriterion) c;
        if(ft == FileTypeCriterion.IMAGE ||
                ft == FileTypeCriterion.MUSIC ||
                ft == FileTypeCriterion.VIDEO) return;

        // Adds one GLOB test per MIME pattern, joined with OR in brackets and appended after an AND.
        if(where.length() != 0) where.append(" AND ");
        where.append("(");
        String[] mimes = (String[]) ft.getCriterion();

        int len = mimes.length, k = 0;
        for(String mime : mimes) {
            where.append(MediaStore.Files.FileColumns.MIME_TYPE)
            .append(" GLOB ").append("'").append(mime).append("'");
            if(k + 1 < len) where.append(" OR ");
            k++;
        }
        where.append(")");
    }

    /**
     * BETWEEN includes both ends. Both bounds are divided by unit, so with unit 1000 the bounds
     * 3000 and 7999 produce "date_modified BETWEEN 3 AND 7".
     */
    private void writeBetweenClause(StringBuilder where, String column, Criterion c, long unit) {
        if(where.length() != 0)
            where.append(" AND ");

        where.append(column)
        .append(" BETWEEN ")
        .append(c.getLowerBound() / unit)
        .append(" AND ")
        .append(c.getUpperBound() / unit);
    }

    private void writeParentClause(StringBuilder builder, Criterion c) {
        if(builder.length() != 0)
            builder.append(" AND ");

        builder.append(MediaStore.Files.FileColumns.DATA).append(" GLOB ")
        .append('\'')
        .append(((SEFile) c.getCriterion()).getPath().replace("'", "''"))
        .append("/*")
        .append('\'');
    }

    @Override
    public boolean owns(SEFile file) {
        // Any LocalFile counts as owned, whichever storage device it lives on.
        return file instanceof LocalFile;
    }

    @Override
    public SEFile.LocationType getLocationType() {
        return SEFile.LocationType.LOCAL;
    }

    @Override
    public boolean isLocked() {
        // Local storage never needs a password, so unlock has nothing to do.
        return false;
    }

    @Override
    public void unlock(String password) throws SEException {
    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }

    /**
     * The metadata branch is chosen from the file name through FileTypeHelper. Files of other
     * types get an empty list. An exception in any branch is logged, and the entries gathered so
     * far are returned.
     */
    @Override
    public List<FileMetadata> extractMetadata(SEFile file) {
        List<FileMetadata> metadatas = new ArrayList<FileMetadata>();
        String path = file.getName();
        try {
            if(FileTypeHelper.isImage(path)) {
                ExifInterface exif = new ExifInterface(file.getPath());
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.width), exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.height), exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.date), exif.getAttribute(ExifInterface.TAG_DATETIME)));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.exposure_time), exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)));
                // The aperture is read through the literal tag name "FNumber", not an
                // ExifInterface constant.
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.aperture_size), exif.getAttribute("FNumber")));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.focal_length), exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)));
                metadatas.add(new FileMetadata("ISO", exif.getAttribute(ExifInterface.TAG_ISO)));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.manufacturer), exif.getAttribute(ExifInterface.TAG_MAKE)));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.camera_model), exif.getAttribute(ExifInterface.TAG_MODEL)));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.orientation), exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.white_balance), exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE)));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.flash), exif.getAttribute(ExifInterface.TAG_FLASH)));
                float[] latLong = new float[2];
                // getLatLong returns false when the image has no GPS data, and the entry is then
                // left out. Locale.ENGLISH keeps '.' as the decimal separator.
                if(exif.getLatLong(latLong)) {
                    metadatas.add(new FileMetadata(ResUtils.getString(R.string.gps_data),
                            String.format(Locale.ENGLISH, "%f:%f", latLong[0], latLong[1]),
                            1));
                }
            } else if(FileTypeHelper.isMusic(path)) {
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                try {
                retr.setDataSource(file.getPath());
                extractBitrateAndDuration(metadatas, retr);

                metadatas.add(new FileMetadata(ResUtils.getString(R.string.artist),
                        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)));

                metadatas.add(new FileMetadata(ResUtils.getString(R.string.genre),
                        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)));

                metadatas.add(new FileMetadata(ResUtils.getString(R.string.year),
                        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));

                metadatas.add(new FileMetadata(ResUtils.getString(R.string.title),
                        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)));

                metadatas.add(new FileMetadata(ResUtils.getString(R.string.album),
                        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)));
                } finally {
                    // The retriever is released in finally, so it is freed even when setDataSource
                    // or a read throws.
                    retr.release();
                }
            } else if(FileTypeHelper.isVideo(path)) {
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                try {
                retr.setDataSource(file.getPath());
                extractBitrateAndDuration(metadatas, retr);

                metadatas.add(new FileMetadata(ResUtils.getString(R.string.width),
                        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));

                metadatas.add(new FileMetadata(ResUtils.getString(R.string.height),
                        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                } finally {
                    retr.release();
                }
            } else if(FileTypeHelper.isAPK(path)) {
                ApkInfo info = new ApkInfo();
                info.setDataSource(file.getPath());

                metadatas.add(new FileMetadata(ResUtils.getString(R.string.name), info.getAppName()));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.package_name), info.getPackageName()));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.target_sdk), info.getSDK()));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.version), info.getVersionName()));
                metadatas.add(new FileMetadata(ResUtils.getString(R.string.signature), info.getSignature()));

                // The data directory, UID and install and update dates are added only when the
                // package is installed.
                if(info.isInstalled()) {
                    metadatas.add(new FileMetadata(ResUtils.getString(R.string.data_dir), info.getDataDirectory()));
                    metadatas.add(new FileMetadata("UID", String.valueOf(info.getUID())));
                    metadatas.add(new FileMetadata(ResUtils.getString(R.string.installed_date), info.getInstallTime()));
                    metadatas.add(new FileMetadata(ResUtils.getString(R.string.updated_date), info.getUpdateTime()));
                }
            }
        } catch(Exception e) {
            SELog.w(e);
        }

        return metadatas;
    }

    /**
     * Each value has its own try, so a missing bitrate does not stop the duration. A missing key
     * makes Long.parseLong throw, and that is logged. The duration comes in milliseconds and is
     * cut to whole seconds, so 185,400 becomes 185.
     */
    private static void extractBitrateAndDuration(List<FileMetadata> metadatas, MediaMetadataRetriever retr) {
        try {
            String s = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            long bitrate = Long.parseLong(s);
            metadatas.add(new FileMetadata(ResUtils.getString(R.string.bitrate), Utils.formatBitrate(bitrate)));
        } catch (Exception e) {
            SELog.w(e);
        }

        try {
            String s = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int duration = (int)(Long.parseLong(s) / 1000);
            metadatas.add(new FileMetadata(ResUtils.getString(R.string.duration), Utils.formatTime(duration)));
        } catch (Exception e) {
            SELog.w(e);
        }
    }

    @Override
    public boolean isFeatureSupported(int feature) {
        // Returns true for feature ids 2, 4 and 6 and false for all others.
        switch(feature) {
        case 2:
        case 4:
        case 6:
            return true;
        }

        return false;
    }
}
