/*
 * Registers the WebDAV family of network storage interfaces with the plugin host. The plugin
 * reports two types and exposes three interfaces, all under type 2. getInterface turns the
 * interface index of an Identifier into a new Yandex, ownCloud or plain WebDAV interface object.
 */
package com.velvatra.superexplorer2.plugins.network.dav;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;

public class WebDavPlugin extends LocalPlugin {

    private static final int WEBDAV = 0;
    private static final int YANDEX = 1;
    private static final int OWNCLOUD = 2;

    private static final int INTERFACE_COUNT = 3;

    @Override
    public int getTypes() {
        return 2;
    }

    @Override
    public int getInterfaceCount(int type) {
        // Only type 2 has interfaces; any other type reports zero, so the host never asks for an
        // interface index under it.
        if (type == 2) {
            return INTERFACE_COUNT;
        }
        return 0;
    }

    @Override
    public PluginInterface getInterface(Identifier id) {
        PluginInterface pi = null;
        switch (id.getInterfaceIndex()) {
            case YANDEX:
                pi = new YandexInterface(this, id);
                break;
            case OWNCLOUD:
                pi = new OwncloudInterface(this, id);
                break;
            case WEBDAV:
            // Any index outside 1 and 2, including 0, falls back to a plain WebDAV interface
            // rather than returning null.
            default:
                pi = new WebDavInterface(this, id);
                break;

        }
        return pi;

    }

    @Override
    protected String getPluginName() {
        return "WebDav";
    }

}
