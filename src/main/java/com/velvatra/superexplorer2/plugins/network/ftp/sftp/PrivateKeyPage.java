/*
 * Wizard page model for SSH key authentication that keeps the username under "username" and the
 * key text under "_", and hands its own key to PrivateKeyFragment.
 */
package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import android.app.Fragment;

import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.ReviewItem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;

public class PrivateKeyPage extends Page {
    public static final String KEY_TYPE_KEY = "key_type";
    private boolean mEditMode;

    public PrivateKeyPage(ModelCallbacks mc, String title, int id) {
        super(mc, title, id);
    }

    public Fragment createFragment() {
        return PrivateKeyFragment.create(getKey());
    }

    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem("Username", mData.getString("username"), getKey()));
        dest.add(new ReviewItem(getTitle(), "Private key", getKey()));
    }

    /**
     * Complete only when both the key and the username are non-empty, so a key that fails
     * verification (stored as null) blocks the page.
     */
    public boolean isCompleted() {
        return (Utils.isStringEmpty(mData.getString("_")) || Utils.isStringEmpty(mData.getString("username"))) ? false : true;
    }

    /**
     * Loads the descriptor's username and stored password string into the page and turns on edit
     * mode, which makes the fragment show the key-hidden label.
     */
    public void init(FileSystemDescriptor fsd) {
        mData.putString("username", fsd.getUsername());
        mData.putString("_", fsd.getPassword());
        mEditMode = true;
    }

    public boolean isInEditMode() {
        return mEditMode;
    }
}
