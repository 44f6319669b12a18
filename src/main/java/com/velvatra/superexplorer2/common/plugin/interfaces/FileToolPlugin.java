/*
 * Plugin interface for tools that act on a selection of files. Its menu interface supplies both
 * the label and the matcher for the files it applies to, and process runs the tool on the
 * selection within a file system, reporting failures as SEException.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import android.content.Context;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.Collection;

public abstract class FileToolPlugin extends PluginInterface {

    public FileToolPlugin(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    public abstract FileToolMenuInterface getMenuInterface();

    @Override
    public CharSequence getLabel() {
        // The label comes from the menu interface, so getMenuInterface must not return null.
        return getMenuInterface().getLabel();
    }

    public abstract void process(Context context, Collection<SEFile> selection, FileSystem fileSystem)
            throws SEException;
}
