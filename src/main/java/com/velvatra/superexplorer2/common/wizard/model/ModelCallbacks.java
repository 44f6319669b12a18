/*
 * Callbacks that pages use to report data and tree changes and to reach their model.
 */
package com.velvatra.superexplorer2.common.wizard.model;

public interface ModelCallbacks {

    void onPageTreeChanged();

    void onPageDataChanged(Page page, String mDisplayKey);

    AbstractWizardModel onGetModel();
}
