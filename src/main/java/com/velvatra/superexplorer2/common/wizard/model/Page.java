/*
 * Base wizard step that holds its entered values in a Bundle and finds itself in the page tree by
 * a key built from its parent key and title. Subclasses define completion, review rows and the
 * fragment that edits them. Every data change is reported through the ModelCallbacks given at
 * construction.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class Page {

    /**
     * Shared bundle keys under which simple pages store their chosen value, its display label and
     * its index.
     */
    public static final String SIMPLE_DATA_KEY = "_";
    public static final String SIMPLE_DATA_LABEL = "l";
    public static final String SIMPLE_DATA_INDEX = "i";

    protected Bundle mData;
    private int mId;
    protected String mParentKey;
    protected int mWeight;
    protected ModelCallbacks mCallbacks;
    protected String mTitle;
    protected boolean mRequired = false;
    private String mHintText;
    private Page mDependency;

    public Page(ModelCallbacks callbacks, String title, int id) {
        mData = new Bundle();
        mCallbacks = callbacks;
        mTitle = title;
        mId = id;
    }

    public Page(ModelCallbacks callbacks, String title) {
        this(callbacks, title, 0);
    }

    public Page setHintText(String hint) {
        mHintText = hint;
        return this;
    }

    public String getHint() {
        return mHintText;
    }

    public int getId() {
        return mId;
    }

    public Page getDependency() {
        return mDependency;
    }

    public Page setDependency(Page dependency) {
        mDependency = dependency;
        return this;
    }

    public AbstractWizardModel getModel() {
        return mCallbacks.onGetModel();
    }

    public Bundle getData() {
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isRequired() {
        return mRequired;
    }

    void setParentKey(String parentKey) {
        mParentKey = parentKey;
    }

    public Page findByKey(String key) {
        return (getKey().equals(key)) ? this : null;
    }

    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        dest.add(this);
    }

    /**
     * The key is "parent:title", with an empty parent part when none is set. Title "Port" under
     * parent "b" gives "b:Port"; with no parent it gives ":Port".
     */
    public String getKey() {
        return String.format("%s:%s", (mParentKey == null) ? "" : mParentKey,
                mTitle);
    }

    /**
     * The given bundle becomes this page's data store, and then listeners are told with a null
     * field key.
     */
    public void resetData(Bundle data) {
        mData = data;
        notifyDataChanged(null);
    }

    public void notifyDataChanged(String mDisplayKey) {
        mCallbacks.onPageDataChanged(this, mDisplayKey);
    }

    public abstract boolean isCompleted();

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    public Page setWeight(int weight) {
        mWeight = weight;
        return this;
    }

    public abstract Fragment createFragment();
}
