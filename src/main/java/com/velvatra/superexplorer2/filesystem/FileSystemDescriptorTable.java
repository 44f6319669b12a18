/*
 * Maps FileSystemDescriptor objects to rows of the file_systems SQLite table through the Table
 * base class. onCreate builds the table and seeds it with the local storage descriptor.
 * onCreateObject turns a cursor row into a descriptor, and getValues turns a descriptor into
 * ContentValues. The COL_ indices and the Columns order must stay aligned, because rows are read
 * by position.
 */
package com.velvatra.superexplorer2.filesystem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.superexplorer2.common.database.Table;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;

import java.util.List;

public class FileSystemDescriptorTable extends Table<FileSystemDescriptor> {

    /**
     * Table column list
     */
    public enum Columns {
        /**
         * Declaration order matches the column order in CREATE TABLE and cursor positions 1 to 12
         * of the COL_ constants.
         */
        name,
        package_name,
        conn_type,
        conn_mode,
        server,
        port,
        user,
        password,
        password_mode,
        path,
        charset,
        extra
    }

    public static final String NAME = "file_systems";
    /**
     * Position 0 holds the row id, read into the descriptor id; the other positions follow the
     * Columns order.
     */
    public static final int COL_ROWID = 0;
    public static final int COL_NAME = 1;
    public static final int COL_PACKAGE = 2;
    public static final int COL_CONN_TYPE = 3;
    public static final int COL_CONN_MODE = 4;
    public static final int COL_SERVER = 5;
    public static final int COL_PORT = 6;
    public static final int COL_USER = 7;
    public static final int COL_PASS = 8;
    public static final int COL_PASS_MODE = 9;
    public static final int COL_PATH = 10;
    public static final int COL_CHARSET = 11;
    public static final int COL_EXTRA = 12;

    @Override
    public String getName() { return NAME; }

    @Override
    protected void onCreate(SQLiteDatabase database) {

        // Create table
        String sql = String.format("CREATE TABLE %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, UNIQUE(%s, %s, %s, %s, %s, %s))", NAME,
                Columns.name,
                Columns.package_name,
                Columns.conn_type,
                Columns.conn_mode,
                Columns.server,
                Columns.port,
                Columns.user,
                Columns.password,
                Columns.password_mode,
                Columns.path,
                Columns.charset,
                Columns.extra,
                Columns.package_name,
                Columns.server,
                Columns.port,
                Columns.user,
                Columns.conn_type,
                Columns.path);
        // Columns have no declared types. The UNIQUE clause rejects a second row with the same
        // package, server, port, user, connection type and path.
        database.execSQL(sql);

        // Insert local
        ContentValues cvLocal = getValues(LocalStorage.LOCAL_DESCRIPTOR);
        // CONFLICT_REPLACE lets the local descriptor replace a row with the same UNIQUE key
        // instead of failing. getValues sets no id, so the database assigns the row id.
        database.insertWithOnConflict(NAME, null, cvLocal, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    protected void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only an upgrade that ends at version 7 rebuilds the table. The rows are read before the
        // drop, then onCreate recreates the table with its local descriptor and the saved rows are
        // inserted again. Any other version changes nothing.
        if(newVersion == 7){
            List<FileSystemDescriptor> descriptors = select(null, database);
            database.execSQL("drop table " + NAME);
            onCreate(database);
            insert(database, descriptors, false);
        }
    }

    @Override
    public FileSystemDescriptor onCreateObject(Cursor cursor) {
        // Each setter reads its column by fixed index. A NULL name becomes an empty string through
        // setDisplayName.
        return new FileSystemDescriptor()
                .setId(cursor.getLong(COL_ROWID))
                .setDisplayName(cursor.getString(COL_NAME))
                .setPluginIdentifier(Identifier.decode(cursor.getString(COL_PACKAGE)))
                .setConnectionType(cursor.getInt(COL_CONN_TYPE))
                .setConnectionMode(cursor.getInt(COL_CONN_MODE))
                .setServer(cursor.getString(COL_SERVER))
                .setPort(cursor.getInt(COL_PORT))
                .setUsername(cursor.getString(COL_USER))
                .setPassword(cursor.getString(COL_PASS))
                .setPasswordMode(cursor.getInt(COL_PASS_MODE))
                .setPath(cursor.getString(COL_PATH))
                .setCharset(cursor.getString(COL_CHARSET))
                .setExtra(cursor.getString(COL_EXTRA));
    }

    @Override
    public ContentValues getValues(FileSystemDescriptor object) {
        ContentValues cv = new ContentValues();

        cv.put(Columns.name.name(), object.getDisplayName());
        // With no plugin identifier, the package column is left out of the values.
        if(object.getPluginIdentifier() != null)
            cv.put(Columns.package_name.name(), object.getPluginIdentifier().encode());
        cv.put(Columns.conn_type.name(), object.getConnectionType());
        cv.put(Columns.conn_mode.name(), object.getConnectionMode());
        cv.put(Columns.server.name(), object.getServer());
        cv.put(Columns.port.name(), object.getPort());
        cv.put(Columns.user.name(), object.getUsername());
        cv.put(Columns.password.name(), object.getPassword());
        cv.put(Columns.password_mode.name(), object.getPasswordMode());
        cv.put(Columns.path.name(), object.getPath());
        cv.put(Columns.charset.name(), object.getCharset());
        // When saveExtra is false, the extra column is not written at all.
        if(object.saveExtra()) {
            cv.put(Columns.extra.name(), object.getExtra());
        }
        return cv;
    }

}
