/*
 * Plugin interface that is also a menu entry and can be launched in two ways: from a Context, or
 * by PluginService with a service interface and the intent that started it.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import android.content.Context;
import android.content.Intent;

import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginService.PluginServiceInterface;

public abstract class GeneralPurposePlugin extends PluginInterface implements MenuInterface {

    public GeneralPurposePlugin(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    @Override
    public long getId() {
        // General purpose plugins report menu id 0 unless a subclass overrides it.
        return 0;
    }

    public abstract void launch(Context context);

    /**
     * PluginService calls this from onStartCommand and logs anything it throws.
     */
    public abstract void launch(PluginServiceInterface pluginServiceInterface, Intent intent);
}
