/*
 * Holds the settings of one file system connection (server, port, credentials, path, charset,
 * plugin identifier and extra data), both as a row of the file_systems table and as an Android
 * Parcel. Setters return this so calls can be chained, as FileSystemDescriptorTable does when it
 * builds a descriptor from a cursor. The Parcel constructor and writeToParcel must read and write
 * fields in the same order. equals and hashCode look only at the fields that identify the
 * connection, while deepEquals also compares the remaining settings.
 */
package com.velvatra.superexplorer2.filesystem;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.database.TableRow;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.util.Utils;

public class FileSystemDescriptor implements Parcelable, TableRow {

    /**
     * Intended values for mPasswordMode; setPasswordMode stores any int without checking it
     * against them.
     */
    public static final int PWD_MODE_NONE = 0;
    public static final int PWD_MODE_ASK = 1;
    public static final int PWD_MODE_REMEMBER = 2;

    private long        mId;
    private String      mDisplayName = "";
    private Identifier  mPluginIdentifier;
    private String      mDescription;
    private String      mServer;
    private String      mUserName;
    private String      mPassword;
    private int         mPasswordMode;
    /**
     * Set only through markDecrypted. It travels through the Parcel and the copy constructor, but
     * getValues and onCreateObject skip it, so a descriptor loaded from the table starts as false.
     */
    private boolean     mDecrypted;
    private String      mPath;
    private String      mCharset;
    private int         mPort;
    private int         mConnectionType;
    private int         mConnectionMode;
    private String      mExtra;
    /**
     * When false, getValues leaves the extra column out. The flag is neither parcelled nor copied,
     * so unparcelled instances and copies start as true.
     */
    private boolean     mSaveExtra = true;

    /**
     * Loads by row id: a blank descriptor that carries only the id is the key passed to selectOne
     * on the table taken from the shared SEDatabase.
     */
    public static FileSystemDescriptor getById(long id) {
        return ((FileSystemDescriptorTable) SEDatabase.getInstance().getTable(FileSystemDescriptorTable.NAME)).selectOne(new FileSystemDescriptor().setId(id));
    }

    public FileSystemDescriptor() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field. mSaveExtra is not in the parcel and keeps its default.
     */
    FileSystemDescriptor(Parcel in) {
        mId                 = in.readLong();
        mDisplayName        = in.readString();
        mPluginIdentifier   = in.readParcelable(Identifier.class.getClassLoader());
        mConnectionType     = in.readInt();
        mConnectionMode     = in.readInt();
        mServer             = in.readString();
        mPort               = in.readInt();
        mUserName           = in.readString();
        mPassword           = in.readString();
        mPasswordMode       = in.readInt();
        mPath               = in.readString();
        mCharset            = in.readString();
        mDescription        = in.readString();
        mExtra              = in.readString();
        // The flag is stored as a single byte, 1 for true and 0 for anything else.
        mDecrypted = in.readByte() == 1;
    }

    /**
     * Copies every field except mSaveExtra. Strings and the plugin identifier are shared
     * references, not cloned.
     */
    public FileSystemDescriptor(FileSystemDescriptor descriptor) {
        this.mId                = descriptor.getId();
        this.mDisplayName       = descriptor.getDisplayName();
        this.mPluginIdentifier  = descriptor.getPluginIdentifier();
        this.mConnectionType    = descriptor.getConnectionType();
        this.mConnectionMode    = descriptor.getConnectionMode();
        this.mServer            = descriptor.getServer();
        this.mPort              = descriptor.getPort();
        this.mUserName          = descriptor.getUsername();
        this.mPassword          = descriptor.getPassword();
        this.mPasswordMode      = descriptor.mPasswordMode;
        this.mPath              = descriptor.getPath();
        this.mCharset           = descriptor.getCharset();
        this.mDescription       = descriptor.getDescription();
        this.mExtra             = descriptor.getExtra();
        this.mDecrypted         = descriptor.mDecrypted;
    }

    public FileSystemDescriptor copy(){ return new FileSystemDescriptor(this); }

    @Override
    public long getId(){ return mId; }

    @Override
    public FileSystemDescriptor setId(long id) { mId = id; return this; }

    public String getDisplayName(){ return mDisplayName; }

    /**
     * A null name becomes the empty string, so this setter never stores null.
     */
    public FileSystemDescriptor setDisplayName(String diplayName){
        mDisplayName = diplayName;
        if(mDisplayName == null) mDisplayName = "";
        return this;
    }

    public Identifier getPluginIdentifier(){ return mPluginIdentifier; }

    public FileSystemDescriptor setPluginIdentifier(Identifier pluginIdentifier){ mPluginIdentifier = pluginIdentifier; return this;  }

    public String getDescription(){ return mDescription; }

    public FileSystemDescriptor setDescription(String value){ mDescription = value; return this;  }

    public String getServer(){ return mServer; }

    public String getUsername(){ return mUserName; }

    public String getPassword(){ return mPassword; }

    public int getPasswordMode(){ return mPasswordMode; }

    public boolean isDecrypted(){ return mDecrypted; }

    public void markDecrypted(){ mDecrypted = true; }

    public String getPath(){ return mPath; }

    public String getCharset(){ return mCharset; }

    public int getPort(){ return mPort; }

    public int getConnectionType(){ return mConnectionType; }

    public int getConnectionMode(){ return mConnectionMode; }

    public FileSystemDescriptor setServer(String server){ mServer = server; return this; }

    public FileSystemDescriptor setUsername(String username){ mUserName = username; return this; }

    public FileSystemDescriptor setPassword(String password){ mPassword = password; return this; }

    public FileSystemDescriptor setPasswordMode(int mode){ mPasswordMode = mode; return this; }

    public FileSystemDescriptor setPath(String path){ mPath = path; return this; }

    public FileSystemDescriptor setCharset(String charset){ mCharset = charset; return this; }

    public FileSystemDescriptor setPort(int port){ mPort = port; return this; }

    public FileSystemDescriptor setConnectionType(int connectionType){ mConnectionType = connectionType; return this; }

    public FileSystemDescriptor setConnectionMode(int connectionMode){ mConnectionMode = connectionMode; return this; }

    public FileSystemDescriptor setExtra(String extra) { mExtra = extra; return this; }

    public String getExtra(){ return mExtra; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(mId);
        dest.writeString(mDisplayName);
        // Written as a nested Parcelable and read back with the Identifier class loader.
        dest.writeParcelable(mPluginIdentifier, flags);
        dest.writeInt(mConnectionType);
        dest.writeInt(mConnectionMode);
        dest.writeString(mServer);
        dest.writeInt(mPort);
        dest.writeString(mUserName);
        dest.writeString(mPassword);
        dest.writeInt(mPasswordMode);
        dest.writeString(mPath);
        dest.writeString(mCharset);
        dest.writeString(mDescription);
        dest.writeString(mExtra);
        dest.writeByte((byte) (mDecrypted ? 1 : 0));

    }

    /**
     * Android uses this to rebuild descriptors from a Parcel; newArray only allocates an empty
     * array of the requested size.
     */
    public static final Creator<FileSystemDescriptor> CREATOR = new Creator<FileSystemDescriptor>() {

        @Override
        public FileSystemDescriptor createFromParcel(Parcel in) {
            return new FileSystemDescriptor(in);
        }

        @Override
        public FileSystemDescriptor[] newArray(int size) {
            return new FileSystemDescriptor[size];
        }
    };

    /**
     * True only when both the username and the password are empty, as judged by
     * Utils.isStringEmpty.
     */
    public boolean isAnonymous(){
        return Utils.isStringEmpty(mUserName) && Utils.isStringEmpty(mPassword);
    }

    public boolean saveExtra() {
        return mSaveExtra;
    }

    public void setSaveExtra(boolean save) {
        mSaveExtra = save;
    }

    /**
     * Compares first part only: id, plugin identifier, connection type and mode, server, port, username.
     * @param o
     * @return true if the two descriptors are effectively the same
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof FileSystemDescriptor)) return false;
        final FileSystemDescriptor that = (FileSystemDescriptor) o;

        // Non-short-circuit & makes every comparison run, but the result matches the && form.
        // Utils.equals handles the reference fields that may be null.
        return mId == that.mId &
                Utils.equals(this.mPluginIdentifier, that.mPluginIdentifier) &
                this.mConnectionMode == that.mConnectionMode &
                this.mConnectionType == that.mConnectionType &
                Utils.equals(this.mServer, that.mServer) &
                this.mPort == that.mPort &
                Utils.equals(this.mUserName, that.mUserName);
    }

    /**
     * Compares everything by calling {@link #equals(Object)} and compare the rest of the fields:
     * display name, password, password mode, path, charset, extra.
     * @param that
     * @return true if all these fields match
     */
    public boolean deepEquals(FileSystemDescriptor that) {
        // Every operand is evaluated here too, and this equals call already covers the identity
        // fields.
        return  equals(that) &
                Utils.equals(this.mDisplayName, that.mDisplayName) &
                Utils.equals(this.mPassword, that.mPassword) &
                this.mPasswordMode == that.mPasswordMode &
                Utils.equals(this.mPath, that.mPath) &
                Utils.equals(this.mCharset, that.mCharset) &
                Utils.equals(this.mExtra, that.mExtra);
    }

    @Override
    public int hashCode() {
        // Sums only fields that equals also compares, so equal descriptors hash alike; id and
        // plugin identifier are left out. Example: mode 1, type 2, port 21, with null server and
        // username, gives 1 + 2 + 0 + 21 + 0 = 24. Overflow simply wraps.
        return mConnectionMode + mConnectionType + hashCode(mServer) + mPort + hashCode(mUserName);
    }

    /**
     * A null reference counts as 0.
     */
    private int hashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }
}
