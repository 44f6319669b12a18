/*
 * Plugin interface that supplies a ThumbnailCreator for the files its matcher accepts.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.thumbs.creators.ThumbnailCreator;

public abstract class ThumbnailPlugin extends PluginInterface implements FilePlugin {

    public ThumbnailPlugin(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    @Override
    public CharSequence getLabel() {
        // Every thumbnail plugin reports this same fixed label unless a subclass overrides it.
        return "Thumbnail Plugin";
    }

    public abstract ThumbnailCreator getThumbnailCreator();
}
