/*
 * Builds a browsable tree of audio files from the Android MediaStore, with six base folders under
 * the root: albums, artists, alarms, ringtones, notifications and all tracks. Opening or reloading
 * runs buildTree, which queries the external and internal audio tables and files each row into
 * folder lists held in four maps. Album and artist subfolders are created the first time their id
 * is seen in a scan. listImpl and getFileInstanceImpl only read those maps, so they return current
 * data only after a scan. Deletion is refused and the add/delete hooks do nothing.
 */
package com.velvatra.superexplorer2.plugins.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicFileSystem extends MediaFileSystem {

    /**
     * Base folders keyed by their pseudo path such as "/Albums"; filled once in the constructor
     * and never cleared.
     */
    private HashMap<String, SEFile> mRootContent = new HashMap<>();
    /**
     * Children of each base folder keyed by the folder's path: tracks for alarms, ringtones,
     * notifications and all tracks, and album or artist folders for the other two.
     */
    private HashMap<String, List<SEFile>> mBuckets = new HashMap<>();
    /**
     * Tracks of each album keyed by the ALBUM_ID string, which is also the album folder's id.
     */
    private HashMap<String, List<SEFile>> mAlbumsContents = new HashMap<>();
    /**
     * Tracks of each artist keyed by the ARTIST_ID string; kept apart from albums so equal numeric
     * ids cannot collide.
     */
    private HashMap<String, List<SEFile>> mArtistsContents = new HashMap<>();

    private SEFile mAlbums;
    private SEFile mArtists;
    private SEFile mAlarms;
    private SEFile mRingtones;
    private SEFile mNotifications;
    private SEFile mAllTracks;



    public MusicFileSystem(FileSystemDescriptor descriptor) {
        // putRootDirectory reads mRoot's identity as each base folder's parent id, so the folders
        // are created only after the super constructor has run.
        super(descriptor, ResUtils.getString(R.string.music));
        // Base folders
        mAlbums = putRootDirectory(ResUtils.getString(R.string.albums));
        mArtists = putRootDirectory(ResUtils.getString(R.string.artists));
        mAlarms = putRootDirectory(ResUtils.getString(R.string.alarms));
        mRingtones = putRootDirectory(ResUtils.getString(R.string.ringtones));
        mNotifications = putRootDirectory(ResUtils.getString(R.string.notifications));
        mAllTracks = putRootDirectory(ResUtils.getString(R.string.all_audio_tracks));
    }

    @Override
    public SEFile openFileSystemImpl(OpenCallback callback) throws SEException {
        SEFile root = super.openFileSystemImpl(callback);
        // The tree is rebuilt on every open, after the superclass has produced the root.
        buildTree();

        return root;
    }


    /**
     * The folder's id is set to its path, so the same "/Name" string keys mRootContent, mBuckets
     * and the id lookups in listImpl.
     */
    SEFile putRootDirectory(String name) {
        String pseudoPath = "/" + name; // for directory lookup
        SEFile dir = SEFile.fromPath(pseudoPath)
                .setType(SEFile.Type.DIRECTORY)
                .setLocationType(SEFile.LocationType.VIRTUAL);
        mRootContent.put(pseudoPath,
                dir.setId(dir.getPath())
                    .setParentId(mRoot.getIdentity())
                );
        return dir;
    }


    @Override
    public boolean isFeatureSupported(int feature) {
        return false;
    }

    @Override
    public Uri getBaseUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public void reload() {
        buildTree();
    }

    @Override
    protected void onFileDeleted(SEFile file) {}

    @Override
    protected void onFileAdded(SEFile file) {}

    @Override
    protected boolean canDelete(SEFile file) {
        return false;
    }


    private void buildTree(){
        // Only the track maps are cleared. The base folder objects in mRootContent survive, their
        // sizes are reset here, and their counts are recomputed below.
        mBuckets.clear();
        mAlbumsContents.clear();
        mArtistsContents.clear();
        for (SEFile base : mRootContent.values()) {
            base.setSize(0);
        }
        ContentResolver resolver = SEApp.get().getContentResolver();

        String[] audioCursorColumns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_MUSIC
        };

        // These maps are fresh for each scan, so album and artist folder objects are rebuilt every
        // time, while base folders are reused.
        HashMap<String, SEFile> albumsDirs = new HashMap<>();
        HashMap<String, SEFile> artistsDirs = new HashMap<>();
        // Both tables share the same album and artist maps, though only external rows can reach
        // them.
        traverse(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioCursorColumns, albumsDirs, artistsDirs);
        traverse(resolver, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, audioCursorColumns, albumsDirs, artistsDirs);

        // Put item count
        for (SEFile bucket : mRootContent.values()) {
            // getBucket creates an empty list for a base folder with no tracks, so after this loop
            // every base folder has an mBuckets entry; a folder holding three tracks gets the
            // count formatted from 3.
            bucket.putExtra("count", Utils.formatItemCount(getBucket(bucket.getPath(), mBuckets).size()));
        }
        for (SEFile album : albumsDirs.values()) {
            // Album folders' identities are their ALBUM_ID keys, so this reads the track list
            // filled by addToSubbucket.
            album.putExtra("count", Utils.formatItemCount(getBucket(album.getIdentity(), mAlbumsContents).size()));
        }

        for (SEFile artist : artistsDirs.values()) {
            artist.putExtra("count", Utils.formatItemCount(getBucket(artist.getIdentity(), mArtistsContents).size()));
        }
    }



    private void traverse(ContentResolver resolver, Uri uri, String[] audioCursorColumns, HashMap<String, SEFile> albumsDirs, HashMap<String, SEFile> artistsDirs) {
        // Internal = ringtones, external storage = music
        boolean isExternal = uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = null;
        try{
            // A failing query is logged and only this table is skipped; the other table is still
            // scanned.
            cursor = resolver.query(uri, audioCursorColumns, null, null, null);
        }catch (Throwable e){
            SELog.e(e);
            return;
        }

        if (cursor != null){
            while (cursor.moveToNext()){
                // Each row lands in one category, checked in order: external music first, then
                // ringtone, notification, alarm. An external row with IS_MUSIC 0 and IS_RINGTONE 1
                // goes to ringtones; an internal row flagged only as music is logged as unknown.
                if (isExternal && isMusic(cursor)){
                    createAndAddToBucket(mAllTracks, cursor);
                    // Indices follow the projection: 6 is ALBUM_ID, 5 ALBUM, 4 ARTIST_ID, 3
                    // ARTIST. A music row yields three separate file objects, one each in all
                    // tracks, its album and its artist.
                    addToSubbucket(cursor, mAlbums, cursor.getString(6), cursor.getString(5), albumsDirs, mAlbumsContents);
                    addToSubbucket(cursor, mArtists, cursor.getString(4), cursor.getString(3), artistsDirs, mArtistsContents);

                }else if (isRingtone(cursor)){
                    createAndAddToBucket(mRingtones, cursor);

                }else if (isNotification(cursor)){
                    createAndAddToBucket(mNotifications, cursor);

                }else if (isAlarm(cursor)) {
                    createAndAddToBucket(mAlarms, cursor);

                }else{
                    SELog.w("unknown music item: ", cursor.getString(1));
                }
            }

            cursor.close();
        }else {
            SELog.e("Cursor was null! Uri: ", uri);
        }
    }



    /**
     * Column 1 is DATA, the file path. Column 7 is the duration in milliseconds, so 185000 is
     * formatted from 185 seconds. The "artist" extra reads "Artist / Album". Each file's size is
     * added to its folder's size.
     */
    private void createAndAddToBucket(SEFile dir, Cursor artistCursor){
        String path = artistCursor.getString(1);

        if (isValidPath(path)){
            List<SEFile> bucket = getBucket(dir.getPath(), mBuckets);
            SEFile virtualFile = createFile(dir, path);
            virtualFile.putExtra("duration", Utils.formatTime(artistCursor.getInt(7)/ 1000))
                    .putExtra("artist", String.format("%s / %s", artistCursor.getString(3), artistCursor.getString(5)));
            dir.setSize(dir.getSize() + virtualFile.getSize());
            bucket.add(virtualFile);
        }else {
            SELog.e("Invalid media path: ", path);
        }
    }



    /**
     * Two tracks sharing album id 42 give one folder with id "42", added once to the base folder's
     * list, and a two-track list under key "42" in albums. Both the subfolder and the base folder
     * accumulate the track sizes.
     */
    private void addToSubbucket(Cursor artistCursor, SEFile bucket, String bucketMetadataKey, String artistAlbumName,
                                 HashMap<String, SEFile> storyTracker, HashMap<String, List<SEFile>> albums) {
        String path = artistCursor.getString(1);
        if (isValidPath(path)) {
            List<SEFile> bucketContent = getBucket(bucketMetadataKey, albums);
            SEFile artistsAlbum = storyTracker.get(bucketMetadataKey);
            if (artistsAlbum == null) {
                artistsAlbum = new SEFile()
                        .setParentAndName(bucket.getPath(), artistAlbumName)
                        .setType(SEFile.Type.DIRECTORY)
                        .setLocationType(SEFile.LocationType.VIRTUAL)
                        .setId(bucketMetadataKey)
                        .setParentId(bucket.getIdentity());

                // Registering the subfolder under the base folder's path makes it a listed child
                // of "/Albums" or "/Artists".
                getBucket(bucket.getPath(), mBuckets).add(artistsAlbum);
                // listImpl reads this extra to pick the album or artist map.
                artistsAlbum.putExtra("type", albums == mAlbumsContents ? 1L : 0L); // 1 marks an album, 0 an artist
                storyTracker.put(bucketMetadataKey, artistsAlbum);
            }

            SEFile virtualFile = createFile(artistsAlbum, path);
            virtualFile.putExtra("duration", Utils.formatTime(artistCursor.getInt(7)/ 1000))
                    .putExtra("artist", String.format("%s / %s", artistCursor.getString(3), artistCursor.getString(5)));
            artistsAlbum.setSize(artistsAlbum.getSize() + virtualFile.getSize());
            bucket.setSize(bucket.getSize() + virtualFile.getSize());
            bucketContent.add(virtualFile);
        }else {
            SELog.e("Invalid media path: ", path);
        }
    }


    /**
     * Returns the live list stored in the map, creating and storing an empty one on the first
     * request for an id.
     */
    private List<SEFile> getBucket(String id, HashMap<String, List<SEFile>> bucketsCollection){
        List<SEFile> content = bucketsCollection.get(id);
        if (content == null){
            content = new ArrayList<>();
            bucketsCollection.put(id, content);
        }
        return content;
    }


    private SEFile createFile(SEFile album, String path){
        // The track path becomes the file's name under the folder path, and the folder's identity
        // becomes its parent id.
        return new VirtualFile(album.getPath(), path).setParentId(album.getIdentity());
    }



    private static boolean isAlarm(Cursor cursor){
        // Flags are looked up by column name, and any positive value counts as set.
        return cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)) > 0;
    }

    private static boolean isRingtone(Cursor cursor){
        return cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)) > 0;
    }

    private static boolean isNotification(Cursor cursor){
        return cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)) > 0;
    }

    private static boolean isMusic(Cursor cursor){
        return cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)) > 0;
    }



    @Override
    public List<SEFile> listImpl(SEFile dir, FileFilter filter) throws SEException {
        String path = dir.getPath();
        if (path.equals("/")){ // Root
            return new ArrayList<>(mRootContent.values());

        }else if (path.lastIndexOf('/') == 0){ // base folders
            return mBuckets.get(path);

        }else if (dir.getExtra("type", 0L) == 1L){ // album
            return mAlbumsContents.get(dir.getIdentity());

        }else{ // from an artist
            return mArtistsContents.get(dir.getIdentity());
        }
    }

    @Override
    public SEFile getFileInstanceImpl(String path, SEFile candidate) throws SEException {
        // A single-segment path resolves straight to a base folder, or null if it is not one.
        if (path.lastIndexOf('/') == 0){
            return mRootContent.get(path);
        }else{
            String parentPath = Utils.getParentPath(path);
            // Only paths whose parent is a base folder can resolve; a path whose parent is an
            // album or artist folder throws.
            SEFile parent = mRootContent.get(parentPath);
            if (parent == null)
                throw SEException.dirNotFound(path);

            List<SEFile> parentContent = listImpl(parent, null);
            // Matching uses the candidate's name, not the last segment of path, so candidate must
            // be non-null.
            String query = candidate.getName();
            for (SEFile file : parentContent){
                if (query.equals(file.getName()))
                    return file;
            }
            throw SEException.dirNotFound(path);
        }
    }

}
