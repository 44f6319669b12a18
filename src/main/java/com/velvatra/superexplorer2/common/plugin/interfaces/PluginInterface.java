/*
 * Common base of plugin interfaces. It binds each interface to its owning Plugin and the
 * Identifier it was created for, and subclasses must supply a display label.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;

public abstract class PluginInterface {

    private Plugin mPlugin;
    private Identifier mIdentifier;

    public PluginInterface(Plugin plugin, Identifier identifier) {
        mPlugin = plugin;
        mIdentifier = identifier;
    }

    public Plugin getPlugin() {
        return mPlugin;
    }

    public Identifier getIdentifier() {
        return mIdentifier;
    }

    public abstract CharSequence getLabel();
}
