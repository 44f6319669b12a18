/*
 * Plugin interface for Copy connections. getWizardInterface hands out a CopyWizard to set up an
 * account, createFileSystem builds a CopyFileSystem for a saved descriptor, and the label and
 * icons identify the service in menus.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.CloudStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;

public class CopyInterface extends CloudStoragePlugin {

	public CopyInterface(Plugin plugin, Identifier id) {
		super(plugin, id);
	}

	@Override
	public WizardInterface getWizardInterface() {
		// A new wizard is made on each call, so no state carries over between setups.
		return new CopyWizard(this);
	}

	@Override
	public FileSystem createFileSystem(FileSystemDescriptor desc) {
		return new CopyFileSystem(desc);
	}

	@Override
	public CharSequence getLabel() {
		return "Copy";
	}

	@Override
	public Drawable getIcon(FileSystemDescriptor desc, MenuInterface.Variant iconVariant) {
		Resources res = SEResources.get();
		// The light variant gets the grey icon, and every other variant gets the white one.
		return (iconVariant == MenuInterface.Variant.LIGHT) ? res.getDrawable(R.drawable.cloud_copy_grey) : res.getDrawable(R.drawable.cloud_copy_white);
	}

	@Override
	public String getDescription(FileSystemDescriptor desc) {
		return null;
	}

	@Override
	public ListItemDecorator getListItemDecorator() {
		return null;
	}
}
