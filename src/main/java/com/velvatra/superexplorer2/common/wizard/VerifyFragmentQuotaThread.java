/*
 * Worker thread that tests the connection. It opens the file system with the fragment's descriptor
 * and reads the quota of the root path. It then wraps the plugin, descriptor and space figures in
 * a RemoteStorage and passes it to onVerified. An SEException is logged instead, and its message
 * goes to onFail.
 */
package com.velvatra.superexplorer2.common.wizard;

import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.filesystem.CommonOpenCallback;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;
import com.velvatra.superexplorer2.util.SELog;

class VerifyFragmentQuotaThread extends Thread {
    final VerifyFragment fragment;
    final FileSystem system;
    final NetworkStoragePlugin plugin;

    VerifyFragmentQuotaThread(VerifyFragment fragment, FileSystem system, NetworkStoragePlugin plugin) {
        this.fragment = fragment;
        this.system = system;
        this.plugin = plugin;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        try {
            system.openFileSystem(new CommonOpenCallback(fragment.descriptor));
            Quota quota = system.getQuota("/");
            RemoteStorage remoteStorage =
                    new RemoteStorage(plugin).setFileSystem(fragment.descriptor)
                            .setTotalSpace(quota.getTotalSpace()).setUsedSpace(quota.getUsedSpace());
            fragment.onVerified(remoteStorage);
        } catch (SEException e) {
            SELog.w(e);
            String reason = e.getMessage();

            fragment.onFail(reason);
        }
        finally {
            // Runs after success and failure alike, so the file system opened for this check is
            // closed either way.
            system.close();
        }
    }
}
