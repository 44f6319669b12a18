/*
 * Bridges async file system creation to the quota check by passing the delivered file system to
 * getQuota. Any exception, including one thrown while fetching the result, is logged and reported
 * through onFail, so the button leaves its in-progress state.
 */
package com.velvatra.superexplorer2.common.wizard;

import com.velvatra.superexplorer2.common.interfaces.AsyncResult;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.util.SELog;

class VerifyFragmentReceiver extends AsyncResultReceiver<FileSystem> {
    final VerifyFragment fragment;
    final NetworkStoragePlugin plugin;

    VerifyFragmentReceiver(VerifyFragment fragment, NetworkStoragePlugin plugin) {
        this.fragment = fragment;
        this.plugin = plugin;
    }

    @Override
    public void onResultReceived(AsyncResult<FileSystem> asyncResult) {
        try {
            fragment.getQuota(plugin, asyncResult.getResult());
        } catch (Exception e) {
            SELog.e(e);
            fragment.onFail(e.getMessage());
        }
    }

}
