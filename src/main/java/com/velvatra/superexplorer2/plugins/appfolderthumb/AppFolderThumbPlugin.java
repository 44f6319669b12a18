/*
 * Registers a local plugin that serves two interfaces per type and picks one by interface index.
 * Index 0 yields the data-folder thumbnail interface, and any other index yields the interface for
 * other folders.
 */
package com.velvatra.superexplorer2.plugins.appfolderthumb;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;

public class AppFolderThumbPlugin extends LocalPlugin {
	@Override
	protected String getPluginName() {
		return "Application folder icon creator";
	}
	
	@Override
	public PluginInterface getInterface(Identifier id) {
		// Only index 0 maps to DataFolderInterface, so index 1, or any larger index, falls through
		// to OtherFolderInterface.
		return id.getInterfaceIndex() == 0 ?
				new DataFolderInterface(this, id) :
					new OtherFolderInterface(this, id);
	}
	
	@Override
	public int getTypes() {
		return 32;
	}
	
	@Override
	public int getInterfaceCount(int type) {
		return 2;
	}

}
