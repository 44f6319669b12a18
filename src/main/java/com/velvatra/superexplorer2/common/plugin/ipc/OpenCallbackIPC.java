/*
 * Exposes a local OpenCallback as an IOpenCallback binder stub, so a plugin in another process can
 * ask for a password; each request is forwarded to the wrapped callback.
 */
package com.velvatra.superexplorer2.common.plugin.ipc;

import android.os.RemoteException;

import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.filesystem.IOpenCallback;
import com.velvatra.superexplorer2.filesystem.OpenCallback;

public class OpenCallbackIPC extends IOpenCallback.Stub {
    private OpenCallback mOpenCallback;

    public OpenCallbackIPC(OpenCallback openCallback) {
        mOpenCallback = openCallback;
    }

    @Override
    public String getPassword(String hash) throws RemoteException {
        String password = null;
        try {
            password = mOpenCallback.getPassword(hash);
        } catch (SEInterruptedException e) {
            // interrupted: no password is returned
        }
        return password;
    }
}
