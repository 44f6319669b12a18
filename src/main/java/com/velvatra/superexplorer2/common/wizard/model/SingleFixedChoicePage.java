/*
 * Page offering a fixed list of options, one of which is selected. Options, labels, icons and
 * hints are parallel lists indexed by position. Labels fall back to the option text when none are
 * set, and icons or hints read as null past the end of their lists. A selection is stored as three
 * data entries (the value, its index and its label), and the review row shows the label.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.velvatra.superexplorer2.common.wizard.ui.SingleChoiceFragment;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class SingleFixedChoicePage extends Page {
    protected ArrayList<String> options;
    protected ArrayList<String> labels;
    protected ArrayList<Drawable> icons;
    protected ArrayList<String> hints;
    /**
     * When false, getReviewItems adds no row for this page.
     */
    protected boolean includeReview;

    public SingleFixedChoicePage(ModelCallbacks callbacks, String title, int id) {
        super(callbacks, title, id);
        options = new ArrayList<String>();
        labels = new ArrayList<String>();
        icons = new ArrayList<Drawable>();
        hints = new ArrayList<String>();
        includeReview = true;
    }

    @Override
    public Fragment createFragment() {
        return SingleChoiceFragment.create(getKey());
    }

    public String getOptionAt(int position) {
        return options.get(position);
    }

    public String getLabelAt(int index)
    {
        // Labels apply only once the list is non-empty; with none set, position 1 of options x,y
        // reads "y".
        return labels.isEmpty() ? options.get(index) : labels.get(index);
    }

    public String getHintAt(int index) {
        return (index >= hints.size()) ? null : hints.get(index);
    }

    public Drawable getIconAt(int position) {
        return (position >= icons.size()) ? null : icons.get(position);
    }

    public int getOptionCount() {
        return options.size();
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        if (includeReview) {
            dest.add(new ReviewItem(getTitle(), mData.getString(SIMPLE_DATA_LABEL), getKey(), mWeight));
        }
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
    }

    public SingleFixedChoicePage setChoices(String... choices) {
        options.addAll(Arrays.asList(choices));
        return this;
    }

    /**
     * Empty or null values are ignored. A value must be among the options, because its index is
     * used to look up the label.
     */
    public SingleFixedChoicePage setValue(String value) {

        if (!Utils.isStringEmpty(value)) {
            mData.putString(SIMPLE_DATA_KEY, value);
            int pos = options.indexOf(value);
            mData.putInt(SIMPLE_DATA_INDEX, pos);
            setLabelAt(pos);
        }
        return this;
    }

    /**
     * Does nothing when there are no options. The position must be within the options and, if
     * labels exist, within the labels.
     */
    public SingleFixedChoicePage setValueAtPosition(int position) {
        if (!options.isEmpty()) {
            mData.putString(SIMPLE_DATA_KEY, options.get(position));
            mData.putInt(SIMPLE_DATA_INDEX, position);
            setLabelAt(position);
        }
        return this;
    }

    private void setLabelAt(int index) {
        String label = labels.isEmpty() ? options.get(index) : labels.get(index);
        mData.putString(SIMPLE_DATA_LABEL, label);
    }

    public SingleFixedChoicePage setIncludeReview(boolean includeReview) {
        this.includeReview = includeReview;
        return this;
    }
}
