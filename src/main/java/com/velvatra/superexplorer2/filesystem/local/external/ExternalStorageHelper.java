package com.velvatra.superexplorer2.filesystem.local.external;

import android.support.v4.provider.DocumentFile;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.Exceptions;
import com.velvatra.superexplorer2.common.exceptions.KitKatExternalStorageException;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.Type;
import com.velvatra.superexplorer2.filesystem.local.root.Console;
import com.velvatra.superexplorer2.filesystem.local.root.RootFileOutputStream;
import com.velvatra.superexplorer2.filesystem.local.root.RootUtils;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * Fallbacks for changes the plain file system refused. Utils.isLollipop() selects the SAF path;
 * otherwise MediaStoreHack and then root are tried in order.
 */
public class ExternalStorageHelper {
    /**
     * Creates directory using SAF API, or on KitKat
     * using a MediaStore workaround or root access.
     * @param src {@link SEFile} for the directory to create.
     * @throws SEException if creating dir is not possible.
     */
    public static void mkdir(SEFile src) throws SEException {
        if(Utils.isLollipop()) {
            //Lollipop
            DocumentFile root = getFor(src.getParentPath());
            DocumentFile dir = root.createDirectory(src.getName());
            // createDirectory returns null when the provider refuses.
            if(dir == null) {
                throw Exceptions.mkdirError(src.getName(), null);
            }
            // An ExternalFile gets the new document attached so later calls on it need no further
            // lookup.
            if(src instanceof ExternalFile) {
                ExternalFile ef = (ExternalFile)src;
                ef.applyFile(dir);
            }
            src.setType(Type.DIRECTORY);
            // The timestamp is set to the local clock rather than read back from the document.
            src.setTimestamp(System.currentTimeMillis());
        } else {
            //KitKat
            SELog.d("Attempting to mkdir with hack");
            // Success returns at once, skipping the root attempt.
            if(MediaStoreHack.mkdir(src)) {
                return;
            }
            SELog.d("Mkdir failed");
            if(Console.rootAccessAvailable() && !Console.getInstance().isSuDenied()) {
                SELog.d("Attempting mkdir with root");
                RootUtils.mkdir(src.getPath());
                return;
            } else {
                SELog.d("No root access");
                throw new SEException(R.string.kitkat_notice);
            }
        }
    }
    
    /**
     * Creates a file using SAF API, or on KitKat
     * using a MediaStore workaround.
     * @param src {@link SEFile} for the file to create.
     * @throws SEException if creating file is not possible.
     */
    public static void mkfile(SEFile src) throws SEException {
        if(Utils.isLollipop()) {
            //Lollipop
            DocumentFile root = getFor(src.getParentPath());
            // The MIME type is derived from the file, not passed in.
            String mime = MimeTypes.getInstance().getType(src);
            DocumentFile file = root.createFile(mime, src.getName());
            if(file == null) {
                throw Exceptions.mkfileError(src.getPath(), null);
            }
            if(src instanceof ExternalFile) {
                ExternalFile ef = (ExternalFile)src;
                ef.applyFile(file);
            }
            src.setType(Type.FILE);
            src.setTimestamp(System.currentTimeMillis());
        } else {
            //KitKat
            if(!MediaStoreHack.mkfile(src.getPath())) {
                throw new KitKatExternalStorageException();
            }
        }
    }
    
    /**
     * Moves file using root access.
     * @param src Source {@link SEFile} to move.
     * @param dst Destination of the operation.
     * @throws SEException if moving is not possible.
     */
    public static void moveTo(SEFile src, SEFile dst) throws SEException {
        // Moving always needs root; without it Lollipop reports a move error and KitKat throws
        // KitKatExternalStorageException.
        if(!Console.rootAccessAvailable() || Console.isSuDenied()) {
            if (Utils.isLollipop()) {
                throw Exceptions.moveError(src.getPath(), dst.getPath(), null);
            } else {
                //KitKat, not possible
                throw new KitKatExternalStorageException();
            }
        }
        RootUtils.move(src.getPath(), dst.getPath());
    }
    
    /**
     * Renames file using SAF API or root access.
     * <br/>
     * On Lollipop the SAF API is used.
     * <br/>
     * On KitKat root access is used; without root
     * the user is notified about inability to write.
     * 
     * @param src the original file to rename
     * @param dst the destination {@link SEFile}
     * @throws SEException if renaming an existing file is 
     *         not possible.
     */
    public static void rename(SEFile src, SEFile dst) throws SEException {
        if(Utils.isLollipop()) {
            //Lollipop
            DocumentFile df = getFor(src);
            // renameTo takes only a display name, so the document stays in its directory; dst must
            // share src's parent.
            if(!df.renameTo(dst.getName())) {
                throw Exceptions.renameError(dst.getPath(), null);
            }
            // Tells the permission grant the old path is gone, only after a successful rename.
            ExternalStoragePermissionGrant.getInstance().onFileRemoved(src.getPath());
        } else {
            //KitKat
            SELog.d("Rename failed, workaround needed");
            if(Console.rootAccessAvailable() && !Console.getInstance().isSuDenied()) {
                SELog.d("Attempting to rename with root");
                RootUtils.rename(src.getPath(), dst.getPath());
            } else {
                SELog.d("No root access");
                throw new KitKatExternalStorageException();
            }
        }
    }
    
    /**
     * Deletes a file or a directory from the external
     * storage. 
     * <br/>
     * In Lollipop a delete is possible using SAF 
     * without Root access.
     * <br/>
     * In KitKat a delete using MediaStore workaround 
     * is possible. In case of failure, root access 
     * will be used to delete the file from external 
     * storage.
     * <br/>
     * If all the workarounds fail, a {@link KitKatExternalStorageException}
     * is thrown.
     * 
     * @param src {@link SEFile} to delete from external storage
     * @throws SEException if the file can't be deleted
     */
    public static void delete(SEFile src) throws SEException {
        if(Utils.isLollipop()) {
            //Lollipop
            DocumentFile df = getFor(src);
            if(!df.delete()) {
                throw Exceptions.deleteError(src.getPath(), null);
            }
            // Tells the grant the path is gone, only after a successful delete.
            ExternalStoragePermissionGrant.getInstance().onFileRemoved(src.getPath());
        } else {
            //KitKat
            SELog.d("Attempting to delete with workaround");
            if(MediaStoreHack.delete(src.getPath())) {
                return;
            }
            SELog.d("Workaround failed");
            if(Console.rootAccessAvailable() && !Console.isSuDenied()) {
                SELog.d("Attempting to delete with root");
                RootUtils.deleteFile(src.getPath());
            } else {
                SELog.d("No root access");
                throw new KitKatExternalStorageException();
            }
        }
    }

    public static OutputStream getStream(SEFile file) throws SEException {
        if(Utils.isLollipop()) {
            SELog.d("getStream() " + file.getPath());
            DocumentFile df;
            // An existing file is opened in place; a missing one is first created inside its
            // parent found through the grant.
            if(file.exists()) {
                SELog.d("file exists");
                df = getFor(file);
            } else {
                SELog.d("file doesn't exists");
                DocumentFile parent = ExternalStoragePermissionGrant
                        .getInstance()
                        .findFile(file.getParentPath());
                if(parent == null) {
                    SELog.d("parent doesn't exists");
                    throw SEException.notFound(file);
                }
                // Created with a generic MIME type; a null child means the provider refused,
                // reported as not found.
                DocumentFile child = parent.createFile("application/*", file.getName());
                if(child == null) {
                    SELog.d("Unable to create file");
                    throw SEException.notFound(file);
                }
                df = child;
            }
            try {
                return SEApp.get().getContentResolver().openOutputStream(df.getUri());
            } catch (FileNotFoundException e) {
                throw SEException.notFound(file);
            }
        } else {
            // KitKat tries a MediaStore stream first, then a root stream; a root failure is only
            // logged and ends in KitKatExternalStorageException.
            OutputStream os = MediaStoreHack.getOutputStream(file.getPath());
            if(os == null) {
                if(Console.rootAccessAvailable() && !Console.getInstance().isSuDenied()) {
                    try {
                        return new RootFileOutputStream(file);
                    } catch (Exception e) {
                        SELog.e(e);
                    }
                }
                //KitKat. Not possible
                throw new KitKatExternalStorageException();
            } else {
                return os;
            }
        }
    }
    
    /**
     * An ExternalFile supplies its attached document with no lookup; any other file is resolved by
     * path through the grant. Null becomes a not-found SEException, so this never returns null.
     */
    public static DocumentFile getFor(SEFile file) throws SEException {
        DocumentFile df;
        if(file instanceof ExternalFile) {
            df = ((ExternalFile)file).getDocumentFile();
        } else {
            df = ExternalStoragePermissionGrant.getInstance()
                    .findFile(file.getPath());
        }
        if(df == null) {
            throw SEException.notFound(file.getPath(), false);
        }
        return df;
    }
    
    /**
     * Same contract by path, always querying the grant.
     */
    public static DocumentFile getFor(String path) throws SEException {
        DocumentFile df = ExternalStoragePermissionGrant.getInstance()
                .findFile(path);
        if(df == null) {
            throw SEException.notFound(path, false);
        }
        return df;
    }
}
