/*
 * Storage plugin that remembers a list display type for each plugin interface. The value is kept
 * in the owning plugin's preferences under a key built from the encoded identifier, and it is
 * cached in memory after the first read.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;

public abstract class FileAggregatorPlugin extends StoragePlugin {

    private ListType mListType;

    public FileAggregatorPlugin(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    /**
     * Example: an identifier encoding to "abc" gives the key "abc:listType".
     */
    private String buildPreferenceKey(String key) {
        return getIdentifier().encode() + ":" + key;
    }

    public void setListType(ListType listType) {
        mListType = listType;
        // Stores the ordinal, so reordering the ListType constants would change the meaning of
        // saved values.
        getPlugin().getPreferences().edit().putInt(buildPreferenceKey("listType"),
                listType.ordinal()).apply();
    }

    public ListType getListType() {
        if (mListType == null) {
            int listType = getPlugin().getPreferences().getInt(buildPreferenceKey("listType"),
                    getDefaultListType().ordinal());
            // The stored ordinal indexes values() directly, so an out-of-range saved value would
            // throw.
            mListType = ListType.values()[listType];
        }

        return mListType;
    }

    protected ListType getDefaultListType() {
        return ListType.DETAILED;
    }
}
