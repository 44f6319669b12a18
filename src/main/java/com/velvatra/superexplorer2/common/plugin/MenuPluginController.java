/*
 * Adds a menu item for each FILE_TOOL interface of the registry's plugins and shows only the items
 * whose matcher accepts the current selection. The first onBeforeShow for a Menu instance loads
 * plugins asynchronously and fills the menu. Later calls with the same menu only re-check
 * visibility. Registry callbacks add or remove entries while the menu exists. Both maps share the
 * encoded identifier as key, each item's id is that key's hashCode, and its intent carries the key
 * back for getPluginInterface.
 */
package com.velvatra.superexplorer2.common.plugin;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolMenuInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolPlugin;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.HashMap;
import java.util.List;

/**
 * Shows FILE_TOOL (and possibly others) plugins as menu items, passes
 * given SEFile list to the plugin
 * 
 */
public class MenuPluginController implements PluginRegistry.RegistryListener {
	// tracks item states
	HashMap<String, Object> mPluginInterfaceMap;
	/**
	 * This holds the MenuItem under the same key its interface has in mPluginInterfaceMap.
	 */
	HashMap<String, MenuItem> mMenuMap;
	Context mContext;
	Menu mMenu;

	/**
	 * This is a bitmask of Plugin types, and validateMenu acts only when the FILE_TOOL bit is set.
	 */
	private int mPluginTypes;

	public MenuPluginController(Context context, int pluginTypes){
		mPluginTypes = pluginTypes;
		mPluginInterfaceMap = new HashMap<>();
		mMenuMap = new HashMap<>();
		mContext = context;
	}

	public void onBeforeShow(final Menu menu, final SelectionData<SEFile> data){
		// A different Menu instance triggers a fresh population, while the same instance is only
		// revalidated.
		if(mMenu != menu){
			mMenu = menu;
			PluginRegistry.getInstance().getPlugins(mPluginTypes, new AsyncReturn<List<Plugin>>() {
				@Override
				public void onReturn(List<Plugin> res){
					for(Plugin plugin: res){
						appendPluginEntries(plugin);
					}
					
					// Validation runs inside the callback so that it sees the items just added.
					validateMenu(menu, data);
				}
			});
		} else {
			validateMenu(menu, data);
		}
	}

	void validateMenu(Menu menu, SelectionData<SEFile> data){
		// A null or empty selection leaves item visibility as it was.
		if(data != null && data.size() > 0 && (mPluginTypes & Plugin.FILE_TOOL) > 0){
			for(String key: mPluginInterfaceMap.keySet()){
				FileToolPlugin aPlugin = (FileToolPlugin)mPluginInterfaceMap.get(key);
				MenuItem item = mMenuMap.get(key);
				FileToolMenuInterface menuInterface = aPlugin.getMenuInterface();
				ObjectMatcher<SEFile> matcher = menuInterface.getMatcher();
				
				// The selection size must lie between the min and accepted counts; for example,
				// with min 1 and accepted 2, selecting 3 files hides the item.
				boolean visible = matcher.getAcceptedElementCount() >= data.size()
						&& matcher.getMinElementCount() <= data.size();
				
				if(visible){
					// A single non-matching file hides the item.
					for(SEFile el: data.items){
						visible &= matcher.matches(el);
					}
				}
				
				item.setVisible(visible);
			}
		}
	}
	
	void appendPluginEntries(Plugin plugin){
		// Registry events that arrive before any menu is shown are ignored, and those plugins are
		// added on the first onBeforeShow.
		if(mMenu == null){
			return;
		}
		
		plugin.iterateInterfaces(Plugin.FILE_TOOL, new Plugin.InterfaceIterator<FileToolPlugin>() {
			@Override
			public void onIterate(FileToolPlugin plugin) {
				MenuInterface menuInterface = plugin.getMenuInterface();
				String id = plugin.getIdentifier().encode();
				// The item id is the key's hashCode, which removePluginEntry recomputes to delete
				// the item.
				MenuItem mi = mMenu.add(R.id.plugin_group, id.hashCode(), 0, menuInterface.getLabel());
				mi.setIcon(menuInterface.getIcon(MenuInterface.Variant.getThemeVariant(mContext)));
				mPluginInterfaceMap.put(id, plugin);
				mMenuMap.put(id, mi);
				// The intent carries the key that getPluginInterface later reads back.
				Intent intent = new Intent().putExtra("plugin", id);
				mi.setIntent(intent);
			}
		});
	}
	
	void removePluginEntry(Plugin plugin){
		int count = plugin.getInterfaceCount(Plugin.FILE_TOOL);
		
		for(int i=0; i<count; i++){
			// Removal works only if this encoding equals getIdentifier().encode() from
			// appendPluginEntries.
			String id = Identifier.encode(plugin, Plugin.FILE_TOOL, i);
			if(mMenu != null){ // if not initialized, controller should be empty, no need to remove
				mMenu.removeItem(id.hashCode());
			}
			mPluginInterfaceMap.remove(id);
		}
	}
	
	/**
	 * Get plugin interface for a menu item
	 */
	public Object getPluginInterface(MenuItem menuItem){
		String id = null;
		if(menuItem.getIntent() != null){
			id = menuItem.getIntent().getStringExtra("plugin");
		}
		// Items without an intent, or with an unknown key, yield null.
		return id != null? mPluginInterfaceMap.get(id): null;
	}

	@Override
	public void onPluginAdded(Plugin plugin) {
		appendPluginEntries(plugin);
	}

	@Override
	public void onPluginUpdated(Plugin plugin) {
		// Removing and re-adding the entries rebuilds them from the plugin's current interfaces.
		removePluginEntry(plugin);
		appendPluginEntries(plugin);
	}

	@Override
	public void onPluginRemoved(Plugin plugin) {
		removePluginEntry(plugin);
	}

	@Override
	public int getDesiredTypes() {
		return mPluginTypes;
	}
}
