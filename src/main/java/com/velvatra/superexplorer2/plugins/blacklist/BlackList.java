package com.velvatra.superexplorer2.plugins.blacklist;

import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadata;
import com.velvatra.superexplorer2.panel.dirinfo.DirectoryMetadataTable;

import java.util.List;

/*
 * Plugin that lets the user hide local directories.
 * */
public class BlackList extends LocalPlugin {

    /**
     * Matches rows by the local file system id and the hidden flag, so only hidden directories on
     * local storage are listed; rows from other file systems are never returned.
     */
    public static List<DirectoryMetadata> getEntries() {
        DirectoryMetadataTable table = (DirectoryMetadataTable) SEDatabase.getInstance().getTable("dirinfo");
        List<DirectoryMetadata> l = table.select(new DirectoryMetadata()
                .setFileSystemId(LocalStorage.LOCAL_DESCRIPTOR.getId())
                .setHidden(true));
        return l;
    }

    @Override
    protected String getPluginName() {
        return "Black list filter";
    }

    /**
     * @return the main interface for type 8, the context menu interface otherwise
     */
    @Override
    public PluginInterface getInterface(Identifier id) {
        // Every type other than 8 gets the context menu interface, including types outside the
        // mask returned by getTypes.
        return id.getType() == 8
                ? new MainInterface(this, id)
                : new ContextMenuInterface(this, id);
    }

    /**
     * @return mask for types that this plugin supports
     */
    @Override
    public int getTypes() {
        // 24 sets the bits 8 and 16. Type 8 is served by MainInterface and the other bit by
        // ContextMenuInterface.
        return 24;
    }

    /**
     * @param type
     * @return number of interfaces of the given type
     */
    @Override
    public int getInterfaceCount(int type) {
        return 1;
    }
}
