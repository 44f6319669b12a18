package com.velvatra.superexplorer2.common.plugin;

import com.velvatra.superexplorer2.util.Utils;

/**
 * Plugin whose package is the package of its own class
 */
public abstract class LocalPlugin extends Plugin {
	/**
	 * Get package name for a plugin class
	 */
	public static String getPluginPackageForClass(Class<?> clazz) {
		// A plugin's package is its class name with the simple name dropped.
		return Utils.getParentPath(clazz.getName(), '.');
	}
	
	public LocalPlugin() {
		// Calls the abstract getPluginName during construction, before subclass fields are
		// initialized, so overrides must not depend on them.
		setPluginName(getPluginName());
		setPackage(Utils.getParentPath(getClass().getName(), '.'));
	}
	
	protected abstract String getPluginName();
}
