/*
 * Branch page that differs from BranchPage only in showing a RootFragment to edit its choice.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import android.app.Fragment;

import com.velvatra.superexplorer2.common.wizard.ui.RootFragment;

public class RootPage extends BranchPage {
    public RootPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return RootFragment.create(getKey());
    }
}
