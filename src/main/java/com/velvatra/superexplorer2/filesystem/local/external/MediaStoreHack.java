package com.velvatra.superexplorer2.filesystem.local.external;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Workarounds that create, write and delete files through the MediaStore.
 */
public class MediaStoreHack {

    private static final String ALBUM_ART_URI = "content://media/external/audio/albumart";

    private static final String[] ALBUM_PROJECTION = {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE
    };

    /**
     * Returns the Files URI for path, inserting a row holding only _data when none exists; null on
     * any failure or path mismatch.
     */
    @SuppressLint("NewApi")
    private static Uri getFileUri(Context context, String path) {
        Uri uri = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return uri;
            }
            Uri contentUri = MediaStore.Files.getContentUri("external");
            // Exact match on _data; sorting by _ID makes the first row the lowest id.
            String selection = MediaStore.Files.FileColumns.DATA + " = ? ";
            String[] selectionArgs = {path};
            Cursor c = resolver.query(contentUri
                    , new String[]{MediaStore.Files.FileColumns._ID
                            , MediaStore.Files.FileColumns.DATA}
                    , selection
                    , selectionArgs,
                    MediaStore.Files.FileColumns._ID);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        String storedPath = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        // Only an exact string match is accepted; anything else returns null.
                        if (!storedPath.equals(path))
                            return uri;
                        long id =
                                c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));

                        contentUri = MediaStore.Files.getContentUri("external", id);
                    } else {
                        //add empty row
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Files.FileColumns.DATA, path);
                        // insert may return null, which callers treat as no URI.
                        contentUri = resolver.insert(MediaStore.Files.getContentUri("external"), values);

                    }
                } catch (Throwable e) {
                    // A failure while reading still reaches the close below.
                    contentUri = null;
                }
                c.close();
            }
            uri = contentUri;
        } catch (Throwable e) {
            uri = null;
        }

        /* return the file Uri*/
        return uri;
    }

    public static OutputStream getOutputStream(String path) {
        Context context = SEApp.get();
        OutputStream out = null;

        // Writes go through the content resolver instead of java.io; null when no URI was found or
        // the open failed, with errors swallowed.
        Uri uri = getFileUri(context, path); //  get media uri for file that is writable
        try {
            if (uri != null) {
                ContentResolver resolver = context.getContentResolver();
                out = resolver.openOutputStream(uri);
            }
        } catch (Throwable e) {
        }
        return out;
    }

    /**
     * Deletes a file through the MediaStore.
     *
     * @param path Path of the file to delete
     * @return true if the MediaStore row was deleted and the file no longer exists
     */
    public static boolean delete(String path) {
        Context context = SEApp.get();
        boolean deleted = false;
        // get media uri for file that is writable
        Uri uri = getFileUri(context, path);

        if (uri != null) {
            try {

                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, 1);
                resolver.update(uri, values, null, null);
                // One or more deleted rows counts as a candidate success, which is then checked on
                // disk.
                deleted = resolver.delete(uri, null, null) > 0;
                if (deleted) {
                    // Make sure the file is really gone from disk.
                    deleted = !new File(path).exists();
                }
            } catch (Throwable e) {
            }
        }
        return deleted;
    }

    /**
     * Creates a directory by pointing the album art of a temporary album at a file
     * inside it, then removing that file again.
     *
     * @param file The directory we wish to create.
     * @return true if the directory already exists or if it was successfully created
     */
    public static boolean mkdir(SEFile file) {
        // An existing path that is a file returns false without touching the MediaStore.
        if (file.exists())
            return file.isDirectory();

        ContentResolver resolver = SEApp.get().getContentResolver();

        // Album art is pointed at this file inside the target directory; the directory is what
        // should remain afterwards.
        File tempFile = new File(file.getPath(), ".MediaWriteTemp");

        // 0 is the failure value from getTemporaryAlbumId.
        int tid = getTemporaryAlbumId(resolver);
        if (tid == 0) {
            return false;
        }

        Uri albumUri = Uri.parse(ALBUM_ART_URI + "/" + tid);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, tempFile.getAbsolutePath());
        // Updates an existing album art row; with none, inserts one carrying the album id.
        if (resolver.update(albumUri, values, null, null) == 0) {
            values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, tid);
            resolver.insert(Uri.parse(ALBUM_ART_URI), values);
        }

        try {

            // Errors here are ignored because only file.exists() decides the result.
            ParcelFileDescriptor fd = resolver.openFileDescriptor(albumUri, "r");
            fd.close();

        } catch (Throwable e) {
        } finally {
            // The temp file is removed through the MediaStore whether or not the open succeeded.
            delete(tempFile.getAbsolutePath());
        }

        return file.exists();
    }

    /**
     * Get ID of the "temporary album" for the mkdir hack
     */
    @TargetApi(11)
    private static int getTemporaryAlbumId(ContentResolver resolver) {
        // Steps: install the track file, ensure it has a row, set a non-zero album id and media
        // type 2, then read the stored album id back.
        File track;
        try {
            track = installTemporaryTrack();
        } catch (IOException e) {
            return 0;
        }
        if (track == null) {
            return 0;
        }

        Uri audio = MediaStore.Files.getContentUri("external");
        String[] selectionArgs = {track.getAbsolutePath()};

        Cursor c = resolver.query(audio, ALBUM_PROJECTION, "_data=?", selectionArgs, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            // not in the MediaStore yet, insert it
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, track.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, "{MediaWrite Workaround}");
            values.put(MediaStore.MediaColumns.SIZE, track.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

            resolver.insert(audio, values);
        }

        // Queried again because the URI returned by insert is not used.
        c = resolver.query(audio, ALBUM_PROJECTION, "_data=?", selectionArgs, null);

        if (c == null) {
            return 0;
        } else if (!c.moveToFirst()) {
            c.close();
            return 0;
        }

        // Positions follow ALBUM_PROJECTION: 0 is _ID, 1 ALBUM_ID, 2 MEDIA_TYPE.
        int id = c.getInt(0);
        int album = c.getInt(1);
        int type = c.getInt(2);
        c.close();

        boolean dirty = false;
        ContentValues values = new ContentValues();
        // An album id of 0 would look like the failure value, so a fixed non-zero id is assigned.
        if (album == 0) {
            values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, 13371337);
            dirty = true;
        }
        if (type != 2) {
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, 2);
            dirty = true;
        }
        if (dirty) {
            // id comes from getInt, so the selection text holds only digits.
            resolver.update(audio, values, "_id=" + id, null);
        }

        // Reads the album id as stored after the update; 0 if the row is gone.
        c = resolver.query(audio, ALBUM_PROJECTION, "_data=?", selectionArgs, null);
        if (c == null) {
            return 0;
        }

        try {
            if (c.moveToFirst()) {
                return c.getInt(1);
            } else {
                return 0;
            }
        } finally {
            c.close();
        }
    }

    /**
     * Creates a temporary MP3 file that is used for `mkdir`.
     * Returns null if there is no external files dir or a stream could not be closed.
     */
    private static File installTemporaryTrack()
            throws IOException {
        Context context = SEApp.get();

        File filesDir = getExternalFilesDir(context);
        if (filesDir == null)
            return null;

        File tempTrack = new File(filesDir, "temptrack.mp3");

        // An existing file is reused without checking its content.
        if (tempTrack.exists()) {
            return tempTrack;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(R.raw.temptrack);
            out = new FileOutputStream(tempTrack);

            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1.
            for (; ; ) {
                int read = in.read(buf);
                if (read == -1) {
                    break;
                }

                out.write(buf, 0, read);
            }

            return tempTrack;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // A return in finally replaces the pending result and discards any exception
                    // from the copy.
                    return null;
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    return null;
                }
            }
        }
    }

    /**
     * Get ~/android/data/<package>/files
     */
    private static File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static String strcatslash(String strPath) {
        //if the given variable has a size
        if (strPath.length() > 0) {
            //And is not already slash ended
            if (!strPath.endsWith("/")) {
                //add a slash at the end
                strPath += "/";
            }
        }
        return strPath;
    }

    /**
     * Hack to create empty file
     *
     * @param strFilename path to the file
     * @return true if an output stream for the file could be opened
     */
    public static boolean mkfile(String strFilename) {

        boolean result = false;

        // No bytes are written, so opening and closing the stream is the whole creation step.
        OutputStream o = getOutputStream(strFilename);
        if (o != null) {
            result = true;
            try {
                o.close();
            } catch (IOException e) {
            }
        }
        return result;
    }
}
