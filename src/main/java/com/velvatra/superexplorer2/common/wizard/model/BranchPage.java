/*
 * A single-choice page whose options each lead to their own list of child pages, so the pages that
 * follow depend on the chosen option. Each Branch records an option value with its label, icon and
 * pages, and that value is also added to the inherited options list. The flattened sequence
 * includes only the chosen branch's pages. A new selection announces a tree change before the data
 * change.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class BranchPage extends SingleFixedChoicePage {

    private List<Branch> branches;

    public BranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title, 0);
        branches = new ArrayList<Branch>();
    }

    public BranchPage addBranch(String branchName, Page... children) {
        return addBranch(branchName, branchName, null, children);
    }

    /**
     * Children get the branch value as their parent key, so their keys start with that value.
     */
    public BranchPage addBranch(String value, String label, Drawable icon, Page... children)
    {
        PageList childList = new PageList(children);
        for (Page child : childList) {
            child.setParentKey(value);
        }

        Branch branch = new Branch(value, label, icon, childList);
        branches.add(branch);
        options.add(value);
        return this;
    }

    public BranchPage addBranch(String value) {
        Branch branch = new Branch(value, new PageList());
        branches.add(branch);
        options.add(value);
        return this;
    }

    private static class Branch {
        public String option;
        public String label;
        public Drawable icon;
        public PageList pages;

        Branch(String option, PageList pages) {
            this.option = option;
            this.pages = pages;
            this.label = option;
        }

        Branch(String option, String label, Drawable icon, PageList pages)
        {
            this.option = option;
            this.pages = pages;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Children of every branch are re-keyed to this page's own key, which replaces the
     * branch-value parent keys set in addBranch.
     */
    @Override
    void setParentKey(String parentKey) {
        super.setParentKey(parentKey);
        String myKey = getKey();
        for (Branch branch : branches) {
            for (Page page : branch.pages) {
                page.setParentKey(myKey);
            }
        }
    }

    @Override
    public Page findByKey(String key) {
        if (getKey().equals(key))
            return this;

        for (Branch branch : branches) {
            Page found = branch.pages.findByKey(key);
            if (found != null)
                return found;
        }

        return null;
    }

    /**
     * The selected value is compared with each branch option, and only the first match adds its
     * pages. For example, with branches "a" and "b" and "b" selected, dest receives this page and
     * then b's pages. With nothing selected, it receives only this page.
     */
    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        super.flattenCurrentPageSequence(dest);
        String displayValueStored = mData.getString(SIMPLE_DATA_KEY);
        for (Branch branch : branches) {
            if (branch.option.equals(displayValueStored)) {
                branch.pages.flattenCurrentPageSequence(dest);
                break;
            }
        }
    }

    /**
     * These accessors read the branches list, so positions index branches in the order they were
     * added.
     */
    @Override
    public String getOptionAt(int position) {
        return branches.get(position).option;
    }

    @Override
    public Drawable getIconAt(int position) {
        return branches.get(position).icon;
    }

    @Override
    public String getLabelAt(int index)
    {
        return branches.get(index).label;
    }
    @Override
    public int getOptionCount() {
        return branches.size();
    }

    @Override
    public void notifyDataChanged(String newDisplayValue) {
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged(newDisplayValue);
    }
}
