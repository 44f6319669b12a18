package com.velvatra.superexplorer2.plugins.media;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileAggregatorPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;

/**
 * A plugin to abstract {@link LocalFile}s located in known media locations into
 * collections of files that only display files of a given filesystem.
 *
 */
public class MediaBrowser extends LocalPlugin {

    @Override
    protected String getPluginName() {
        return "Media Browser";
    }

    @Override
    public PluginInterface getInterface(Identifier ident) {
        FileAggregatorPlugin iface;
        // Index 0 gives photos, 1 gives music, and any other index gives video, which covers the
        // three interfaces reported below.
        switch (ident.getInterfaceIndex()) {
            case 0:
                iface = new PhotoBrowser(this, ident);
                break;
            case 1:
                iface = new MusicBrowser(this, ident);
                break;
            default:
                iface = new VideoBrowser(this, ident);
        }

        return iface;
    }

    @Override
    public int getTypes() {
        return 64;
    }

    /**
     * The scope is ignored; the count is always three.
     */
    @Override
    public int getInterfaceCount(int scope) {
        // Enable photo, audio and video file systems
        return 3;
    }
}
