/*
 * Maps RemoteStorage objects to rows of a "storages" SQLite table holding space, position and
 * usage-count figures per file system, and rebuilds them from a join with the file system
 * descriptor table. The select statement, the COL_ constants and onCreateObject must agree on one
 * cursor layout. That layout is a leading descriptor rowid, the descriptor columns, the storage
 * columns in enum order, then the storage rowid. Reading a row also looks up the storage plugin
 * named by the descriptor's plugin identifier.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.superexplorer2.common.database.Table;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.StoragePlugin;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptorTable;

public class StoragesTable extends Table<RemoteStorage> {
    /**
     * COL_ values are positions counted from the start of the storage columns in the joined
     * cursor, not absolute cursor indexes; 0 to 4 follow the Columns enum order and 5 is the
     * aliased storage rowid that comes right after them.
     */
    public static final int COL_POSITION = 3;
    public static final int COL_ROWID = 5;
    public static final int COL_USED_SPACE = 2;
    public static final int COL_HITCOUNT = 4;
    private FileSystemDescriptorTable mJoinTable;
    public static final String NAME = "storages";
    public static final int COL_TOTAL_SPACE = 1;
    public static final int COL_FILE_SYSTEM = 0;

    public StoragesTable(FileSystemDescriptorTable joinTable) {
        mJoinTable = joinTable;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RemoteStorage onCreateObject(Cursor c) {
        // The descriptor table reads its own part of the joined row first; the storage fields are
        // then found by offset.
        FileSystemDescriptor descriptor = mJoinTable.onCreateObject(c);
        // Skips the leading descriptor rowid plus every descriptor column produced by "*"; e.g.
        // with 4 descriptor columns the offset is 5 and total_space is read at index 6.
        int offset = FileSystemDescriptorTable.Columns.values().length + 1;
        Identifier id = descriptor.getPluginIdentifier();
        Plugin pluginById = PluginRegistry.getInstance().getPluginById(id);
        // An unregistered plugin leaves the storage with a null plugin instead of failing.
        StoragePlugin plugin = pluginById != null ? (StoragePlugin) pluginById.getInterface(id) : null;
        return new RemoteStorage(plugin).setFileSystem(descriptor)
                .setTotalSpace(c.getLong(offset + COL_TOTAL_SPACE))
                .setUsedSpace(c.getLong(offset + COL_USED_SPACE))
                .setPosition(c.getInt(offset + COL_POSITION))
                .setUsageCount(c.getInt(offset + COL_HITCOUNT))
                .setId(c.getLong(offset + COL_ROWID));
    }

    @Override
    public ContentValues getValues(RemoteStorage object) {
        ContentValues cv = new ContentValues();
        // Stores the descriptor's id, which the join matches against the descriptor rowid; the
        // storage's own id is not written, so SQLite assigns the rowid.
        cv.put(Columns.file_system.name(), object.getDescriptor().getId());
        cv.put(Columns.total_space.name(), object.getTotalSpace());
        cv.put(Columns.used_space.name(), object.getUsedSpace());
        cv.put(Columns.position.name(), object.getPosition());
        cv.put(Columns.hitcount.name(), object.getUsageCount());
        return cv;
    }

    @Override
    public String getSelectStatement() {
        final String JOINED_NAME = mJoinTable.getName();

        // The column order here fixes the indexes used by onCreateObject; the trailing alias
        // exposes the storage rowid under the name rowid.
        return "SELECT " +
                JOINED_NAME + ".rowid, " +
                "*, " +
                NAME + ".rowid AS rowid" +
                " FROM " +
                JOINED_NAME +
                " JOIN " + NAME +
                " ON " +
                String.format("%s.%s=%s.rowid", NAME, Columns.file_system, JOINED_NAME);
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {
        // UNIQUE on file_system allows at most one storage row per descriptor; the columns are
        // declared without types.
        db.execSQL(String.format("CREATE TABLE %s (%s UNIQUE, %s, %s, %s, %s)", NAME,
                Columns.file_system,
                Columns.total_space,
                Columns.used_space,
                Columns.position,
                Columns.hitcount
        ));

    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Declaration order must match both the CREATE TABLE order and the COL_ constants, since the
     * schema and the cursor positions follow it.
     */
    public enum Columns {
        file_system,
        total_space,
        used_space,
        position,
        hitcount
    }
}
