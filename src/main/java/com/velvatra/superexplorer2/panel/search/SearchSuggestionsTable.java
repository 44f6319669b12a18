/*
 * Maps Suggestion objects to rows of the search_suggestions table, reading them by column position
 * and writing the suggestion text and its counter.
 */
package com.velvatra.superexplorer2.panel.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.superexplorer2.common.database.Table;

import com.velvatra.superexplorer2.common.database.Suggestion;
public class SearchSuggestionsTable extends Table<Suggestion> {

	@Override
	public String getName() {
		return "search_suggestions";
	}

	@Override
	public Suggestion onCreateObject(Cursor cursor) {
		// Reads columns by position, so the cursor must supply id, suggestion and counter in that
		// order.
		return new Suggestion().setId(cursor.getLong(0))
				.setValue(cursor.getString(1))
				.setCounter(cursor.getInt(2));
	}

	@Override
	public ContentValues getValues(Suggestion suggestion) {
		ContentValues values = new ContentValues();
		values.put("suggestion", suggestion.getValue());
		values.put("counter", suggestion.getCounter());
		return values;
	}

	@Override
	protected void onCreate(SQLiteDatabase database) {
		// The UNIQUE constraint rejects a second row with the same suggestion text; "if not
		// exists" makes repeated creation harmless.
		database.execSQL("create table if not exists search_suggestions" + " ( suggestion UNIQUE, counter);");
	}

	@Override
	protected void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only an upgrade from version 2 creates the table; upgrades from any other version leave
		// the schema unchanged.
		if (oldVersion == 2) {
			database.execSQL("create table if not exists search_suggestions" + " ( suggestion UNIQUE, counter);");
		}
	}

}
