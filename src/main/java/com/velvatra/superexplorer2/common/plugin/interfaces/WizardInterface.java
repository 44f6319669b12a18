package com.velvatra.superexplorer2.common.plugin.interfaces;

import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;

/**
 * Connection wizard of a network or cloud storage plugin.
 */
public interface WizardInterface {
    /**
     * Pages of the wizard; template holds the values of an edited connection, null for a new one.
     */
    Page[] getWizardModel(ModelCallbacks callbacks, FileSystemDescriptor template);

    /**
     * Copies the page's data into the model's descriptor after the page changed.
     */
    void onPageUpdate(Page page, String key, AbstractWizardModel model);

    /**
     * Descriptor a new connection starts from.
     */
    FileSystemDescriptor getTemplate();
}
