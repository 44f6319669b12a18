/*
 * Wizard step whose single button logs in through a plugin's remote service. onCreate binds to the
 * service named by the page's cloud interface, and onServiceConnected stores its INetworkInterface
 * proxy. A click passes the model's FileSystemDescriptor and mCallback to login. The callback's
 * result is merged into that descriptor and the page data on SEApp.handler(), and onDestroy
 * unbinds.
 */
package com.velvatra.superexplorer2.common.plugin.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.velvatra.superexplorer2.NetworkConnectionWizardModel;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.plugin.INetworkInterface;
import com.velvatra.superexplorer2.common.wizard.ui.SingleButtonFragment;
import com.velvatra.superexplorer2.common.wizard.ui.WizardFragment;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

public class WizardFragmentIPC extends SingleButtonFragment {
    /**
     * Null until the service connects, and null again after it disconnects or the fragment is
     * destroyed.
     */
    INetworkInterface mInterface;
    private boolean mBound;

    public static WizardFragmentIPC create(String wizardTitle, String buttonText) {
        Bundle buttonData = new Bundle();
        // The button text travels in the fragment arguments under "message".
        buttonData.putString("message", buttonText);
        return (WizardFragmentIPC) WizardFragment.create(wizardTitle, WizardFragmentIPC.class, buttonData);
    }


    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mInterface = INetworkInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mInterface = null;
        }
    };

    private IWizardCallback mCallback = new IWizardCallback.Stub() {
        @Override
        public void onResult(Status status) throws RemoteException {
            try {
                // getResult may throw SEException. It is reported through onFail rather than
                // thrown back across the binder call.
                FileSystemDescriptor data = (FileSystemDescriptor) status.getResult();
                resetData(data);
            } catch (SEException e) {
                onFail(e.getMessage(), e);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPage must be a CustomLoginPageIPC whose interface is a CloudPluginIPC. That interface's
        // intent picks the service to bind.
        Intent intent = ((CloudPluginIPC) ((CustomLoginPageIPC) mPage).getInterface()).getServiceIntent();
        mBound = getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            SELog.e("Can't bind to plugin service");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBound) {
            // Unbinds whenever the bind request succeeded.
            mBound = false;
            mInterface = null;
            getActivity().unbindService(mServiceConnection);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            FileSystemDescriptor fd = ((NetworkConnectionWizardModel) onGetModel()).getFD();
            // The field is read once, so the null check and the login call use the same reference
            // even if the connection drops in between.
            INetworkInterface networkInterface = mInterface;
            // A click before onServiceConnected is only logged, and nothing is retried.
            if (networkInterface == null) {
                SELog.e("Plugin service is not connected");
                return;
            }
            networkInterface.login(fd, mCallback);
        } catch (RemoteException e) {
            onFail(e.getMessage(), e);
        }
    }

    void resetData(final FileSystemDescriptor result) {
        // The work is posted to SEApp.handler() rather than run on the thread that delivered the
        // callback.
        SEApp.handler().post(new Runnable() {
            @Override
            public void run() {
                onSuccessWithMessage("You are logged into " + ((CustomLoginPageIPC) mPage).getInterface().getLabel());
                FileSystemDescriptor fd = ((NetworkConnectionWizardModel) onGetModel()).getFD();
                applyChanges(result, fd);
                mPage.getData().putString("username", result.getUsername());
                mPage.getData().putString("password", result.getPassword());
                mPage.getData().putBoolean("completed", true);
                // Only the "username" key is announced, after all three keys are written.
                mPage.notifyDataChanged("username");
            }
        });
    }

    void applyChanges(FileSystemDescriptor result, FileSystemDescriptor fd) {
        // Server, path and extra are copied only when the plugin returned a non-empty value, so
        // blank fields keep what the descriptor already had. Connection mode and type are always
        // overwritten.
        if (!Utils.isStringEmpty(result.getServer())) {
            fd.setServer(result.getServer());
        }
        if (!Utils.isStringEmpty(result.getPath())) {
            fd.setPath(result.getPath());
        }
        if (!Utils.isStringEmpty(result.getExtra())) {
            fd.setExtra(result.getExtra());
        }
        fd.setConnectionMode(result.getConnectionMode());
        fd.setConnectionType(result.getConnectionType());
    }
}
