/*
 * Maps ColorScheme objects to and from rows of the "color_schemes" SQLite table through the Table
 * base class. onCreateObject reads columns by position, so the column order in the create
 * statement (id, name, primary, accent, light and dark backgrounds, available, timestamp) must
 * match indices 0 to 8. getValues writes the same columns by name.
 */
package com.velvatra.superexplorer2.common.res;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.superexplorer2.common.database.Table;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;

public class ColorSchemeTable extends Table<ColorScheme> {

	@Override
	public String getName() {
		return "color_schemes";
	}

	@Override
	public ColorScheme onCreateObject(Cursor cursor) {
		ColorScheme obj = new ColorScheme(cursor.getInt(0), cursor.getString(1),
		cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
		// Columns 7 and 8 hold the availability state and the timestamp, which are applied through
		// chained setters after construction.
		return obj.setState(cursor.getInt(7)).setTimestamp(cursor.getLong(8));
	}

	@Override
	public ContentValues getValues(ColorScheme obj) {
		ContentValues cv = new ContentValues();

		cv.put("_id", obj.getStringId());
		cv.put("name", obj.getName());
		cv.put("color_primary", obj.getColorPrimary());
		cv.put("color_accent", obj.getColorAccent());
		cv.put("bg_light", obj.getColorBackground(MenuInterface.Variant.LIGHT));
		cv.put("bg_dark", obj.getColorBackground(MenuInterface.Variant.DARK));
		cv.put("available", obj.getState());
		cv.put("timestamp", obj.getTimestamp());

		return cv;
	}

	@Override
	protected void onCreate(SQLiteDatabase db) {
		// Columns are declared without types, so SQLite gives them no type affinity; only _id
		// carries a UNIQUE constraint.
		db.execSQL(java.lang.String.format("create table if not exists %s ( %s UNIQUE, %s, %s, %s, %s, %s, %s, %s);", "color_schemes", "_id", "name", "color_primary", "color_accent", "bg_light", "bg_dark", "available", "timestamp"));
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading to version 8 adds the timestamp column; if the alter statement throws,
		// onCreate runs instead, and it creates the full table only when the table is absent.
		if (newVersion == 8) {
			try {
				db.execSQL(java.lang.String.format("alter table %s add column %s", "color_schemes", "timestamp"));
			} catch (Exception e) {
				this.onCreate(db);
			}
		}
	}
}
