/*
 * Builds Explorer panels and their file systems from a FileSystemDescriptor and delivers them
 * through AsyncReturn callbacks. The local storage plugin identifier gets a LocalFileSystem
 * directly, while any other identifier is first resolved through the PluginRegistry. A browser
 * plugin sits on a parent file system, named by the descriptor's connection type, which
 * createFileSystem builds recursively before wrapping it. If the plugin or the parent descriptor
 * cannot be found, the callback is never invoked.
 */
package com.velvatra.superexplorer2.panel.explorer;

import com.velvatra.superexplorer2.common.interfaces.AsyncResult;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.BrowserPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.StoragePlugin;
import com.velvatra.superexplorer2.common.plugin.ipc.AsyncFileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.util.SELog;

public class ExplorerFactory {
	/**
	 * Optional; when null, createFileSystem always builds a new file system instead of reusing one
	 * from an open explorer.
	 */
	ExplorerStack stack;

	public ExplorerFactory() {
	}

	public ExplorerFactory(ExplorerStack stack) {
		this.stack = stack;
	}

	public void createFor(final FileSystemDescriptor descriptor, final AsyncReturn<Explorer> callback) {
		// Only the plugin identifier is compared, so any descriptor of the local storage plugin
		// gets a fresh LocalFileSystem.
		if (descriptor.getPluginIdentifier().equals(LocalStorage.LOCAL_DESCRIPTOR.getPluginIdentifier())) {
			callback.onReturn(new Explorer(new LocalFileSystem()));

		} else {

			final Identifier pluginIdentifier = descriptor.getPluginIdentifier();
			PluginRegistry.getInstance().getPluginById(pluginIdentifier, new AsyncReturn<Plugin>() {
				@Override
				public void onReturn(Plugin plugin) {
					if (plugin != null) {
						final PluginInterface pi = plugin.getInterface(pluginIdentifier);

						// Any interface that is not a BrowserPlugin, including null, goes to the
						// StoragePlugin cast in the else branch.
						if (pi instanceof BrowserPlugin) {
							// First create a parent fs
							FileSystemDescriptor parentDescriptor = FileSystemDescriptor
									.getById(descriptor.getConnectionType());
							if (parentDescriptor != null) {
								// Goes through createFileSystem so the parent can be reused from
								// the stack or itself be another browser.
								createFileSystem(parentDescriptor, new AsyncReturn<FileSystem>() {
									@Override
									public void onReturn(FileSystem parentFs) {
										callback.onReturn(new Explorer((BrowserPlugin) pi, parentFs, descriptor.copy()));
									}
								});
							} else {
								SELog.e("Parent descriptor is null!");
							}

						} else { // otherwise it is treated as a simple storage plugin
							createFileSystem(descriptor, new AsyncReturn<FileSystem>() {
								@Override
								public void onReturn(FileSystem fileSystem) {
									callback.onReturn(new Explorer((StoragePlugin) pi, fileSystem));
								}
							});
						}

					}
				}
			});
		}
	}

	public void createFileSystem(final FileSystemDescriptor descriptor, final AsyncReturn<FileSystem> callback) {

		if (stack != null) {
			// An explorer already open for this descriptor hands over its file system, so no
			// second instance is created.
			Explorer existing = stack.find(descriptor);
			if (existing != null) {
				callback.onReturn(existing.getFileSystem());
				return;
			}
		}

		if (descriptor.getPluginIdentifier().equals(LocalStorage.LOCAL_DESCRIPTOR.getPluginIdentifier())) {
			callback.onReturn(new LocalFileSystem());
		} else {
			// load the plugin data
			final Identifier pluginIdentifier = descriptor.getPluginIdentifier();
			PluginRegistry.getInstance().getPluginById(pluginIdentifier, new AsyncReturn<Plugin>() {
				@Override
				public void onReturn(Plugin plugin) {
					if (plugin != null) {
						final StoragePlugin storagePlugin = (StoragePlugin) plugin.getInterface(pluginIdentifier);

						// Tested before AsyncFileSystem, so a plugin implementing both is always
						// treated as a browser over a parent file system.
						if (storagePlugin instanceof BrowserPlugin) { // Browser as dependent file system
							// First create a parent fs
							FileSystemDescriptor parentDescriptor = FileSystemDescriptor
									.getById(descriptor.getConnectionType());
							if (parentDescriptor == null) {
								SELog.e("Parent descriptor is null!");
								return;
							}
							// Recursion resolves a chain of browsers from the innermost parent
							// outward, and each level may be reused from the stack.
							createFileSystem(parentDescriptor, new AsyncReturn<FileSystem>() {
								@Override
								public void onReturn(FileSystem fileSystem) {
									callback.onReturn(
											((BrowserPlugin) storagePlugin).createFileSystem(fileSystem, descriptor));
								}
							});

						} else if (storagePlugin instanceof AsyncFileSystem) {
							((AsyncFileSystem) storagePlugin).createFileSystem(descriptor,
									new AsyncResultReceiver<FileSystem>() {
										@Override
										public void onResultReceived(AsyncResult<FileSystem> askRes) {
											// If getResult throws, the exception is only logged
											// and the callback is never invoked.
											try {
												callback.onReturn(askRes.getResult());
											} catch (Exception e) {
												SELog.e(e);
											}
										}
									});
						} else { // otherwise it is treated as a simple storage plugin
							// Synchronous creation: the result goes to the callback on the
							// registry's callback thread.
							callback.onReturn(storagePlugin.createFileSystem(descriptor));
						}
					}
				}
			});
		}
	}
}
