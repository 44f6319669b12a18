/*
 * Abstract wizard page that keeps a username and password in the page data. It counts as complete
 * only when both are non-empty, and the save flag starts true.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import android.text.TextUtils;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.ArrayList;

public abstract class CloudLoginPage extends Page {

    public static final String USERNAME_DATA_KEY = "username";
    public static final String PASSWORD_DATA_KEY = "password";

     protected CloudLoginPage(ModelCallbacks callbacks, String title, int id) {
        super(callbacks, title, id);
        mData.putBoolean("save", true);
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {

        // Only the username becomes a review item; the password is never shown in the review list.
        dest.add(new ReviewItem(ResUtils.getString(R.string.username), mData.getString(USERNAME_DATA_KEY), getKey(),
                mWeight));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(PASSWORD_DATA_KEY))
                && !TextUtils.isEmpty(mData.getString(USERNAME_DATA_KEY));
    }
}
