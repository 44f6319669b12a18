package com.velvatra.superexplorer2.common.plugin.interfaces;

import android.content.Context;

import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;

public abstract class BrowserPlugin extends StoragePlugin implements FilePlugin {

    /**
     * Always throws. Browser plugins need a container file system, so callers must use the
     * two-argument overload.
     */
    @Deprecated
    @Override
    public final FileSystem createFileSystem(FileSystemDescriptor fsd) {
        throw new RuntimeException("Unsupported operation, use createFileSystem(FileSystem " +
                "container, FileSystemDescriptor descriptor)");
    }

    public BrowserPlugin(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    public abstract FileSystem createFileSystem(FileSystem container, FileSystemDescriptor descriptor);

    /**
     * By default no list item decorator is applied.
     */
    @Override
    public ListItemDecorator getListItemDecorator() {
        return null;
    }

    /**
     * Whether the app lock screen should be shown when the plugin's content is opened; no lock by
     * default.
     */
    public boolean shouldLock() {
        return false;
    }

    /**
     * Lets the plugin handle opening a file.
     * @return true if plugin handled this file, false otherwise.
     */
    public boolean handleFileOpen(Context context, SEFile file, FileSystem fs,
                                  FileOpenCallback callback) {
        return false;
    }

    /**
     * The server field holds the file URI string. Path and display name come from the file, and
     * the id is the plugin identifier as an int. The connection type is always the local storage
     * descriptor id.
     */
    public static FileSystemDescriptor buildDescriptor(BrowserPlugin plugin, SEFile file) {
        return new FileSystemDescriptor()
                .setServer(file.uri().toString())
                .setPath(file.getPath())
                .setPluginIdentifier(plugin.getIdentifier())
                .setId(plugin.getIdentifier().asInt())
                .setDisplayName(file.getName())
                .setConnectionType((int) LocalStorage.LOCAL_DESCRIPTOR.getId());
    }

    public interface FileOpenCallback {
        /**
         * Called with the opened file and its file system.
         */
        void onOpen(SEFile file, FileSystem fs);
    }
}
