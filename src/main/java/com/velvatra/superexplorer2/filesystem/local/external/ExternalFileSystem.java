/*
 * Extends the internal file system for external storage by trying each operation through the
 * parent implementation first and, when that throws an SEException, redoing it through
 * ExternalStorageHelper and DocumentFile access. Listing and reading fall back only when Utils.isM
 * holds, and on those devices getFileInstanceImpl hands out ExternalFile objects when the storage
 * can't be read directly. After fallback writes, moves, retried renames and creations, the
 * MediaScanner is told about the new path, and moves and retried renames also remove the old one.
 */
package com.velvatra.superexplorer2.filesystem.local.external;

import android.support.v4.provider.DocumentFile;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEFileNotFoundException;
import com.velvatra.superexplorer2.files.MediaScanner;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.local.InternalFileSystem;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.root.Console;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageDevice;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ExternalFileSystem extends InternalFileSystem {
    @Override
    protected StorageDevice.Type getStorageType() {
        return StorageDevice.Type.EXTERNAL;
    }
    
    @Override
    public List<SEFile> listImpl(SEFile src, FileFilter filter) throws SEException {
        // The parent listing runs first; the DocumentFile path runs only when it came back empty
        // and File.list returns null, meaning the directory could not be listed at all rather than
        // being empty.
        List<SEFile> result = super.listImpl(src, filter);
        if(result.isEmpty() && Utils.isM()) {
            //try SAF workaround
            File jr = new File(src.getPath());
            if(jr.list() == null) {
                DocumentFile df = ExternalStoragePermissionGrant
                        .getInstance()
                        .findFile(src.getPath());
                // No granted DocumentFile covering the path is reported as file not found instead
                // of an empty list.
                if(df == null) {
                    throw new SEFileNotFoundException(src.getPath(), true);
                }
                DocumentFile[] children = df.listFiles();
                for(DocumentFile file : children) {
                    // Each child path is the source path plus the child's name, and the filter,
                    // when given, is applied to the wrapped ExternalFile.
                    ExternalFile ef = new ExternalFile(src.getPath(), file);
                    if(filter == null || filter.accept(ef)) {
                        result.add(ef);
                    }
                }
            }
        }
        return result;
    }
    
    @Override
    public boolean writeImpl(SEInputStream in, SEFile dst, boolean retry) throws SEException {
        try {
            return super.writeImpl(in, dst, retry);
        } catch(SEException e) {
            // Any SEException from the direct write switches to a SAF output stream; the input is
            // copied into it and both are closed, then the source's modification date is applied.
            OutputStream out = ExternalStorageHelper.getStream(dst);
            copyStreamAndClose(in, out);
            applyModificationDate(in.getFile(), dst);
            // An ExternalFile is refreshed from a new DocumentFile lookup so its size, type and
            // timestamp match the written content; any other file copies attributes from a new
            // LocalFile on the same path.
            if(dst instanceof ExternalFile) {
                ExternalFile ef = (ExternalFile)dst;
                ef.applyFile(ExternalStorageHelper.getFor(dst.getPath()));
            } else {
                dst.copyFrom(new LocalFile(dst.getPath()));
            }
            MediaScanner.getInstance().scan(dst);
            return true;
        }
    }
    
    @Override
    public InputStream readImpl(SEFile in, long offset) throws SEException {
        try {
            return super.readImpl(in, offset);
        } catch (SEException e) {
            // When Utils.isM is false the original exception propagates unchanged.
            if(Utils.isM()) {
                DocumentFile df = ExternalStorageHelper.getFor(in.getPath());
                InputStream is = null;
                try {
                    is = SEApp.get().getContentResolver().openInputStream(df.getUri());
                    // The offset is applied by skipping that many bytes on the content stream,
                    // e.g. offset 1024 starts reading at the 1025th byte.
                    is.skip(offset);
                    return is;
                } catch (IOException e1) {
                    SELog.e(e1);
                    if(is != null) {
                        try {
                            is.close();
                        } catch (IOException e2) {
                            SELog.e(e2);
                        }
                    }
                    // On an I/O error the stream is closed and the original SEException from the
                    // direct read is rethrown, not the IOException.
                    throw e;
                }
            }
            throw e;
        }
    }
    
    @Override
    public OutputStream getOutputStream(SEFile file) throws SEException {
        try {
            return super.getOutputStream(file);
        } catch (SEException e) {
            // Falls back to a SAF output stream for the same file.
            return ExternalStorageHelper.getStream(file);
        }
    }
    
    @Override
    public void deleteImpl(SEFile src) throws SEException {
        try {
            super.deleteImpl(src);
        } catch(SEException e) {
            //rethrow if the file doesn't exist
            if(!src.exists()) {
                // A file that doesn't exist keeps the original error; only an existing file is
                // deleted through SAF.
                throw e;
            }
            ExternalStorageHelper.delete(src);
        }
    }
    
    @Override
    public boolean moveImpl(SEFile src, SEFile dst, boolean retry) throws SEException {
        try {
            return super.moveImpl(src, dst, retry);
        } catch (SEException e) {
            // A shared parent directory means the move is only a rename; otherwise the file is
            // moved into the other directory.
            if(src.getParentPath().equals(dst.getParentPath())) {
                ExternalStorageHelper.rename(src, dst);
            } else {
                ExternalStorageHelper.moveTo(src, dst);
            }
            // dst takes src's attributes and its id becomes its new path before the scanner
            // indexes dst, passing isDirectory as the second argument, and drops src.
            dst.copyAttributesFrom(src);
            dst.setId(dst.getPath());
            MediaScanner.getInstance().scan(dst, dst.isDirectory());
            MediaScanner.getInstance().remove(src);
            return true;
        }
    }
    
    @Override
    public boolean mkdirImpl(SEFile src) throws SEException {
        try {
            return super.mkdirImpl(src);
        } catch(SEException e) {
            ExternalStorageHelper.mkdir(src);
            MediaScanner.getInstance().scan(src);
            return true;
        }
    }
    
    @Override
    public boolean mkfileImpl(SEFile src) throws SEException {
        try {
            return super.mkfileImpl(src);
        } catch (SEException e) {
            ExternalStorageHelper.mkfile(src);
            MediaScanner.getInstance().scan(src);
            checkNoMedia(src);
            return true;
        }
    }
    
    @Override
    public boolean copyImpl(SEFile src, SEFile dst, boolean retry) throws SEException {
        try {
            return super.copyImpl(src, dst, retry);
        } catch (SEException e) {
            // The copy fallback reads src through an SEInputStreamWrapper on this file system and
            // passes it to write with the same retry flag.
            write(SEInputStreamWrapper.create(src, this, null), dst, retry);
            return true;
        }
    }
    
    @Override
    protected void renameFile(SEFile src, SEFile dst, boolean retry) throws SEException {
        try {
            super.renameFile(src, dst, retry);
        } catch (SEException e) {
            ExternalStorageHelper.rename(src, dst);
            dst.copyAttributesFrom(src);
            dst.setId(dst.getPath());
            // Media scanner updates for a fallback rename happen only when retry is set.
            if(retry) {
                MediaScanner.getInstance().scan(dst, dst.isDirectory());
                MediaScanner.getInstance().remove(src);
            }
        }
    }
    
    @Override
    public SEFile getFileInstanceImpl(String path, SEFile file) throws SEException {
        SEFile sf = super.getFileInstanceImpl(path, file);
        LocalStorage storage = ((LocalFile)sf).getStorage();
        // When Utils.isM holds and the storage can't be read directly, an ExternalFile is
        // returned, which looks up its DocumentFile by path; the cast requires the parent to
        // return a LocalFile.
        if(Utils.isM() && !storage.canRead()) {
            //unreadable storage, fall back to SAF
            return new ExternalFile(path);
        }
        return sf;
    }
    
    @Override
    public boolean isFeatureSupported(int feature) {
        // Feature 2 on Lollipop or later depends on root access being available and su not being
        // denied; every other case defers to the parent.
        if(feature == 2 && Utils.isLollipop()) {
            return Console.rootAccessAvailable() && !Console.isSuDenied();
        }
        return super.isFeatureSupported(feature);
    }
}
