package com.velvatra.superexplorer2.common.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Base for every table: converts T to ContentValues and back, and broadcasts a change after
 * writes. Errors are logged and turned into empty, zero or false results instead of being thrown.
 */
public abstract class Table<T extends TableRow> {

    /**
     * Table ID column.
     */
    public static final String ID = "_id";

    /**
     * Get table name.
     *
     * @return The table name
     */
    public abstract String getName();

    /**
     * Select all table rows.
     *
     * @return The list of found objects
     */
    public List<T> select() {
        return select(null);
    }


    public List<T> select(T object) {
        return select(object, getReadableDatabase());
    }

    /**
     * Select table by conditions.
     *
     * @param object An object containing search conditions
     * @return The list of found objects
     */
    protected List<T> select(T object, SQLiteDatabase db) {
        // A null object selects every row. On an exception, the rows collected before it are still
        // returned.
        Cursor cursor = null;
        List<T> results = new ArrayList<T>();
        try {
            // do we have any conditions?
            if (object == null) {
                // no, get all records
                cursor = db.rawQuery(getSelectStatement(), null);
            } else {
                // yes, build WHERE statement as well
                WhereStatement where = buildWhereStatement(object);
                // If the object has no non-empty fields the clause is empty, the query fails, and
                // the list comes back empty.
                cursor = db.rawQuery(getSelectStatement() + " WHERE " + where.clause, where.args);
            }

            // process result rows
            while (cursor.moveToNext()) {
                results.add(onCreateObject(cursor));
            }
        } catch (Exception ex) {
            SELog.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Select object.
     *
     * @param object An object containing search conditions
     * @return Found object
     */
    public T selectOne(T object) {
        // With a null object this returns the first row of the whole table.
        List<T> objects = select(object);

        // return first element
        return objects.size() > 0 ? objects.get(0) : null;
    }

    /**
     * Get row count.
     *
     * @return See description
     */
    public int count() {
        // Returns 0 when the query throws or yields no row.
        try {
            Cursor cursor = getReadableDatabase()
                    .query(getName(), new String[]{"count(*)"}, null, null, null, null, null);
            try {
                if (cursor.moveToFirst()) return cursor.getInt(0);
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
            SELog.e(ex);
        }
        return 0;
    }

    /**
     * Insert new object into table.
     *
     * @param object Object to insert
     * @return SQL row id, -1 on error
     */
    public long insert(T object) {
        return insert(object, true);
    }

    /**
     * Insert new object into table.
     *
     * @param object Object to insert
     * @return SQL row id, 0 on error
     */
    public long insert(T object, boolean notify) {
        // Stays 0 only if an exception is thrown. A -1 returned by insertWithOnConflict is passed
        // through unchanged.
        long id = 0;
        try {
            ContentValues values = getValues(object);

            // CONFLICT_REPLACE deletes any row that clashes on a unique column before inserting,
            // so the stored row can receive a new rowid.
            id = getWritableDatabase().insertWithOnConflict(getName(), null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
            // A failed insert leaves the object's id untouched.
            if (id > 0) {
                object.setId(id);
                if (notify) notifyContentChanged(getName());
            }
        } catch (Exception ex) {
            SELog.e(ex);
        }
        return id;
    }

    /**
     * Insert multiple data objects into database
     *
     * @param objects Objects to insert
     * @return True if insertion successful, false otherwise
     */
    public boolean insert(T... objects) {
        return insert(Arrays.asList(objects));
    }

    /**
     * Insert multiple data objects into database
     *
     * @param objects Objects to insert
     * @return True if insertion successful, false otherwise
     */
    public boolean insert(Collection<T> objects) {
        return insert(objects, true);
    }

    /**
     * Insert multiple data objects into database
     *
     * @param objects Objects to insert
     * @return True if insertion successful, false otherwise
     */
    public boolean insert(Collection<T> objects, boolean notify) {
        return insert(getWritableDatabase(), objects, notify);
    }

    /**
     * Insert multiple data objects into database
     *
     * @param db
     * @param objects Objects to insert
     * @return True if insertion successful, false otherwise
     */
    protected boolean insert(SQLiteDatabase db, Collection<T> objects, boolean notify) {
        // All rows go into one transaction. Each object's id is set even when it is -1. The result
        // is false if any row failed, yet the rest are still committed. An empty collection
        // commits nothing, returns true and still notifies.
        try {
            boolean success = true;
            db.beginTransaction();
            for (T object : objects) {
                // get table values
                ContentValues values = getValues(object);

                // insert table row
                long id = db.insertWithOnConflict(getName(), null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);

                // assign generated row ID
                object.setId(id);

                // update insert success flag
                success &= id > 0;
            }
            // commit transaction
            db.setTransactionSuccessful();

            if (notify) notifyContentChanged(getName());

            // return success flag
            return success;
        } catch (Exception e) {
            SELog.e(e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. After an exception the
            // whole batch is rolled back.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return false;
    }

    /**
     * Delete objects from database by conditions.
     *
     * @param object Objects to delete
     * @return Number of deleted rows or 0 if error occurs
     */
    public int delete(T object) {
        return delete(object, true);
    }

    /**
     * Delete objects from database by conditions.
     *
     * @param object Objects to delete
     * @return Number of deleted rows or 0 if error occurs
     */
    public int delete(T object, boolean notify) {
        return delete(Arrays.asList(object), notify);
    }

    /**
     * Delete objects from database by conditions.
     *
     * @param objects Objects to delete
     * @return Number of deleted rows or 0 if error occurs
     */
    public int delete(Collection<T> objects, boolean notify) {
        // Each object matches by rowid when its id is positive, otherwise by its non-empty fields.
        // An all-empty object gives an empty clause and deletes nothing, as select finds nothing
        // for it (SQLiteDatabase.delete would take it as no condition).
        int count = 0;
        SQLiteDatabase db = null;
        try {
            // begin DB transaction
            db = getWritableDatabase();
            // All deletes in the collection are committed together or not at all.
            db.beginTransaction();

            // delete data objects
            for (T object : objects) {

                // build WHERE statement
                WhereStatement where = buildWhereStatement(object);

                // count deleted rows
                if (!where.clause.isEmpty()) count += db.delete(getName(), where.clause, where.args);
            }

            // commit transaction
            db.setTransactionSuccessful();

            // notify listeners
            if (count > 0 && notify) {
                notifyContentChanged(getName());
            }
        } catch (Exception ex) {
            SELog.e(ex);
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        // return deleted rows
        return count;
    }

    /**
     * A single statement with a caller-supplied clause and no explicit transaction.
     */
    public int delete(String whereClause, String[] whereArgs, boolean notify) {
        int count = 0;
        try {

            count = getWritableDatabase().delete(getName(), whereClause, whereArgs);
            if (count > 0 && notify) {
                notifyContentChanged(getName());
            }
        } catch (Exception ex) {
            SELog.e(ex);
        }
        return count;
    }

    /**
     * Update object in database.
     *
     * @param object Object to update
     * @return True if update was successful, false otherwise
     */
    public boolean update(T object) {
        return update(object, true);
    }

    /**
     * Update object in database.
     *
     * @param object Object to update
     * @return True if update was successful, false otherwise
     */
    public boolean update(T object, boolean notify) {
        return update(Arrays.asList(object), notify);
    }

    /**
     * Update object list in database.
     *
     * @param objects Objects to update
     * @return True if update was successful, false otherwise
     */
    public boolean update(List<T> objects, boolean notify) {
        // Succeeds only if every object matched at least one row. The transaction still commits
        // when some objects matched nothing.
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            // begin DB transaction
            db = getWritableDatabase();
            db.beginTransaction();
            success = true;

            for (T object : objects) {
                // get table values
                ContentValues values = getValues(object);

                // build WHERE statement
                WhereStatement where = buildWhereStatement(object);

                // update table rows
                success &= db.updateWithOnConflict(getName(), values, where.clause, where.args,
                        SQLiteDatabase.CONFLICT_REPLACE) > 0;
            }
            // check update success flag
            if (success && notify) {
                notifyContentChanged(getName());
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            SELog.e(ex);
            // After an exception the transaction is rolled back and false is returned.
            success = false;
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        // return success flag
        return success;
    }

    /**
     * Clear all rows from the table.
     *
     * @return Number of deleted rows.
     */
    public int clear() {
        // Listeners are notified only when at least one row was removed.
        int rows = 0;
        try {
            // execute SQL delete
            rows = getWritableDatabase().delete(getName(), null, null);

            // notify all interested that content changed
            if (rows > 0) {
                notifyContentChanged(getName());
            }
        } catch (Exception ex) {
            SELog.e(ex);
        }
        return rows;
    }

    /**
     * Get table values for object INSERT and UPDATE operations.
     *
     * @param object Object to process
     * @return Table values
     */
    public abstract ContentValues getValues(T object);

    /**
     * Process cursor record and convert it to a data object.
     *
     * @param cursor Cursor positioned on record
     * @return Data object representation
     */
    public abstract T onCreateObject(Cursor cursor);

    /**
     * Get default SELECT statement for table.
     *
     * @return SELECT SQL statement
     */
    public String getSelectStatement() {
        // rowid is selected first, so onCreateObject reads the id at column 0 and the declared
        // columns from 1 onward.
        return "SELECT rowid, * FROM " + getName();
    }

    /**
     * Drops nulls, empty strings, and Integer or Long zeros, so those never become match
     * conditions and a zero cannot be searched for. Other types are kept.
     */
    private void removeNullValues(ContentValues values) {
        List<String> keys = new ArrayList<String>();
        keys.addAll(values.keySet());
        for (String key : keys) {
            boolean remove = false;
            Object val = values.get(key);
            if (val == null) {
                remove = true;
            } else if (val instanceof String) {
                String strVal = (String) val;
                remove = Utils.isStringEmpty(strVal);
            } else if (val instanceof Integer) {
                int intVal = (Integer) val;
                remove = intVal == 0;
            } else if (val instanceof Long) {
                long longVal = (Long) val;
                remove = longVal == 0;
            }

            if (remove) {
                values.remove(key);
            }
        }
    }

    /**
     * Build WHERE statement by object using it's table values.
     *
     * @param object Source object for WHERE statement
     * @return Text and parameters for WHERE statement
     */
    protected WhereStatement buildWhereStatement(T object) {
        WhereStatement where = new WhereStatement();
        // A positive id takes precedence and all other fields are ignored. It is a long, so it is
        // inlined directly.
        if (object.getId() > 0) {
            where.clause = "rowid=" + object.getId();
            where.args = null;
        } else {
            // get table values for object
            ContentValues data = getValues(object);

            // remove null/empty/0 Strings and numbers
            removeNullValues(data);

            // build WHERE statement manually
            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<String>();
            int size = data.size();
            int i = 1;
            for (String key : data.keySet()) {
                Object value = data.get(key);
                sb.append(key).append("=");
                // Numbers are inlined as literals and everything else is bound as a string
                // argument. For example, value "a.txt", counter 3 and type 0 give "suggestion=?
                // AND counter=3" (in key-set order) with args {"a.txt"}, and type is dropped as
                // zero.
                if (value instanceof Number) {
                    sb.append(value.toString());
                } else {
                    sb.append("?");
                    args.add(value.toString());
                }
                // " AND " goes between conditions, never after the last one.
                if (i++ < size) {
                    sb.append(" AND ");
                }
            }

            // set WHERE statement clauses
            where.clause = sb.toString();
            where.args = new String[args.size()];
            where.args = args.toArray(where.args);
        }

        return where;
    }

    /**
     * Called after creating the database.
     */
    protected abstract void onCreate(SQLiteDatabase db);

    /**
     * Called after upgrading the database from the old scheme to the new one.
     *
     * @param oldVersion The old version number
     * @param newVersion The new version number
     */
    protected abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Get readable database reference.
     *
     * @return The database reference
     */
    protected final SQLiteDatabase getReadableDatabase() {
        // The helper opens the database on first use and runs onCreate or onUpgrade at that point.
        return SEDatabase.getInstance().helper.getReadableDatabase();
    }

    /**
     * Get writable database reference.
     *
     * @return The database reference
     */
    protected final SQLiteDatabase getWritableDatabase() {
        return SEDatabase.getInstance().helper.getWritableDatabase();
    }

    /**
     * Notify content changes on the specified table.
     *
     * @param tableName The table name
     */
    public static void notifyContentChanged(String tableName) {
        // The table name travels in the "table_name" extra so receivers can filter by table.
        Intent intent = new Intent("com.velvatra.superexplorer2.ACTION_DATABASE_CONTENT_CHANGE");
        intent.putExtra("table_name", tableName);
        SEApp.get().sendBroadcast(intent);
    }

    /**
     * SQL WHERE statement.
     */
    public static class WhereStatement {

        /**
         * SQL statement clause.
         */
        String clause;

        /**
         * Where arguments array.
         */
        String[] args;

        protected WhereStatement() {
        }
    }

}
