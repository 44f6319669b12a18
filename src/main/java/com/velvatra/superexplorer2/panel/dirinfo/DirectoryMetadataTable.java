/*
 * Maps DirectoryMetadata objects to rows of the SQLite table dirinfo for the generic Table base.
 * onCreateObject reads cursor columns by index, with index 0 as the id and the named columns after
 * it, while getValues writes them by name. Enum-backed fields are stored as ordinal plus one, so 0
 * means "none", and the sort direction is carried in the sign of sort_mode. onCreate builds the
 * table and seeds it with default rows for the pictures, camera and downloads folders.
 */
package com.velvatra.superexplorer2.panel.dirinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.velvatra.superexplorer2.common.database.Table;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.ordering.FileDateComparator;
import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;

public class DirectoryMetadataTable extends Table<DirectoryMetadata> {
    /**
     * The constant names are used directly as column names, both in the CREATE script and in
     * getValues.
     */
    public enum Columns {file_id, parent_id, file_system, sort_mode, view_mode, hidden}

    @Override
    public String getName() {
        return "dirinfo";
    }

    @Override
    public DirectoryMetadata onCreateObject(Cursor cursor) {
        DirectoryMetadata info = new DirectoryMetadata()
                .setId(cursor.getLong(0))
                .setFileId(cursor.getString(1))
                .setParentId(cursor.getString(2))
                .setFileSystemId(cursor.getLong(3))
                .setHidden(cursor.getInt(6) == 1);
        // view_mode 0 leaves the list type unset. Otherwise it is the ordinal plus one: a stored 2
        // gives ListType.values()[1].
        int mode = cursor.getInt(5);
        if (mode > 0) {
            info.setListType(ListType.values()[mode - 1]);
        }
        int sortMode = cursor.getInt(4);
        if (sortMode != 0) {
            // The magnitude of sort_mode is the Type ordinal plus one, and its sign is the
            // direction: positive gives order 0, negative gives order 1. For example, -3 yields
            // index 2 with order 1, and 0 leaves sort null.
            int index = Math.abs(sortMode) - 1;
            OrderedComparator comparator = OrderedComparator.ofType(OrderedComparator.Type.values()[index]);
            comparator.setOrder(sortMode > 0 ? 0 : 1);
            info.setSort(comparator);
        }
        return info;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ContentValues getValues(DirectoryMetadata object) {
        ContentValues values = new ContentValues();
        values.put(Columns.file_id.name(), object.getFileId());
        values.put(Columns.parent_id.name(), object.getParentId());
        values.put(Columns.file_system.name(), object.getFileSystemId());
        // This is the inverse of the decoding in onCreateObject. A comparator with ordinal 2 and
        // order 1 becomes 3 and is then negated to -3; no comparator stores 0.
        int sortMode = object.getSort() != null ? object.getSort().getType().ordinal() + 1 : 0;
        if (object.getSort() != null && object.getSort().getOrder() == 1) {
            sortMode *= -1;
        }
        values.put(Columns.sort_mode.name(), sortMode);
        // Uses the same offset as sort_mode, so that 0 can mean "no list type" and ordinal 0 is
        // still stored as 1.
        values.put(Columns.view_mode.name(), object.getListType() == null ? 0 : object.getListType().ordinal() + 1);
        values.put(Columns.hidden.name(), object.isHidden() ? 1 : 0);
        return values;
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {
        // The columns carry no declared types, and UNIQUE(file_id, file_system) allows one row per
        // folder per file system. A second insert for the same pair fails, and db.insert then
        // returns -1 instead of throwing.
        String script = String.format("CREATE TABLE %s (%s, %s, %s, %s, %s, %s, UNIQUE(%s, %s))",
                "dirinfo", Columns.file_id, Columns.parent_id, Columns.file_system, Columns.sort_mode,
                Columns.view_mode, Columns.hidden, Columns.file_id, Columns.file_system);
        db.execSQL(script);
        // prefill with default values
        DirectoryMetadata pictures = new DirectoryMetadata()
                .setFileSystemId(LocalStorage.LOCAL_DESCRIPTOR.getId())
                .setFileId(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        .getAbsolutePath());
        // One object is reused for all four rows. getValues copies its current state into a fresh
        // ContentValues, so changing fileId afterwards does not alter rows already inserted.
        pictures.setListType(ListType.GALLERY).setSort(new FileDateComparator<>(1));
        db.insert("dirinfo", null, getValues(pictures));
        // Camera subfolders are built by appending a fixed name to the public DCIM path.
        pictures.setFileId(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath() + "/100MEDIA");
        pictures.setListType(ListType.GALLERY).setSort(new FileDateComparator<>(1));
        db.insert("dirinfo", null, getValues(pictures));
        pictures.setFileId(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath() + "/Camera");
        pictures.setListType(ListType.GALLERY).setSort(new FileDateComparator<>(1));
        db.insert("dirinfo", null, getValues(pictures));
        pictures.setFileId(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath());
        // Downloads gets the detailed list, while the three image folders above get the gallery
        // layout.
        pictures.setListType(ListType.DETAILED).setSort(new FileDateComparator<>(1));
        db.insert("dirinfo", null, getValues(pictures));
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {

    }
}
