/*
 * A local file whose type, size, permission string and numeric owner and group come from a root
 * directory listing entry, fetched on construction or passed in. exists() depends only on whether
 * a permission string was obtained. The root attributes travel through copying and through Parcel,
 * which writes path, permissions, owner and group in the same order the private Parcel constructor
 * reads them.
 */
package com.velvatra.superexplorer2.filesystem.local.root;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.files.attributes.ChownHelper;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.util.SELog;

import java.io.File;

public class RootFile extends LocalFile {

    public static final Parcelable.Creator<RootFile> CREATOR = new Parcelable.Creator<RootFile>() {
        public RootFile createFromParcel(Parcel in) {
            return new RootFile(in);
        }

        public RootFile[] newArray(int size) {
            return new RootFile[size];
        }
    };

    protected String mPermissions;
    protected int mOwner;
    protected int mGroup;

    /**
     * Builds "/" with fixed attributes and no listing call.
     */
    public static SEFile root() {
        return new RootFile().setDisplayName("Root");
    }

    private RootFile() {
        super("/");
        mPermissions = "drwxr-xr-x";
        mOwner = 0;
        mGroup = 0;
    }

    /**
     * Fetches this path's entry with root; on failure the error is logged and mPermissions stays
     * null, so exists() is false.
     */
    public RootFile(File f) {
        super(f, LocalStorage.ROOT);
        try {
            applyEntry(RootUtils.getLsEntry(this));
        } catch (SEException e) {
            SELog.w(e);
        }
    }

    public RootFile(String url) {
        this(new File(url));
    }

    public RootFile(LSEntry entry) {
        super(new File(entry.getPath()));
        applyEntry(entry);
    }

    /**
     * Links keep whatever type the superclass set. Size is taken only for file-like entries, so
     * directories keep the superclass value.
     */
    void applyEntry(LSEntry e) {
        if (!e.isLink()) {
            setType(e.isDirectory() ? SEFile.Type.DIRECTORY : SEFile.Type.FILE);
        }

        if (e.isFile()) {
            setSize(e.getSize());
        }

        mPermissions = e.getPermissions();

        parseOwners(e);
    }

    /**
     * Non-numeric owner or group names fall back to 0 with a warning; for example "root" becomes
     * 0.
     */
    void parseOwners(LSEntry e) {
        try {
            mGroup = Integer.parseInt(e.getGroup());
        } catch (NumberFormatException nfe) {
            SELog.w(nfe);
            mGroup = 0;
        }
        try {
            mOwner = Integer.parseInt(e.getOwner());
        } catch (NumberFormatException nfe) {
            SELog.w(nfe);
            mOwner = 0;
        }
    }

    /**
     * Root attributes are copied before the superclass copy here but after it in
     * copyAttributesFrom; a non-RootFile source leaves them unchanged.
     */
    @Override
    public SEFile copyFrom(SEFile other) {
        copyRootAttrs(other);
        return super.copyFrom(other);
    }

    @Override
    public SEFile copyAttributesFrom(SEFile other) {
        super.copyAttributesFrom(other);
        copyRootAttrs(other);
        return this;
    }

    void copyRootAttrs(SEFile other) {
        if (other instanceof RootFile) {
            RootFile other1 = (RootFile) other;
            mPermissions = other1.mPermissions;
            mGroup = other1.mGroup;
            mOwner = other1.mOwner;
        }
    }

    /**
     * Both ids are resolved through the same owner-name lookup, the group included.
     */
    public String describeOwners() {
        return String.format("o:%s g:%s",
                ChownHelper.getOwnerName(mOwner),
                ChownHelper.getOwnerName(mGroup));
    }

    public String getPermissions() {
        return mPermissions;
    }

    public RootFile setPermissions(String permissions) {
        mPermissions = permissions;
        return this;
    }

    /**
     * Any non-null permission string counts, even one set later by setPermissions.
     */
    @Override
    public boolean exists() {
        return mPermissions != null;
    }

    public int getOwner() {
        return mOwner;
    }

    public RootFile setOwner(int owner) {
        mOwner = owner;
        return this;
    }

    public int getGroup() {
        return mGroup;
    }

    public RootFile setGroup(int group) {
        mGroup = group;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPath());
        dest.writeString(mPermissions);
        dest.writeInt(mOwner);
        dest.writeInt(mGroup);
    }

    /**
     * this(File) already queries the listing for the path, and the parcel values then overwrite
     * what it found.
     */
    private RootFile(Parcel in) {
        this(new File(in.readString()));
        mPermissions = in.readString();
        mOwner = in.readInt();
        mGroup = in.readInt();
    }
}
