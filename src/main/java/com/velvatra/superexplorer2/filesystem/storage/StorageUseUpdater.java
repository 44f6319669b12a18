/*
 * Increments one remote storage's usage count on a background thread and writes it back through
 * the storages table, logging whether the update succeeded.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.os.AsyncTask;

import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.util.SELog;

public class StorageUseUpdater extends AsyncTask<RemoteStorage, Void, Void> {
    @Override
    protected Void doInBackground(RemoteStorage... p) {
        // Only the first argument is used.
        RemoteStorage ds = p[0];
        ds.setUsageCount(ds.getUsageCount() + 1);
        boolean b = ((StoragesTable)SEDatabase.getInstance().getTable("storages")).update(ds, false);
        if (b)
            SELog.d();
        else
            SELog.w("Unable to update usage count");
        return null;
    }
}
