package com.velvatra.superexplorer2.files;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.plugin.ipc.IPCPipe;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemCache;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Pattern;

public class FileProvider extends ContentProvider {
    
    private static final Pattern sExternalPattern = Pattern.compile(
            "content://com.velvatra.superexplorer2.files/-?[0-9]+/.*");
    
    public static Uri getUri(FileSystemDescriptor descriptor, SEFile file) {
        return getUri(descriptor.getId(), file);
    }
    
    public static Uri getUri(long descId, SEFile file) {
        if(file instanceof VirtualFile) {
            file = ((VirtualFile)file).getRealFile();
        }
        
        String filePath;
        if(descId != LocalStorage.LOCAL_DESCRIPTOR.getId()) {
            filePath = String.valueOf(descId) + file.getPath();
        } else {
            filePath = file.getPath().substring(1);
        }
        // encoded, so '%', '#' and '?' in names stay part of the path
        return Uri.withAppendedPath(
                Uri.parse("content://com.velvatra.superexplorer2.files"), 
                Uri.encode(filePath, "/"));
    }

    /**
     * Same scheme as the SEFile overload, but for a raw path and with no VirtualFile unwrapping.
     * On the local descriptor an empty path makes substring(1) throw
     * StringIndexOutOfBoundsException.
     */
    public static Uri getUri(long descId, String path) {
        String filePath;
        if(descId != LocalStorage.LOCAL_DESCRIPTOR.getId()) {
            filePath = String.valueOf(descId) + path;
        } else {
            filePath = path.substring(1);
        }
        // encoded, so '%', '#' and '?' in names stay part of the path
        return Uri.withAppendedPath(
                Uri.parse("content://com.velvatra.superexplorer2.files"), 
                Uri.encode(filePath, "/"));
    }
    
    public static boolean isExternalUri(Uri uri) {
        return sExternalPattern.matcher(uri.toString()).matches();
    }
    
    /**
     * Only checks the authority prefix, so local and descriptor-prefixed URIs both return true.
     */
    public static boolean isProviderUri(String uri) {
        return uri.startsWith("content://com.velvatra.superexplorer2.files");
    }
    
    /**
     * Splits a provider URI into descriptor id and decoded path. If the first segment parses as an
     * int, it is the descriptor and the path is what follows it, so /5/dir/a.jpg gives {"5",
     * "/dir/a.jpg"}. Otherwise, including when there are no segments, the descriptor defaults to
     * "1" and the whole path is kept, so /sdcard/a.jpg gives {"1", "/sdcard/a.jpg"}. A local path
     * whose first folder name is all digits is read as a descriptor id.
     */
    private String[] extractDescriptorAndPath(Uri uri) {
        String[] result = new String[2];
        try {
            String descId = uri.getPathSegments().get(0);
            Integer.parseInt(descId);
            //descriptor specified
            result[0] = descId;
            result[1] = uri.getPath().substring(descId.length() + 1);
        } catch (Exception e) {
            result[0] = String.valueOf(1);
            result[1] = uri.getPath();
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type comes only from the extension of the full URI string; the file itself is
        // never opened.
        return MimeTypes.getInstance().getType(Utils.getExtension(uri.toString(), false));
    }

    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        //unsupported
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if(!uri.toString().startsWith("content://com.velvatra.superexplorer2.files")) {
            throw new RuntimeException("Unsupported uri");
        }
        //we don't care about selection
        if(projection == null || projection.length == 0) {
            // Default columns used when the caller asks for none. Any requested column outside
            // these four gets null in the loop below.
            projection = new String[]{
                    Media.DATA,
                    Media.MIME_TYPE,
                    Media.DISPLAY_NAME,
                    Media.SIZE
            };
        }
        MatrixCursor result = new MatrixCursor(projection);
        // The cursor holds exactly one row, describing the single file the URI names.
        MatrixCursor.RowBuilder row = result.newRow();
        
        String[] info = extractDescriptorAndPath(uri);
        String descId = info[0];
        String path = info[1];
        if(Utils.isStringEmpty(path) || Utils.isStringEmpty(descId)) {
            throw new RuntimeException("No file name or descriptor specified: ".concat(path));
        }
        
        // descId is numeric here, either parsed successfully in extractDescriptorAndPath or the
        // default "1".
        int descIdInt = Integer.parseInt(descId);
        try {
            SEFile file = getFileInstance(path, getFileSystem(descIdInt));
            for(int i = 0, length = projection.length; i < length; i++) {
                String field = projection[i];
                if(field.equals(Media.DATA)) {
                    // DATA holds the decoded path inside the file system, not the content URI.
                    row.add(path);
                } else if(field.equals(Media.MIME_TYPE)) {
                    row.add(MimeTypes.getInstance().getType(Utils.getExtension(path, false)));
                } else if(field.equals(Media.DISPLAY_NAME)) {
                    row.add(file.getDisplayName());
                } else if(field.equals(Media.SIZE)) {
                    row.add(Long.valueOf(file.getSize()));
                } else {
                    row.add(null);
                }
            }
        } catch (SEException e) {
            SELog.e(e);
            // A missing file system or file yields a null cursor instead of an exception.
            return null;
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        if(!uri.toString().startsWith("content://com.velvatra.superexplorer2.files")) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        ParcelFileDescriptor pfd = null;
        String[] info = extractDescriptorAndPath(uri);
        int descId = Integer.parseInt(info[0]);
        String path = info[1];
        // The local descriptor bypasses the FileSystem layer and opens the path directly, with
        // flags Utils.parseMode derives from the mode string. For other descriptors the mode is
        // ignored and the content comes from fs.read through IPCPipe.pipe.
        if(descId == LocalStorage.LOCAL_DESCRIPTOR.getId()) {
            int nmode = Utils.parseMode(mode);
            pfd = ParcelFileDescriptor.open(new File(path), nmode);
        } else {
            FileSystem fs = getFileSystem(descId);
            if(fs != null) {
                try {
                    SEFile file = getFileInstance(path, fs);
                    pfd = IPCPipe.pipe(fs.read(file));
                } catch(Exception e) {
                    SELog.w(e);
                    // Any failure is rethrown as FileNotFoundException, the only checked exception
                    // openFile declares, with the original kept as the cause.
                    FileNotFoundException fnf = new FileNotFoundException(path);
                    fnf.initCause(e);
                    throw fnf;
                }
            } else {
                throw new FileNotFoundException(path);
            }
        }
        return pfd;
    }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        return 0;
    }
    
    /**
     * Descriptor 1 always gets a fresh LocalFileSystem. Any other id is looked up in
     * FileSystemCache and may come back null, which getFileInstance and openFile check.
     */
    private FileSystem getFileSystem(int descriptor) {
        FileSystem fs;
        if(descriptor == 1) {
            fs = new LocalFileSystem();
        } else {
            fs = FileSystemCache.getInstance().get(descriptor);
        }
        return fs;
    }
    
    /**
     * Resolves the path to the file system's own SEFile by passing a template typed FILE with that
     * file system's location type. A null file system becomes a file-not-found SEException.
     */
    private SEFile getFileInstance(String path, FileSystem fs) throws SEException {
        if(fs == null) {
            throw SEException.fileNotFound(path);
        }
        return fs.getFileInstance(path, 
                SEFile.fromPath(path, SEFile.Type.FILE, fs.getLocationType()));
    }
}
