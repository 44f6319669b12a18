/*
 * Base class for components hosted by PluginService. It carries the plugin identifier that
 * getDelegate matches against, and it holds the service interface from onBind until onUnbind
 * clears it.
 */
package com.velvatra.superexplorer2.common.plugin;

import android.content.Intent;

import com.velvatra.superexplorer2.common.plugin.PluginService.PluginServiceInterface;

public abstract class PluginServiceDelegate {

    private Identifier mIdentifier;
    protected PluginServiceInterface mServiceInterface;

    public PluginServiceDelegate(Identifier identifier) {
        mIdentifier = identifier;
    }

    public Identifier getPluginIdentifier() {
        return mIdentifier;
    }

    public void onStartCommand(Intent intent, int flags, int startId) {
    }

    public void onBind(PluginServiceInterface pluginServiceInterface) {
        mServiceInterface = pluginServiceInterface;
    }

    /**
     * Returning true lets the given delegate take over; this one then receives onUnbind and loses
     * its service interface.
     */
    public abstract boolean onBindOtherComponent(PluginServiceDelegate delegate);

    public void onUnbind() {
        mServiceInterface = null;
    }

    public void onReject() {
    }

    public void onDestroy() {
    }
}
