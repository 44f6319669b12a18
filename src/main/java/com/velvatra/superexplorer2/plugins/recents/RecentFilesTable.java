/*
 * Maps RecentFile objects to the recent_files SQLite table: it creates the table, turns cursor
 * rows into records, and turns records into column values for writes.
 */
package com.velvatra.superexplorer2.plugins.recents;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.superexplorer2.common.database.Table;

public class RecentFilesTable extends Table<RecentFile> {

    public static final String NAME = "recent_files";

    public static final String PATH = "path";
    public static final String TIME = "time";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RecentFile onCreateObject(Cursor cursor) {
        return new RecentFile(cursor.getLong(0), cursor.getString(1),
                              cursor.getLong(2));
    }

    @Override
    public ContentValues getValues(RecentFile entry) {
        // The id is left out, so writes carry only path and time.
        ContentValues values = new ContentValues();
        values.put(PATH, entry.getPath());
        values.put(TIME, entry.getTime());
        return values;
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {
        // Path is declared UNIQUE, so SQLite rejects a plain insert of a path already in the
        // table.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s UNIQUE, %s);",
                                 NAME,
                                 PATH,
                                 TIME)
        );
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is created only on the upgrade to version 9, and IF NOT EXISTS keeps this
        // harmless if the table is already there.
        if (newVersion == 9) {
            onCreate(db);
        }
    }

}
