package com.velvatra.superexplorer2.common.database;

/**
 * Implemented by stored rows. An id of 0 or less means the row is not yet stored, and
 * buildWhereStatement then matches by field values instead.
 */
public interface TableRow {

    /**
     * Get row ID.
     *
     * @return Database ID
     */
    public long getId();

    /**
     * Set row ID.
     *
     * @param id Database ID
     */
    public <T extends TableRow> T setId(long id);

}
