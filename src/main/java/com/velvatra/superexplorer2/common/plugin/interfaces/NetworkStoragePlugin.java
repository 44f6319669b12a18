/*
 * Storage plugin whose subclasses must also supply a WizardInterface, the only member it adds to
 * StoragePlugin.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;

public abstract class NetworkStoragePlugin extends StoragePlugin {

    public NetworkStoragePlugin(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    public abstract WizardInterface getWizardInterface();
}
