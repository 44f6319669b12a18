/*
 * Maps Bookmark objects to a SQLite table whose file_system column holds the rowid of a row in the
 * filesystem descriptor table. Rows are read from a join of the two tables, so onCreateObject
 * first builds the descriptor from the front of the cursor row and then reads the bookmark columns
 * at an offset past it. getValues writes the seven columns named by Columns. onCreate seeds the
 * new table with the Downloads folder and, on KitKat, the Documents folder.
 */
package com.velvatra.superexplorer2.filesystem.bookmarks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.velvatra.superexplorer2.common.database.Table;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptorTable;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookmarkTable extends Table<Bookmark> {

	public static final String NAME = "bookmarks";
	/**
	 * This descriptor table names the join partner in the select and also decodes the descriptor
	 * part of each row.
	 */
	private FileSystemDescriptorTable mJoinTable;

	/* Do not change the order of this enum */
	public enum Columns {
		/**
		 * These ordinals match the COL_ constants and the column order in CREATE TABLE; reordering
		 * them would shift every index read in onCreateObject.
		 */
		file_system,
		file_id,
		parent_id,
		name,
		path,
		position,
		hitcount
	}

	public static final int COL_FILE_SYSTEM	= 0;
	public static final int COL_ID			= 1;
	public static final int COL_PARENT_ID	= 2;
	public static final int COL_NAME		= 3;
	public static final int COL_PATH		= 4;
	public static final int COL_POSITION	= 5;
	public static final int COL_HITCOUNT	= 6;
	/**
	 * This is not a stored column: index 7 is the bookmark rowid that the select appends after the
	 * seven columns under the alias rowid.
	 */
	public static final int COL_ROWID		= 7;

	public BookmarkTable(FileSystemDescriptorTable joinTable) {
		mJoinTable = joinTable;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Bookmark onCreateObject(Cursor c) {
		Bookmark b = null;

		/* Load filesystem descriptor first */
		FileSystemDescriptor fsDescriptor = mJoinTable.onCreateObject(c);
		// The row holds the descriptor rowid at index 0, then the descriptor's columns, then the
		// bookmark's. For example, with 4 descriptor columns the offset is 5, the name sits at 8
		// and the bookmark rowid at 12. SELECT * adds no rowid for these untyped tables.
		int offset = FileSystemDescriptorTable.Columns.values().length + 1;

		/* Read the rest of the stuff using the joined table */
		b = new Bookmark()
		.setFileSystem(fsDescriptor)
		.setFileId(c.getString(offset + COL_ID))
		.setParentId(c.getString(offset + COL_PARENT_ID))
		.setName(c.getString(offset + COL_NAME))
		.setPath(c.getString(offset + COL_PATH))
		.setPosition(c.getInt(offset + COL_POSITION))
		.setUsageCount(c.getInt(offset + COL_HITCOUNT))
		.setId(c.getLong(offset + COL_ROWID));

		return b;
	}

	@Override
	public ContentValues getValues(Bookmark bookmark) {
		ContentValues values = new ContentValues();
		// This stores the descriptor's id, which the join compares with the descriptor table's
		// rowid.
		values.put(Columns.file_system.name(), bookmark.getFileSystem().getId());
		values.put(Columns.file_id.name(), bookmark.getFileId());
		values.put(Columns.parent_id.name(), bookmark.getParentId());
		values.put(Columns.name.name(), bookmark.getName());
		values.put(Columns.path.name(), bookmark.getPath());
		values.put(Columns.position.name(), bookmark.getPosition());
		// No rowid is put, so an insert gets a fresh one.
		values.put(Columns.hitcount.name(), bookmark.getUsageCount());

		return values;
	}

	@Override
	public String getSelectStatement() {
		String table1 = mJoinTable.getName();
		// The select returns the descriptor rowid first, then every column of both tables, and
		// last the bookmark rowid aliased as rowid, which matches the indices used in
		// onCreateObject.
		return ("SELECT " + table1 + ".rowid, *, " +
				NAME + ".rowid" + " AS rowid FROM " +
				table1 + " JOIN " + NAME + " ON " + NAME + "." + Columns.file_system + "=" + table1 + ".rowid");
	}

	@Override
	protected List<Bookmark> select(Bookmark bookmark, SQLiteDatabase db) {
		// A null bookmark, or one whose id is 0 or less, falls back to the base select.
		if (bookmark == null || bookmark.getId() <= 0) {
			return super.select(bookmark, db);
		}
		// in the join a bare "rowid" is the descriptor's, so a lookup by id names the bookmark's
		List<Bookmark> results = new ArrayList<>();
		// try-with-resources closes the cursor even if building an object throws.
		try (Cursor c = db.rawQuery(getSelectStatement() + " WHERE " + NAME + ".rowid=?",
				new String[]{String.valueOf(bookmark.getId())})) {
			while (c.moveToNext()) {
				results.add(onCreateObject(c));
			}
		}
		return results;
	}

	@Override
	protected void onCreate(SQLiteDatabase db) {
		/* The "file_system" column holds a rowid of the filesystem descriptor table. The select statement joins
		 * both tables so that the corresponding filesystem descriptor is read along with each bookmark. */
		db.execSQL(String.format("CREATE TABLE %s (%s, %s, %s, %s, %s, %s, %s)",
				NAME,
				Columns.file_system,
				Columns.file_id,
				Columns.parent_id,
				Columns.name,
				Columns.path,
				Columns.position,
				Columns.hitcount));

		/* Insert some default values -> Downloads folder and Documents folder for KitKat */
		File dirCommon = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		// Each default is inserted only when the directory lookup gives a non-null File.
		if (dirCommon != null) {
			db.insert(NAME, null, getValues(new Bookmark(dirCommon)));
		}

		if (Utils.isKitKat()) {
			dirCommon = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

			if (dirCommon != null) {
				db.insert(NAME, null, getValues(new Bookmark(dirCommon)));
			}
		}
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
	}
}
