/*
 * Keeps one shared plugin list that is filled lazily on the first query, with the built-in plugins
 * followed by an IPCPlugin for each other installed package that has an exported service with
 * "interface" meta-data. Queries load the list if needed and scan it under its lock; the async
 * variants run the same query on the background looper and answer through the app handler. A
 * package receiver, registered when the singleton is built, re-reads a changed package on the
 * background looper and swaps its entry in the list. It then posts added, updated or removed
 * events to the listeners whose wanted types match.
 */
package com.velvatra.superexplorer2.common.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.common.plugin.ipc.IPCPlugin;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.archive.ArchivePlugin;
import com.velvatra.superexplorer2.plugins.appfolderthumb.AppFolderThumbPlugin;
import com.velvatra.superexplorer2.plugins.apps.AppsPlugin;
import com.velvatra.superexplorer2.plugins.archiver.ArchiverPlugin;
import com.velvatra.superexplorer2.plugins.blacklist.BlackList;
import com.velvatra.superexplorer2.plugins.cloud.box.BoxPlugin;
import com.velvatra.superexplorer2.plugins.cloud.copy.CopyPlugin;
import com.velvatra.superexplorer2.plugins.cloud.drive.DrivePlugin;
import com.velvatra.superexplorer2.plugins.cloud.dropbox.DropboxPlugin;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.MediafirePlugin;
import com.velvatra.superexplorer2.plugins.cloud.onedrive.OneDrivePlugin;
import com.velvatra.superexplorer2.plugins.cloud.sugarsync.SugarsyncPlugin;
import com.velvatra.superexplorer2.plugins.folderencrypt.FolderCryptPlugin;
import com.velvatra.superexplorer2.plugins.gifthumb.GifPlugin;
import com.velvatra.superexplorer2.plugins.media.MediaBrowser;
import com.velvatra.superexplorer2.plugins.network.dav.WebDavPlugin;
import com.velvatra.superexplorer2.plugins.network.ftp.FTPPlugin;
import com.velvatra.superexplorer2.plugins.network.smb.SMBPlugin;
import com.velvatra.superexplorer2.plugins.otg.OTGPlugin;
import com.velvatra.superexplorer2.plugins.recents.Recents;
import com.velvatra.superexplorer2.thumbs.iconset.DefaultIconSets;
import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.velvatra.superexplorer2.util.SELog;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows all plugins: the built-in {@link LocalPlugin}s and the installed plugin apps (packages with
 * an exported service declaring "interface" meta-data, wrapped in {@link IPCPlugin}). Follows
 * package installs, updates and removals and tells registered listeners on the main thread.
 * Asynchronous variants load the registry off the main thread and answer on the main thread.
 */
public class PluginRegistry {
	/**
	 * Created once by getInstance; its constructor registers the package receiver.
	 */
	private static PluginRegistry sInstance;

	/**
	 * Guarded by its own monitor; every read or change of this list and of mLoaded holds that
	 * lock.
	 */
	private final List<Plugin> mPlugins = new ArrayList<Plugin>();
	private final List<RegistryListener> mListeners = new ArrayList<RegistryListener>();
	/**
	 * Set at the start of the one-time load in ensureLoaded.
	 */
	private boolean mLoaded;

	public interface RegistryListener {
		/** Plugin types (bit mask) the listener wants to hear about */
		int getDesiredTypes();

		void onPluginAdded(Plugin plugin);

		void onPluginUpdated(Plugin plugin);

		void onPluginRemoved(Plugin plugin);
	}

	/**
	 * synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized PluginRegistry getInstance() {
		if (sInstance == null) {
			sInstance = new PluginRegistry();
		}
		return sInstance;
	}

	private PluginRegistry() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry the package name in a package: URI, which the filter only
		// matches with this data scheme.
		filter.addDataScheme("package");
		SEApp.get().registerReceiver(mPackageReceiver, filter);
	}

	/**
	 * Descriptor opening the storage of a plugin interface directly (plugin file systems are not
	 * stored, so the id is -1); null for a null identifier.
	 */
	public static FileSystemDescriptor buildDescriptor(Identifier identifier) {
		if (identifier == null) {
			return null;
		}
		FileSystemDescriptor descriptor = new FileSystemDescriptor()
				.setId(-1)
				.setPluginIdentifier(identifier);
		// The label lookup loads the registry if needed; without a label, the descriptor gets no
		// display name.
		PluginInterface pi = getInstance().getPluginInterface(identifier);
		if (pi != null && pi.getLabel() != null) {
			descriptor.setDisplayName(pi.getLabel().toString());
		}
		return descriptor;
	}

	/**
	 * Plugins having any of the given type bits; loads the registry on first use (may block).
	 */
	public List<Plugin> getPlugins(int typeMask) {
		// Returns a new list, so callers can iterate it while the registry changes.
		ensureLoaded();
		List<Plugin> result = new ArrayList<Plugin>();
		synchronized (mPlugins) {
			for (Plugin plugin : mPlugins) {
				if (Plugin.hasType(plugin, typeMask)) {
					result.add(plugin);
				}
			}
		}
		return result;
	}

	public void getPlugins(final int typeMask, final AsyncReturn<List<Plugin>> callback) {
		// Loading may block, so the query runs on the background looper and the result is posted
		// back through the app handler.
		BackgroundLooper.handler().post(new Runnable() {
			@Override
			public void run() {
				final List<Plugin> plugins = getPlugins(typeMask);
				SEApp.handler().post(new Runnable() {
					@Override
					public void run() {
						callback.onReturn(plugins);
					}
				});
			}
		});
	}

	/**
	 * Plugin owning the interface named by the identifier, null if none.
	 */
	public Plugin getPluginById(Identifier identifier) {
		if (identifier == null) {
			return null;
		}
		ensureLoaded();
		synchronized (mPlugins) {
			for (Plugin plugin : mPlugins) {
				// Matches by package name only and returns the first plugin found;
				// getPluginInterface checks the interface part.
				if (identifier.getPluginPackage().equals(plugin.getPackage())) {
					return plugin;
				}
			}
		}
		return null;
	}

	public void getPluginById(final Identifier identifier, final AsyncReturn<Plugin> callback) {
		BackgroundLooper.handler().post(new Runnable() {
			@Override
			public void run() {
				final Plugin plugin = getPluginById(identifier);
				SEApp.handler().post(new Runnable() {
					@Override
					public void run() {
						callback.onReturn(plugin);
					}
				});
			}
		});
	}

	/**
	 * The interface named by the identifier, null if its plugin is not known.
	 */
	public PluginInterface getPluginInterface(Identifier identifier) {
		Plugin plugin = getPluginById(identifier);
		// An index past the plugin's interface count for that type counts as unknown; for example,
		// index 2 on a plugin with two interfaces of that type gives null.
		if (plugin == null || identifier.getInterfaceIndex() >= plugin.getInterfaceCount(identifier.getType())) {
			return null;
		}
		return plugin.getInterface(identifier);
	}

	/**
	 * Registered instance of a built-in plugin class.
	 */
	public Plugin getLocalPlugin(Class<? extends LocalPlugin> pluginClass) {
		ensureLoaded();
		synchronized (mPlugins) {
			for (Plugin plugin : mPlugins) {
				// An exact class match, so a subclass of the requested class is not returned.
				if (plugin.getClass() == pluginClass) {
					return plugin;
				}
			}
		}
		return null;
	}

	public void addListener(RegistryListener listener) {
		synchronized (mListeners) {
			// Adding the same listener twice has no effect.
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void removeListener(RegistryListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	private void ensureLoaded() {
		// Holding the lock during the load makes concurrent callers wait until the list is
		// complete.
		synchronized (mPlugins) {
			if (mLoaded) {
				return;
			}
			mLoaded = true;
			// Built-in plugins are added first, so every scan of the list meets them before
			// installed plugins.
			addLocalPlugins();
			addInstalledPlugins();
		}
	}

	private void addLocalPlugins() {
		mPlugins.add(new DefaultIconSets());
		mPlugins.add(new ArchivePlugin());
		mPlugins.add(new AppFolderThumbPlugin());
		mPlugins.add(new FolderCryptPlugin());
		mPlugins.add(new FTPPlugin());
		mPlugins.add(new WebDavPlugin());
		mPlugins.add(new SMBPlugin());
		mPlugins.add(new MediaBrowser());
		mPlugins.add(new GifPlugin());
		mPlugins.add(new Recents());
		mPlugins.add(new BlackList());
		mPlugins.add(new MediafirePlugin());
		mPlugins.add(new DrivePlugin());
		mPlugins.add(new OneDrivePlugin());
		mPlugins.add(new SugarsyncPlugin());
		mPlugins.add(new DropboxPlugin());
		mPlugins.add(new CopyPlugin());
		mPlugins.add(new BoxPlugin());
		mPlugins.add(new ArchiverPlugin());
		// the plugin serving AppsBrowser
		mPlugins.add(new AppsPlugin());
		// the USB storage plugin for FAT32 sticks over OTG
		mPlugins.add(new OTGPlugin());
	}

	private void addInstalledPlugins() {
		PackageManager pm = SEApp.get().getPackageManager();
		List<PackageInfo> packages;
		try {
			// If the package query fails, the failure is logged and only the built-in plugins
			// remain.
			packages = pm.getInstalledPackages(PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
		} catch (RuntimeException e) {
			SELog.e(e);
			return;
		}
		for (PackageInfo info : packages) {
			Plugin plugin = createIPCPlugin(info);
			if (plugin != null) {
				mPlugins.add(plugin);
			}
		}
	}

	/**
	 * IPCPlugin for a package offering plugin services, null for other packages.
	 */
	private static Plugin createIPCPlugin(PackageInfo info) {
		// Packages without services, and this app's own package, are skipped.
		if (info.services == null || info.packageName.equals(SEApp.get().getPackageName())) {
			return null;
		}
		boolean hasPluginService = false;
		for (ServiceInfo service : info.services) {
			// One exported service with "interface" meta-data is enough to try the package as a
			// plugin.
			if (service.exported && service.metaData != null && service.metaData.containsKey("interface")) {
				hasPluginService = true;
				break;
			}
		}
		if (!hasPluginService) {
			return null;
		}
		try {
			IPCPlugin plugin = new IPCPlugin(info, info.services);
			// A plugin that declares no types is dropped; construction errors are logged and the
			// package is skipped.
			return plugin.getTypes() != 0 ? plugin : null;
		} catch (Exception e) {
			SELog.e("Unable to load plugin " + info.packageName, e);
			return null;
		}
	}

	/**
	 * Re-reads one package after a broadcast, off the main thread; listeners hear on the main thread.
	 */
	private void onPackageChanged(final String packageName, final boolean removed) {
		BackgroundLooper.handler().post(new Runnable() {
			@Override
			public void run() {
				Plugin newPlugin = null;
				// A removed package needs no lookup; a package that is gone by the time of the
				// lookup is treated as removed.
				if (!removed) {
					try {
						PackageInfo info = SEApp.get().getPackageManager().getPackageInfo(packageName,
								PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
						newPlugin = createIPCPlugin(info);
					} catch (PackageManager.NameNotFoundException e) {
						newPlugin = null;
					}
				}

				Plugin oldPlugin = null;
				synchronized (mPlugins) {
					if (!mLoaded) {
						// everything is read on first use anyway
						return;
					}
					for (int i = 0; i < mPlugins.size(); i++) {
						Plugin p = mPlugins.get(i);
						// Only installed-package entries are replaced; a built-in plugin is never
						// matched here.
						if (p instanceof IPCPlugin && packageName.equals(p.getPackage())) {
							oldPlugin = mPlugins.remove(i);
							break;
						}
					}
					if (newPlugin != null) {
						mPlugins.add(newPlugin);
					}
				}

				// Both old and new means updated, only new means added, only old means removed; a
				// package that was not a plugin and still is not sends nothing.
				if (oldPlugin != null && newPlugin != null) {
					dispatch(newPlugin, 1);
				} else if (newPlugin != null) {
					dispatch(newPlugin, 0);
				} else if (oldPlugin != null) {
					dispatch(oldPlugin, 2);
				}
			}
		});
	}

	/**
	 * @param event 0 added, 1 updated, 2 removed
	 */
	private void dispatch(final Plugin plugin, final int event) {
		SEApp.handler().post(new Runnable() {
			@Override
			public void run() {
				List<RegistryListener> listeners;
				synchronized (mListeners) {
					// Copied under the lock and then called without it, so listeners can register
					// or unregister while being notified.
					listeners = new ArrayList<RegistryListener>(mListeners);
				}
				for (RegistryListener listener : listeners) {
					// Each listener hears only about plugins that match its getDesiredTypes mask.
					if (!Plugin.hasType(plugin, listener.getDesiredTypes())) {
						continue;
					}
					switch (event) {
						case 0:
							listener.onPluginAdded(plugin);
							break;
						case 1:
							listener.onPluginUpdated(plugin);
							break;
						default:
							listener.onPluginRemoved(plugin);
							break;
					}
				}
			}
		});
	}

	private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getData() == null) {
				return;
			}
			// The scheme-specific part of a package: URI is the package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				// an update sends REMOVED then ADDED/REPLACED; only a real removal counts
				if (!replacing) {
					onPackageChanged(packageName, true);
				}
			} else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && replacing) {
				// REPLACED follows and handles the update
			} else {
				// A REPLACED broadcast, or an ADDED broadcast without replacing (a fresh install),
				// re-reads the package.
				onPackageChanged(packageName, false);
			}
		}
	};
}
