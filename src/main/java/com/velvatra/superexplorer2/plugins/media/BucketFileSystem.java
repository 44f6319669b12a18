/*
 * Groups the rows of a media content provider into a two-level virtual tree. The root "/" holds
 * one directory per bucket, and each bucket holds the existing media files whose rows carry its
 * bucket id. buildMap queries the content URI, creates a Bucket for each new bucket_id from the
 * parent directory of the first file seen, and indexes bucket paths to ids so that files carrying
 * no id can still be resolved by path. Opening and reload rebuild both maps. Listing, instance
 * lookup and the add and delete hooks called by the base class then read and update the same maps,
 * and subclasses supply extra columns and decorate each file from its cursor row.
 */
package com.velvatra.superexplorer2.plugins.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageDevice;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Common <i>virtual</i> file system for media bucket aggregation.
 *
 */
public abstract class BucketFileSystem extends MediaFileSystem {

    // bucket_id => Bucket
    private HashMap<String, Bucket> mBuckets = new HashMap<String, Bucket>();

    // path => string id Bucket identifier
    private HashMap<String, List<String>> mBucketPathToId = new HashMap<String,
            List<String>>();

    /**
     * Content URI queried by buildMap and also returned as the base URI.
     */
    private Uri mMediaUri;

    public BucketFileSystem(FileSystemDescriptor descriptor, String name,
                            Uri contentUri) {
        super(descriptor, name);

        mMediaUri = contentUri;
    }

    @Override
    public Uri getBaseUri() {
        return mMediaUri;
    }

    @Override
    public SEFile openFileSystemImpl(OpenCallback callback) throws SEException {
        // The root comes from the superclass before the maps are built, so open still returns it
        // when the query fails and leaves the tree empty.
        SEFile root = super.openFileSystemImpl(callback);

        // Build bucket path hash map
        buildMap();

        return root;
    }

    @Override
    public void reload() {
        buildMap();
    }

    private void buildMap() {
        // Clearing both maps first means a null or failing query leaves an empty tree rather than
        // stale buckets.
        mBuckets.clear();
        mBucketPathToId.clear();

        // Build bucket => list of files map
        Cursor cursor = null;
        ContentResolver cr = SEApp.get().getContentResolver();

        Uri uri = mMediaUri;
        // The loop reads columns by position (index 1 is the file path, 3 the bucket id), so extra
        // columns must come after these four, as the concat below keeps them.
        String[] projection = new String[] { "_id",
                "_data",
                "bucket_display_name",
                "bucket_id" };
        projection = Utils.concat(projection, getExtraColumns());

        try {
            cursor = cr.query(uri, projection, null, null, null);
            if (cursor == null) {
                return;
            }

        } catch (Throwable t) {
            SELog.e(t);
            return;
        }

        while (cursor.moveToNext()) {
            String mediaPath = cursor.getString(1);
            // Skips empty, one-character or relative paths, which would give no usable parent
            // directory.
            if (!isValidPath(mediaPath)) {
                SELog.e("Invalid media path: ", mediaPath);
                continue;
            }

            String id = cursor.getString(3);
            Bucket bucket = mBuckets.get(id);
            VirtualFile bucketFile;

            if (bucket == null) {
                // The bucket directory is built under the virtual root from the parent of the
                // first file seen for this id, e.g. "/sdcard/DCIM/Camera" for
                // "/sdcard/DCIM/Camera/a.jpg".
                String path = Utils.getParentPath(mediaPath);
                // Build bucket file
                bucketFile = new VirtualFile("/", path);
                bucket = new Bucket(bucketFile);
                bucketFile.setId(id).setParentId("/");
                mBuckets.put(id, bucket);
                // Several bucket ids can share one path, which is why each path maps to a list of
                // ids.
                mapPathToId(bucketFile.getPath(), id);

            } else {
                bucketFile = bucket.getBucket();
            }

            // Fill file information
            VirtualFile child = new VirtualFile(bucketFile.getPath(),
                    mediaPath);
            // The parent id ties the child to its bucket; getFileInstanceImpl, onFileAdded and
            // onFileDeleted look the bucket up by it.
            child.setParentId(id);

            // Check file's existence
            if (child.exists()) {
                // Allow subclass to add custom attributes
                onFileCreated(child, cursor);

                // Rows whose file is missing on disk are dropped after the bucket has been
                // created, so a bucket can end up with no children.
                bucket.addChild(child);
            }
        }
        cursor.close();

        // Update size information of all buckets
        for (Bucket bucket : mBuckets.values()) {
            // Sizes are computed once, after every row has been added.
            bucket.updateSizeInformation();
        }
    }

    /**
     * Within one rebuild each id is added once, since buildMap calls this only when it first meets
     * an id.
     */
    void mapPathToId(String path, String id) {
        List<String> list = mBucketPathToId.get(path);
        if (list == null) {
            list = new ArrayList<String>();
            mBucketPathToId.put(path, list);
        }
        list.add(id);
    }

    /**
     * Removes the key once its list is empty, so getIdFromPath then returns null for that path.
     */
    void unmap(String path, String id) {
        List<String> list = mBucketPathToId.get(path);
        if (list != null) {
            list.remove(id);
            if (list.isEmpty()) {
                mBucketPathToId.remove(path);
            }
        }
    }

    /**
     * When buckets share a path, only the first id registered is reachable by path alone.
     */
    String getIdFromPath(String path) {
        List<String> list = mBucketPathToId.get(path);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }


    @Override
    public List<SEFile> listImpl(SEFile dir, FileFilter filter)
            throws SEException {

        List<SEFile> children = new ArrayList<SEFile>();

        // The tree has two levels: the root lists buckets, and any other directory is looked up by
        // its identity as a bucket id, with an unknown id giving an empty list rather than an
        // error.
        if (dir.getPath().equals("/")) {
            // Populate file list with the root bucket(s)
            for (Bucket bucket : mBuckets.values()) {

                // Apply filter
                if (filter != null && !filter.accept(bucket.getBucket())) {
                    continue;
                }

                children.add(bucket.getBucket());
            }
        } else {
            // Populate file list with children files of the bucket(s)
            String id = dir.getIdentity();

            Bucket bucket = mBuckets.get(id);

            if (bucket != null) {
                for (SEFile child : bucket.getChildren()) {

                    // Apply filter
                    if (filter != null && !filter.accept(child)) {
                        continue;
                    }
                    children.add(child);
                }
            }
        }

        return children;
    }

    @Override
    public SEFile getFileInstanceImpl(String path,  SEFile file)
            throws SEException {
        SEFile instance;
        // A path with no slash after the leading one is a bucket: for "/Camera" indexOf returns
        // -1, while "/Camera/a.jpg" is a child.
        boolean isBucket = path.indexOf('/', 1) == -1;

        if (isBucket) {
            // Path corresponds to a bucket
            String id = Utils.isStringEmpty(file.getIdentity()) ?
                    getIdFromPath(path) : file.getIdentity();

            // The id came from the file's own identity when set, otherwise from the path index;
            // when neither gives a known bucket the lookup is refused.
            if (id == null) {
                throw SEException.notAllowed();
            }

            Bucket bucket = mBuckets.get(id);
            if (bucket == null) {
                throw SEException.notAllowed();
            }

            instance = bucket.getBucket();

        } else {
            // Path corresponds to a child of the bucket
            String bucketPath = Utils.getParentPath(path);

            // Children prefer the parent id they carry and fall back to resolving the parent path
            // through the index.
            String id = Utils.isStringEmpty(file.getParentId()) ?
                    getIdFromPath(bucketPath) : file.getParentId();

            if (id == null) {
                throw SEException.notAllowed();
            }

            Bucket bucket = mBuckets.get(id);
            if (bucket == null) {
                throw SEException.notAllowed();
            }

            instance = bucket.getChild(path);

            if (instance == null) {
                // Path doesn't match any known child, create new instance
                // for this path
                String realBucketPath = bucket.getBucket().getRealFile().getPath();

                // Build bucket children file instance
                String realPath = Utils.appendPathSegment(realBucketPath,
                        Utils.getNameFromPath(path));

                // The new file lies in the bucket's real directory but is not added to the bucket
                // here; onFileAdded does that after a successful write, move or rename.
                VirtualFile file2 = new VirtualFile(bucketPath, realPath);
                file2.setParentId(id);
                instance = file2;
            }
        }

        return instance;
    }

    /**
     * Called only for rows whose file exists, before the file joins its bucket, with the cursor on
     * that row and any extra columns after the four base ones.
     */
    protected abstract void onFileCreated(VirtualFile file, Cursor cursor);

    @Override
    protected void onFileAdded(SEFile file) {
        // The file's parent id selects its bucket, whose sizes are recomputed after each addition.
        String bucketId = file.getParentId();

        Bucket bucket = mBuckets.get(bucketId);
        bucket.addChild((VirtualFile) file);
        bucket.updateSizeInformation();
    }

    @Override
    protected void onFileDeleted(SEFile file) {
        // Directories here are buckets, so removing one drops its path mapping and the bucket
        // together with all its children.
        if (file.isDirectory()) {
            // Delete bucket
            String id = file.getIdentity();
            unmap(file.getPath(), id);
            mBuckets.remove(id);

        } else {
            String bucketId = file.getParentId();
            Bucket bucket = mBuckets.get(bucketId);
            bucket.removeChild(file);
        }

    }

    @Override
    protected boolean canDelete(SEFile file) {
        // Every file is deletable; MediaFileSystem.deleteImpl still skips directories.
        return true;
    }

    @Override
    public Quota getQuotaImpl(String path) throws SEException {
        // Sums the quotas of every available storage except root-type ones; the path argument is
        // not used.
        List<LocalStorage> storages = StorageManager.getInstance()
                .getAvailableStorages();
        Quota quota = new Quota(0, 0);
        for (LocalStorage storage : storages) {
            if (storage.getType() == StorageDevice.Type.ROOT) {
                continue;
            }
            quota.merge(getQuotaForPath(storage.getPath()));
        }

        return quota;
    }

    /**
     * Return list of extra media colums that will be injected into the
     * bucket management process
     * @return list of colums enumerated from the {@link MediaStore}
     */
    protected abstract String[] getExtraColumns();
}
