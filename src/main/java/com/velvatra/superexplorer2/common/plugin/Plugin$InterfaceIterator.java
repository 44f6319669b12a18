package com.velvatra.superexplorer2.common.plugin;

import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;

/**
 * Callback for {@link Plugin#iterateInterfaces(int, Plugin$InterfaceIterator)}
 */
public interface Plugin$InterfaceIterator<T extends PluginInterface> {
	/**
	 * Operate by specific interface
	 * 
	 * @param plugin plugin interface
	 */
	void onIterate(T plugin);
}
