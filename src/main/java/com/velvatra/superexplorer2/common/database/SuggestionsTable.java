/*
 * Maps Suggestion objects to the suggestions table, whose three columns are created without
 * declared types. Rows are read back by column position, so the column order in the create
 * statement must match onCreateObject. Because the suggestion column is UNIQUE and the base class
 * inserts with a replace-on-conflict policy, storing the same text again replaces the earlier row
 * instead of adding a second one.
 */
package com.velvatra.superexplorer2.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SuggestionsTable  extends Table<Suggestion>{

    /**
     * Constructor.
     */
    public SuggestionsTable() {
    }

    @Override
    public String getName() {
        return "suggestions";
    }

    @Override
    public Suggestion onCreateObject(Cursor cursor) {
        // Index 0 is the rowid put first by the base select statement; indexes 1 to 3 follow the
        // declared column order suggestion, counter, type.
        return new Suggestion()
                .setId(cursor.getLong(0))
                .setValue(cursor.getString(1))
                .setCounter(cursor.getInt(2))
                .setType(cursor.getInt(3));
    }

    @Override
    public ContentValues getValues(Suggestion object) {
        // The ID is left out so SQLite assigns the rowid on insert.
        ContentValues values = new ContentValues();
        values.put("suggestion", object.getValue());
        values.put("counter", object.getCounter());
        values.put("type",object.getType());
        return values;
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists suggestions ( suggestion UNIQUE, counter, type);");
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Running the create statement again adds the table when upgrading from a version that
        // lacked it, and leaves an existing table and its rows untouched.
        db.execSQL("create table if not exists suggestions ( suggestion UNIQUE, counter, type);");
    }
}
