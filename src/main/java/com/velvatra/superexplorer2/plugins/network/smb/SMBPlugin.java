/*
 * Registers SMB as a network-storage plugin. getInterface hands out an SMBInterface, whose
 * createFileSystem builds an SMBFileSystem from a saved descriptor and whose getWizardInterface
 * supplies an SMBWizard to create or edit one. The interface also supplies the list label,
 * description and icon.
 */
package com.velvatra.superexplorer2.plugins.network.smb;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;

public class SMBPlugin extends LocalPlugin {

	@Override
	protected String getPluginName() {
		return "LAN / SMB";
	}
	

	@Override
	public int getTypes() {
		return 2;
	}
	
	/**
	 * Reports one interface for type 2, the value getTypes returns, and none for any other type.
	 */
	@Override
	public int getInterfaceCount(int type) {
		if (type == 2) {
			return 1;
		} else {
			return 0;
		}
	}

	
	@Override
	public PluginInterface getInterface(Identifier id) {
		// A new interface is built on every call, whatever the identifier.
		return new SMBInterface(this, id);
	}
	
	public static class SMBInterface extends NetworkStoragePlugin {

		public SMBInterface(Plugin plugin, Identifier id) {
			super(plugin, id);
		}

		@Override
		public FileSystem createFileSystem(FileSystemDescriptor descriptor) {
			return new SMBFileSystem(descriptor);
		}

		@Override
		public String getDescription(FileSystemDescriptor fd) {
			// Extra "HOME", user "admin" and server "nas" give "HOME\admin@nas". Anonymous
			// descriptors leave out the user part, and a null extra leaves out the domain part.
			StringBuilder result = new StringBuilder();

			if (fd.getExtra() != null) {
				result.append(fd.getExtra()).append("\\");
			}

			if (!fd.isAnonymous()) {
				result.append(fd.getUsername()).append("@");
			}			
			
			result.append(fd.getServer());

			return result.toString();
		}

		@Override
		public ListItemDecorator getListItemDecorator() {
			return null;
		}

		@Override
		public WizardInterface getWizardInterface() {
			return new SMBWizard();
		}

		@Override
		public CharSequence getLabel() {
			return "LAN / SMB";
		}

		@Override
		public Drawable getIcon(FileSystemDescriptor descriptor, Variant variant) {
			Resources res = SEApp.getRes();
			// The LIGHT variant gets the grey icon; any other variant gets the white one.
			if(variant == Variant.LIGHT){
				return res.getDrawable(R.drawable.ic_desktop_windows_grey);
			}
			else{
				return res.getDrawable(R.drawable.ic_desktop_windows_white);
			}
		}

	}

	


}
