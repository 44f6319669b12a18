/*
 * Loads the storages to display on a background thread: local storages (optionally refreshed
 * first) and mass storages from the OTG manager, followed by the rows of the storages table.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.os.AsyncTask;

import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.filesystem.usb.OTGManager;
import com.velvatra.superexplorer2.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

public class StorageLoader extends AsyncTask<Void, Void, List<StorageDevice>> {

    private final boolean mOnlyRemote;
    private final boolean mRefreshLocal;

    public StorageLoader() {
        this(false);
    }

    public StorageLoader(boolean onlyRemote) {
        this(onlyRemote, false);
    }

    public StorageLoader(boolean onlyRemote, boolean refreshLocal) {
        mOnlyRemote = onlyRemote;
        mRefreshLocal = refreshLocal;
    }

    @Override
    protected List<StorageDevice> doInBackground(Void... params) {
        List<StorageDevice> storages = new ArrayList<>();

        // When only remote storages are wanted, the local refresh and OTG lookup are skipped.
        if (!mOnlyRemote) {
            if (mRefreshLocal) {
                StorageManager.getInstance().refresh();
            }
            storages.addAll(StorageManager.getInstance().getAvailableStorages());

            // The first available storage is the root storage
            if (!Preferences.showsRootStorage()) {
                // Relies on the finder placing the root storage first in the available list.
                storages.remove(0);
            }

            storages.addAll(OTGManager.getInstance().getMassStorages());
        }

        // Table rows always follow the local entries, even when remote-only.
        storages.addAll(((StoragesTable) SEDatabase.getInstance().getTable("storages")).select());
        return storages;
    }
}
