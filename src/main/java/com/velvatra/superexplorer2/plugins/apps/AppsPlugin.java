package com.velvatra.superexplorer2.plugins.apps;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;

/**
 * A plugin exposing the installed applications as a file aggregator (see {@link AppsBrowser}).
 */
public class AppsPlugin extends LocalPlugin {

	@Override
	protected String getPluginName() {
		return "Apps Browser";
	}

	@Override
	public PluginInterface getInterface(Identifier ident) {
		return new AppsBrowser(this, ident);
	}

	@Override
	public int getTypes() {
		// File aggregator, like MediaBrowser
		return 64;
	}

	/**
	 * The scope is ignored; there is one interface.
	 */
	@Override
	public int getInterfaceCount(int scope) {
		return 1;
	}
}
