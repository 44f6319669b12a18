/*
 * Final wizard step that checks the entered connection. The descriptor is taken from the wizard
 * model in onCreate. A click resolves the selected plugin, creates its file system and reads its
 * quota on a worker thread. Results come back through onVerified or onFail, which post UI updates
 * to the button. A verified state survives recreation only while the descriptor is unchanged.
 */
package com.velvatra.superexplorer2.common.wizard;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.velvatra.superexplorer2.NetworkConnectionWizardModel;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.ipc.AsyncFileSystem;
import com.velvatra.superexplorer2.common.wizard.ui.WizardFragment;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

public class VerifyFragment extends WizardFragment implements View.OnClickListener {
    VerifyFragmentCallback callback;
    CircularProgressButton progressButton;
    FileSystemDescriptor descriptor;
    /**
     * Set on the quota thread in onVerified and read on the UI thread by onClick.
     */
    private boolean verified;
    private RemoteStorage remoteStorage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        descriptor = buildDescriptor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(R.layout.wizard_fragment_page_verify, container, false);

        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.almost_done);
        progressButton = (CircularProgressButton) rootView.findViewById(R.id.button);
        progressButton.setOnClickListener(this);

        if (savedInstanceState != null) {
            FileSystemDescriptor savedDescriptor = savedInstanceState.getParcelable("saved_descriptor");

            // The saved result is restored only when the descriptor rebuilt in onCreate still
            // deep-equals the saved one; if earlier pages changed the settings, the old
            // verification no longer applies and the button is reset.
            if (savedDescriptor != null && savedDescriptor.deepEquals(descriptor)) {
                descriptor = savedDescriptor;
                verified = savedInstanceState.getBoolean("completed");
                remoteStorage = savedInstanceState.getParcelable("storage");
            } else {
                resetState();
            }
        }
        return rootView;
    }

    public void setReceiver(VerifyFragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // This saved descriptor is what onCreateView compares with the rebuilt one.
        bundle.putParcelable("saved_descriptor", descriptor.copy());
        bundle.putBoolean("completed", verified);
        bundle.putParcelable("storage", remoteStorage);
    }

    /**
     * Reuses the model's descriptor object when there is one. The plugin identifier is always set
     * from the selected plugin. An empty display name falls back to the server, so an empty name
     * with server files1 becomes files1.
     */
    private FileSystemDescriptor buildDescriptor() {
        NetworkConnectionWizardModel wizardModel = (NetworkConnectionWizardModel) mWizardModel;
        String id = wizardModel.getSelectedPluginIdentifier();
        FileSystemDescriptor fd = wizardModel.getFD();

        if (fd == null) {
            fd = new FileSystemDescriptor();
        }

        fd.setPluginIdentifier(Identifier.decode(id));
        if (Utils.isStringEmpty(fd.getDisplayName())) {
            fd.setDisplayName(fd.getServer());
        }
        return fd;
    }

    @SuppressWarnings("unchecked")
    private void verifyFileDescriptor() {
        progressButton.startIndeterminate();

        String id = ((NetworkConnectionWizardModel) mWizardModel).getSelectedPluginIdentifier();
        NetworkStoragePlugin networkPlugin =
                (NetworkStoragePlugin) PluginRegistry.getInstance().getPluginInterface(Identifier.decode(id));

        // Second fallback: when both the display name and the server were empty, the plugin label
        // becomes the name.
        if (Utils.isStringEmpty(descriptor.getDisplayName())) {
            descriptor.setDisplayName(networkPlugin.getLabel().toString());
        }

        // Async plugins deliver the file system later to VerifyFragmentReceiver; other plugins
        // create it here on the calling thread. Both paths then read the quota through getQuota.
        if (networkPlugin instanceof AsyncFileSystem) {
            ((AsyncFileSystem) networkPlugin).createFileSystem(descriptor,
                    new VerifyFragmentReceiver(this, networkPlugin));
        } else {
            FileSystem fs = networkPlugin.createFileSystem(descriptor);
            getQuota(networkPlugin, fs);
        }
    }

    final void getQuota(NetworkStoragePlugin networkPlugin, FileSystem fs) {
        new VerifyFragmentQuotaThread(this, fs, networkPlugin).start();
    }

    void onVerified(RemoteStorage remoteStorage) {
        this.verified = true;
        this.remoteStorage = remoteStorage;
        // The button and callback are touched only inside the posted runnable, because this method
        // runs on the quota thread.
        progressButton.post(new VerifyFragmentVerifiedRunnable(this, remoteStorage));
    }

    void onFail(String reason) {
        progressButton.post(new VerifyFragmentFailRunnable(this, reason));
    }

    @Override
    protected Drawable getHintIcon() {
        return getActivity().getResources().getDrawable(R.drawable.ic_error);
    }

    @Override
    public void onClick(View v) {
        if (progressButton.isIdle()) {
            verifyFileDescriptor();
        } else if (progressButton.getProgress() < 0) {
            progressButton.stopIndeterminate();
            progressButton.setIdleText(ResUtils.getString(R.string.retry));
            setHint(null);
        } else if (verified && callback != null) {
            callback.onSubmit();
        }
    }

    public FileSystemDescriptor getDescriptor() {
        return descriptor;
    }

    public RemoteStorage getRemoteStorage() {
        return remoteStorage;
    }

    public boolean isVerified() {
        return verified;
    }

    private void resetState() {
        progressButton.setSaveEnabled(false);
        progressButton.stopIndeterminate();
        verified = false;
    }
}
