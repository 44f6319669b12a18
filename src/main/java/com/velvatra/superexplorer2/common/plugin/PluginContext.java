/*
 * Context built from the app's context for the plugin's package, so resources resolve from the
 * plugin package while classes load through the plugin object's own loader.
 */
package com.velvatra.superexplorer2.common.plugin;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.velvatra.superexplorer2.SEApp;

public class PluginContext extends ContextWrapper {
	private Plugin mPlugin;

	public PluginContext(Plugin plugin) throws PackageManager.NameNotFoundException {
		// Throws NameNotFoundException when the plugin package is not installed.
		super(SEApp.get().createPackageContext(plugin.getPackage(), 0));
		mPlugin = plugin;
	}

	// Load classes through the loader that loaded the plugin itself
	@Override
	public ClassLoader getClassLoader() {
		return mPlugin.getClass().getClassLoader();
	}
}
