/*
 * Maps FileAssociation objects to and from the associations SQLite table: onCreate defines the
 * columns, getValues turns an object into a row, and onCreateObject rebuilds an object from a
 * cursor.
 */
package com.velvatra.superexplorer2.files.opening;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.superexplorer2.common.database.Table;

public class FileAssociationTable extends Table<FileAssociation> {
	@Override
	protected void onCreate(SQLiteDatabase db) {
		// Columns carry no declared types; UNIQUE(ext, stream) allows one row per extension and
		// stream flag.
		db.execSQL("create table if not exists associations" +
				" ( type, ext, pkg, class, stream, UNIQUE(ext, stream));");
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public String getName() {
		return "associations";
	}

	@Override
	public FileAssociation onCreateObject(Cursor c) {
		// Cursor column 0 is read as the row id, so columns 1 to 5 must come in the created order
		// type, ext, pkg, class, stream.
		FileAssociation fa = new FileAssociation(c.getInt(1), c.getString(2), c.getString(3),
				c.getString(4), c.getInt(5) == 1);
		fa.rowId = c.getLong(0);
		return fa;
	}

	@Override
	public ContentValues getValues(FileAssociation fa) {
		ContentValues values = new ContentValues();

		values.put("type", fa.type);
		values.put("ext", fa.ext);
		values.put("pkg", fa.pkg);
		values.put("class", fa.className);
		// The boolean is stored as 1 or 0, matching the == 1 test in onCreateObject.
		values.put("stream", fa.stream?1:0);

		return values;
	}
}
