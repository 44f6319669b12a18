/*
 * Free-text page that keeps one string under SIMPLE_DATA_KEY, shows it as its review row and
 * counts as complete once it is non-empty.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import android.app.Fragment;
import android.text.TextUtils;

import com.velvatra.superexplorer2.common.wizard.ui.SingleInputFragment;

import java.util.ArrayList;

public class SingleInputPage extends Page {

    public SingleInputPage(ModelCallbacks callbacks, String title, int id) {
        super(callbacks, title, id);
    }

    /**
     * Stores the value directly without notifying listeners, and a null or empty value leaves the
     * page incomplete.
     */
    public SingleInputPage setValue(String value) {
        getData().putString(SIMPLE_DATA_KEY, value);
        return this;
    }

    @Override
    public Fragment createFragment() {
        return SingleInputFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getTitle(), mData.getString(SIMPLE_DATA_KEY), getKey(), mWeight));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
    }
}
