/*
 * Keeps a plugin-run login step's state in the page data. init seeds it from a stored connection,
 * isCompleted reads only the completion flag, the review list shows the username, and the page's
 * screen is a WizardFragmentIPC built from the page key.
 */
package com.velvatra.superexplorer2.common.plugin.ipc;

import android.app.Fragment;
import android.text.TextUtils;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.ReviewItem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.ArrayList;

/**
 * Wizard page (id 7) whose login is performed by the plugin service; WizardFragmentIPC stores
 * "username", "password" and "completed" in the page data.
 */
public class CustomLoginPageIPC extends Page {
    private final NetworkStoragePlugin mInterface;

    public CustomLoginPageIPC(ModelCallbacks callbacks, String title, NetworkStoragePlugin pluginInterface) {
        super(callbacks, title, 7);
        mInterface = pluginInterface;
    }

    public NetworkStoragePlugin getInterface() {
        return mInterface;
    }

    /**
     * Takes the login of an edited connection; a stored username counts as logged in.
     */
    public void init(FileSystemDescriptor descriptor) {
        mData.putString("username", descriptor.getUsername());
        mData.putString("password", descriptor.getPassword());
        // TextUtils.isEmpty counts null and "" alike, so a new connection with no username starts
        // incomplete and must log in through the plugin.
        mData.putBoolean("completed", !TextUtils.isEmpty(descriptor.getUsername()));
    }

    @Override
    public boolean isCompleted() {
        return mData.getBoolean("completed");
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // The password is kept in the page data but never shown in the review list.
        dest.add(new ReviewItem(ResUtils.getString(R.string.username), mData.getString("username"),
                getKey(), mWeight));
    }

    @Override
    public Fragment createFragment() {
        // The fragment gets only this page's key and a login title, not the page object itself.
        return WizardFragmentIPC.create(getKey(), ResUtils.getString(R.string.login));
    }
}
