package com.velvatra.superexplorer2.common.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SELicenseManager;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.velvatra.superexplorer2.util.SELog;
import com.google.android.vending.licensing.LicenseChecker;

/**
 * Base class for plugins
 * <p>
 * Interfaces of a type can be iterated with
 * {@link #iterateInterfaces(int, Plugin.InterfaceIterator)}, or retrieved one
 * by one with {@link #getInterfaceCount(int)} and {@link #getInterface(int, int)}
 */
public abstract class Plugin {
	/** Plugin is a USB storage mount provider plugin */
	public static final int USB_STORAGE = 1;
	/** Plugin is a remote/network mount provider plugin */
	public static final int NETWORK = 2;
	/** Plugin is a cloud service plugin */
	public static final int CLOUD = 4;
	/** Plugin is a general purpose plugin */
	public static final int GENERAL_PURPOSE = 8;
	/** Plugin is a file tool plugin */
	public static final int FILE_TOOL = 16;
	/** Plugin is a thumbnail generator */
	public static final int THUMBNAIL_GENERATOR = 32;
	/** Plugin is a file browser plugin */
	public static final int FILE_BROWSER = 128;
	/** Plugin is a file aggregator */
	public static final int FILE_AGGREGATOR = 64;
	/** Icon set */
	public static final int ICON_SET = 256;

	/**
	 * Check if given plugin has the type 
	 */
	public static boolean hasType(Plugin plugin, int type){
		// True if any bit of type is set, so a mask such as NETWORK | CLOUD (6) matches plugins
		// with either type.
		return (plugin.getTypes() & type) > 0;
	}
	
	/**
	 * Get interface count for the type
	 */
	public abstract int getInterfaceCount(int type);
	/**
	 * Get interface for identifier
	 */
	public abstract PluginInterface getInterface(Identifier id);

	private String mDexPath;

	private String mPluginName;

	// package instead of class
	private String mPackage;

	private Context mPluginContext;

	private Drawable mIcon;

	private int mVersion;

	/** Content provider if one is declared */
	private ProviderInfo mContentProvider;
	
	/** Get interface by type and offset */
	public final PluginInterface getInterface(int type, int ofs){
		// Offset counts interfaces within the given type, from 0 to getInterfaceCount(type) - 1.
		return getInterface(new Identifier(this, type, ofs));
	}
	
	/**
	 * Get implemented plugin types (sum of some of {@link #NETWORK},
	 * {@link #USB_STORAGE}, {@link #GENERAL_PURPOSE} )
	 */
	public abstract int getTypes();
	
	/**
	 * Get version of plugin
	 */
	public int getVersion(){
		return mVersion;
	}
	
	public void setVersion(int version){
		mVersion = version;
	}
	
	/**
	 * Check if the plugin is enabled.<br>
	 * <br>
	 * Plugins are enabled by default
	 */
	public boolean isEnabled(){
		return true;
	}
	
	/**
	 * Plugins that have license check should specify their public key, by
	 * default plugin assumed to require no license checking.
	 */
	public String getPublicKey(){
		return null;
	}
	
	/**
	 * @return true if plugin requires a license check
	 */
	public final boolean needsLicenseCheck(){
		// A plugin opts into license checking by overriding getPublicKey with a non-null key.
		return getPublicKey() != null;
	}
	
	/**
	 * Check plugin license asynchronously, you can use this whether
	 * {@link #getPublicKey()} returns non-null or not
	 */
	public void checkLicenseAsync(final AsyncReturn<Boolean> ar){
		// isLicensed may block, so it runs on the background looper; the result is delivered
		// through the app handler.
		BackgroundLooper.handler().post(new Runnable() {
			@Override
			public void run() {
				final boolean licensed = isLicensed();
				SEApp.handler().post(new Runnable() {
					@Override
					public void run() {
						ar.onReturn(licensed);
					}
				});
			}
		});
	}
	
	/**
	 * Synchronous version for checking license validity for this plugin, may block the calling thread
	 * 
	 * @return true if given plugin is licensed, also true if null public key is provided, false otherwise
	 */
	public boolean isLicensed(){
		// No key means no license is required, so the license manager is not consulted.
		if(getPublicKey() == null){
			return true;
		}
		
		return SELicenseManager.checkPluginLicense(this);
	}
	
	void destroyChecker(LicenseChecker checker){
		checker.onDestroy();
	}

	public final String getPackage() {
		return mPackage;
	}
	
	public final Drawable getIcon(){
		return mIcon;
	}
	
	public final String getName(){
		return mPluginName;
	}
	
	public final String getDexPath() {
		return mDexPath;
	}
	
	public final void setPackage(String pkg){
		mPackage = pkg;
	}
	
	public ProviderInfo getContentProvider(){
		return mContentProvider;
	}
	
	public void setContentProvider(ProviderInfo provider){
		mContentProvider = provider;
	}
	
	public final void setIcon(Drawable icon){
		mIcon = icon;
	}
	
	public final void setPluginName(String name){
		mPluginName = name;
	}
	
	/**
	 * Resources are Application level. Host application's resources.
	 */
	public final Resources getApplicationResources(){
		return SEApp.getRes();
	}

	/**
	 * Lazily created plugin context, null if it could not be created
	 */
	public final Context getPluginContext() {
		// While creation fails the field stays null, so every call retries and returns null again.
		if (mPluginContext == null) {
			try {
				mPluginContext = new PluginContext(this);
			} catch (PackageManager.NameNotFoundException e) {
				SELog.e(e);
			}
		}
		return mPluginContext;
	}
	
	public final Resources getPluginResources(){
		// Throws NullPointerException when the plugin context could not be created.
		return getPluginContext().getResources();
	}

	/**
	 * Shared preferences named after the plugin package
	 */
	public final SharedPreferences getPreferences() {
		// Mode 0 is Context.MODE_PRIVATE; plugins with the same package share these preferences.
		return SEApp.get().getSharedPreferences(getPackage(), 0);
	}

	/**
	 * Set dex/jar/apk/zip/etc. file path (for external plugins)
	 */
	public final void setDexPath(String dexPath) {
		mDexPath = dexPath;
	}

	/**
	 * A simple way to iterate plugin interfaces of given type
	 */
	@SuppressWarnings("unchecked")
	public final <T extends PluginInterface> void iterateInterfaces(int type, Plugin.InterfaceIterator<T> iterator){
		// Does nothing for types the plugin does not declare in getTypes, whatever
		// getInterfaceCount reports.
		if(Plugin.hasType(this, type)){
			int count = getInterfaceCount(type);
			for (int i = 0; i < count; i++) {
				// Unchecked cast; if T does not match the interface class for the type, the
				// iterator fails with ClassCastException.
				T iface = (T) getInterface(type, i);
				iterator.onIterate(iface);
			}
		}
	}
	
	@Override
	public String toString() {
		return String.format("%s, package: %s, file: %s", getName(), getPackage(), getDexPath());
	}

	/**
	 * Callback for {@link Plugin#iterateInterfaces(int, InterfaceIterator)}
	 */
	public interface InterfaceIterator<T extends PluginInterface> {
		/**
		 * Operate by specific interface
		 * 
		 * @param plugin plugin interface
		 */
		void onIterate(T plugin);
	}
}
