/*
 * Represents a local path whose content is reached through a DocumentFile instead of the file
 * system. Each constructor sets the path in LocalFile and then calls applyFile, which stores the
 * DocumentFile and copies its type, size and timestamp into the inherited fields. Existence,
 * readability and the uri all depend only on whether a DocumentFile was attached. Parcelling
 * appends the DocumentFile's uri after the inherited state, and the private parcel constructor
 * rebuilds the DocumentFile from that uri.
 */
package com.velvatra.superexplorer2.filesystem.local.external;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.provider.DocumentFile;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

/**
 * This is wrapper class for types that aren't available
 * as real files but only as DocumentFile, like files on
 * external storage accessed using SAF.
 * <br/>
 * You should use this wrapper class only if the LocalFile
 * can't be read on file system.
 * 
 */
public class ExternalFile extends LocalFile {
    /**
     * Rebuilds instances through the private Parcel constructor, so an unparcelled ExternalFile
     * gets its DocumentFile back whenever a uri was written.
     */
    public static final Parcelable.Creator<ExternalFile> CREATOR = new Parcelable.Creator<ExternalFile>() {
        public ExternalFile createFromParcel(Parcel in) {
            return new ExternalFile(in);
        }
        public ExternalFile[] newArray(int size) {
            return new ExternalFile[size];
        }
    };
    
    /**
     * Stays null when no DocumentFile was found or applied, and exists, canRead and uri all key
     * off that null check.
     */
    private DocumentFile mFile;
    
    public ExternalFile(String parentPath, DocumentFile file, LocalStorage storage) {
        // The child path is the parent path joined with the document's name, so file must be
        // non-null before anything else runs.
        super(Utils.appendPathSegment(parentPath, file.getName()), storage);
        applyFile(file);
    }
    
    public ExternalFile(String parentPath, DocumentFile file) {
        super(Utils.appendPathSegment(parentPath, file.getName()));
        applyFile(file);
    }
    
    /**
     * Looks up the DocumentFile for the given path.
     * 
     * @param path path for the file
     */
    public ExternalFile(String path) {
        super(path);
        try {
            // If the lookup throws, the error is only logged and mFile stays null, so exists()
            // reports false; a found but nonexistent document is likewise left unapplied.
            DocumentFile file = ExternalStorageHelper.getFor(path);
            if(file.exists()) {
                applyFile(file);
            }
        } catch (SEException e) {
            SELog.e(e);
        }
    }
    
    private ExternalFile(Parcel in) throws RuntimeException {
        super(in.readString());
        try {
            // Reads the uri that writeToParcel wrote last; a null uri means no DocumentFile was
            // attached when parcelled, so mFile stays null.
            Uri uri = in.readParcelable(ClassLoader.getSystemClassLoader());
            if(uri != null) {
                applyFile(ExternalStoragePermissionGrant.create(uri));
            }
        } catch (Exception e) {
            // Any failure rebuilding the DocumentFile is rethrown unchecked, because
            // Parcelable.Creator.createFromParcel cannot throw checked exceptions.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    public void applyFile(DocumentFile file) {
        mFile = file;
        // Directories get only their type, while files also copy their length as the size.
        if(file.isDirectory()) {
            setType(SEFile.Type.DIRECTORY);
        } else {
            setSize(file.length())
                .setType(SEFile.Type.FILE);
        }
        setTimestamp(file.lastModified());
    }
    
    @Override
    public boolean exists() {
        // Existence is judged only by whether a DocumentFile was attached, not by querying the
        // document again.
        return mFile != null;
    }
    
    @Override
    public boolean canRead() {
        return exists();
    }
    
    @Override
    public Uri uri() {
        return mFile == null ? null : mFile.getUri();
    }
    
    public DocumentFile getDocumentFile() {
        return mFile;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(mFile == null ? null : mFile.getUri(), flags);
    }
}
