package com.velvatra.superexplorer2.common.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.res.ColorSchemeTable;
import com.velvatra.superexplorer2.files.opening.FileAssociationTable;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptorTable;
import com.velvatra.superexplorer2.filesystem.bookmarks.BookmarkTable;
import com.velvatra.superexplorer2.filesystem.storage.StoragesTable;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadataTable;
import com.velvatra.superexplorer2.panel.search.SearchSuggestionsTable;
import com.velvatra.superexplorer2.plugins.recents.RecentFilesTable;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of the table registry and the one SQLiteOpenHelper. Every Table reaches the
 * database through getInstance().
 */
public class SEDatabase {

    /**
     * SEDatabase singleton instance.
     */
    private static SEDatabase sInstance;

    /**
     * Get SEDatabase singleton instance.
     *
     * @return The SEDatabase singleton instance
     */
    public static SEDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new SEDatabase();
        }
        return sInstance;
    }

    /**
     * Constructor.
     */
    private SEDatabase() {
        // Tables are registered before the helper is built, so the map is complete whenever the
        // helper's create and upgrade callbacks walk it.
        registerTables();
        helper = new SEDatabaseHelper(this);
    }

    /**
     * These keys are only lookup names for getTable. SQL uses each table's own getName().
     */
    private void registerTables() {
        tables.put("associations", new FileAssociationTable());
        // the file system table is shared by the bookmark and storage tables
        FileSystemDescriptorTable table = new FileSystemDescriptorTable();
        tables.put("file_systems", table);
        tables.put("bookmarks", new BookmarkTable(table));
        tables.put("storages", new StoragesTable(table));
        tables.put("dirinfo", new DirectoryMetadataTable());
        tables.put("search_suggestions", new SearchSuggestionsTable());
        tables.put("suggestions", new SuggestionsTable());
        tables.put("color_schemes", new ColorSchemeTable());
        tables.put("recent_files", new RecentFilesTable());
    }

    /**
     * Name-to-Table instance associations.
     */
    Map<String, Table> tables = new HashMap<String, Table>();

    /**
     * Database helper instance for SQL access.
     */
    SEDatabaseHelper helper;

    /**
     * Get table definition by name.
     *
     * @param tableName The table name
     * @return Table instance
     */
    public Table getTable(String tableName) {
        return tables.get(tableName);
    }

    /**
     * Get current database version.
     *
     * @return The database version
     */
    public int getVersion() {
        // This value is passed to the helper as the schema version. Raising it makes
        // SQLiteOpenHelper call onUpgrade on every registered table, so each table must cope with
        // any older version.
        return 10;
    }

    static class SEDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Owning SEDatabase instance.
         */
        final SEDatabase owner;

        /**
         * Constructor.
         *
         * @param owner The owning database object
         */
        public SEDatabaseHelper(SEDatabase owner) {
            // The database file "explorer.db" is opened in the application context. A null factory
            // gives the default cursors.
            super(SEApp.get(), "explorer.db", null, owner.getVersion());
            this.owner = owner;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // HashMap iteration order is unspecified, so no table's create statements may rely on
            // another table existing first.
            for (Table table : owner.tables.values()) {
                table.onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades run in the same unspecified order as creation.
            for (Table table : owner.tables.values()) {
                table.onUpgrade(db, oldVersion, newVersion);
            }
        }
    }

}
