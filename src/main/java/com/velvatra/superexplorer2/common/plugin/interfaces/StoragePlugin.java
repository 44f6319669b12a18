/*
 * Storage plugins create file systems from descriptors, describe them with text and icons, and
 * also act as menu entries. The list decorator, the options and option handling all default to
 * none.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;

import java.util.List;

public abstract class StoragePlugin extends PluginInterface implements MenuInterface {

    public StoragePlugin(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    public abstract FileSystem createFileSystem(FileSystemDescriptor descriptor);

    public abstract String getDescription(FileSystemDescriptor descriptor);

    public abstract Drawable getIcon(FileSystemDescriptor descriptor, Variant preferredSize);

    @Override
    public long getId() {
        // Storage plugins report menu id 0 unless a subclass overrides it.
        return 0;
    }

    @Override
    public Drawable getIcon(Variant preferredSize) {
        // The menu icon is the descriptor icon asked for with a null descriptor, so
        // implementations of the abstract getIcon must accept null.
        return getIcon(null, preferredSize);
    }

    public ListItemDecorator getListItemDecorator() {
        return null;
    }

    public List<MenuInterface> getOptions() {
        // Null rather than an empty list means the plugin has no options.
        return null;
    }

    public boolean onOptionSelected(Context context, MenuItem item, FileSystem fileSystem) {
        // False means the item was not handled by this plugin.
        return false;
    }
}
