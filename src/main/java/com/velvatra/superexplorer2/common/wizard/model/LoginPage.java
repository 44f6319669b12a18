/*
 * Wizard page that edits login credentials for a FileSystemDescriptor. init copies the username
 * and password into the page data, LoginFragment edits them, and fillData writes the field for a
 * given key back to the descriptor. The descriptor's password mode is then recomputed from whether
 * a password exists and whether the save flag is set.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import android.app.Fragment;
import android.text.TextUtils;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.wizard.ui.LoginFragment;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;

public class LoginPage extends Page {

    public static final String USERNAME_DATA_KEY = "username";
    public static final String PASSWORD_DATA_KEY = "password";
    public static final String SAVE_DATA_KEY = "save";

    public LoginPage(ModelCallbacks callbacks, String title, int id) {
        super(callbacks, title, id);
        mData.putBoolean(SAVE_DATA_KEY, true);
    }

    @Override
    public Fragment createFragment() {
        return LoginFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {

        dest.add(new ReviewItem(ResUtils.getString(R.string.username), mData.getString(USERNAME_DATA_KEY), getKey(),
                mWeight));
        final String password = mData.getString(PASSWORD_DATA_KEY);
        // An empty password adds no review item, so the review shows only the username.
        if (!Utils.isStringEmpty(password)) {
            dest.add(new ReviewItem(ResUtils.getString(R.string.password),
                    password, getKey(), mWeight));
        }
    }

    @Override
    public boolean isCompleted() {
        // Only the username is required; a blank password still completes the page.
        return !TextUtils.isEmpty(mData.getString(USERNAME_DATA_KEY));
    }

    public void init(FileSystemDescriptor descriptor) {
        mData.putString(USERNAME_DATA_KEY, descriptor.getUsername());
        mData.putString(PASSWORD_DATA_KEY, descriptor.getPassword());
        // password mode 1: password is not stored
        if (descriptor.getPasswordMode() == 1)
        {
            mData.putBoolean(SAVE_DATA_KEY, false);
        }
    }

    public void fillData(FileSystemDescriptor descriptor, String mDisplayKey) {
        if (mDisplayKey == USERNAME_DATA_KEY) {
            descriptor.setUsername(mData.getString(USERNAME_DATA_KEY));
        } else if (mDisplayKey == PASSWORD_DATA_KEY) {
            setPassword(descriptor, mData.getString(PASSWORD_DATA_KEY));
            setPasswordMode(descriptor);
        } else {
            setPasswordMode(descriptor);
        }
    }

    protected void setPassword(FileSystemDescriptor descriptor, String password) {
        descriptor.setPassword(password);
    }

    /**
     * Mode 0 means the descriptor has no password, 1 means it has one but saving is off, and 2
     * covers every other case, so a set password with save true gives 2. The mode reads the
     * descriptor's password, so setPassword has to run first for a new value to count.
     */
    void setPasswordMode(FileSystemDescriptor descriptor) {
        if (Utils.isStringEmpty(descriptor.getPassword())) {
            descriptor.setPasswordMode(0);
        }
        else if (!mData.getBoolean(LoginPage.SAVE_DATA_KEY)) {
            descriptor.setPasswordMode(1);
        } else {
            descriptor.setPasswordMode(2);
        }
    }
}
