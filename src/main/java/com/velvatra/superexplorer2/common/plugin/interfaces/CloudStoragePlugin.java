/*
 * NetworkStoragePlugin subclass that adds no members, so cloud storage plugins keep its wizard and
 * file system contract unchanged.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;

public abstract class CloudStoragePlugin extends NetworkStoragePlugin {

    public CloudStoragePlugin(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }
}
