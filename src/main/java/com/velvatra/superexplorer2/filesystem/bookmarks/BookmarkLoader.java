/*
 * Reads every bookmark row in the background and pairs each one with the storage plugin registered
 * for its file system. Subclasses receive the list in onPostExecute. Plugins are gathered only
 * when at least one bookmark exists.
 */
package com.velvatra.superexplorer2.filesystem.bookmarks;

import android.os.AsyncTask;

import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.StoragePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads information about bookmarks
 */
public abstract class BookmarkLoader extends AsyncTask<Void, Void, List<BookmarkItem>> {

	@Override
	protected List<BookmarkItem> doInBackground(Void... params) {

		List<Bookmark> queryResult = ((BookmarkTable) SEDatabase.getInstance().getTable("bookmarks")).select();
		List<BookmarkItem> result = new ArrayList<>();

		if (queryResult.size() > 0) {

			HashMap<String, StoragePlugin> pluginMap = loadPlugins();

			for (Bookmark record : queryResult) {

				// The lookup key is the encoded plugin identifier of the bookmark's file system. A
				// bookmark with no registered plugin still gets an item, with a null plugin.
				StoragePlugin plugin = pluginMap.get(record.getFileSystem().getPluginIdentifier().encode());
				result.add(new BookmarkItem(record, plugin));
			}
		}

		return result;
	}

	HashMap<String, StoragePlugin> loadPlugins() {

		List<Plugin> plugins = PluginRegistry.getInstance().getPlugins(7);
		final HashMap<String, StoragePlugin> map = new HashMap<>();

		for (Plugin plugin : plugins) {

			Plugin.InterfaceIterator<StoragePlugin> itr = new Plugin.InterfaceIterator<StoragePlugin>() {

				@Override
				public void onIterate(StoragePlugin plugin) {
					map.put(plugin.getIdentifier().encode(), plugin);
				}
			};

			// The same iterator runs for three interface kinds, so every storage plugin found
			// lands in one map. A repeated identifier keeps the plugin put last.
			plugin.iterateInterfaces(1, itr);
			plugin.iterateInterfaces(2, itr);
			plugin.iterateInterfaces(4, itr);
		}

		return map;
	}
}
