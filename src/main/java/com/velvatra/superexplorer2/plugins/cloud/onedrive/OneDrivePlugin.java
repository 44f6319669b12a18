/*
 * Registers OneDrive as a local plugin. Its interface gives the wizard an OAuth2 flow that shows
 * OneDriveLoginFragment, builds an OneDriveFileSystem from each descriptor, and supplies the label
 * and a theme-dependent icon. No description or list decorator is given.
 */
package com.velvatra.superexplorer2.plugins.cloud.onedrive;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.CloudStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.common.wizard.OAuth2Wizard;

public class OneDrivePlugin extends LocalPlugin {

    // which permissions are requested at sign-in
    public static final String[] SCOPES = new String[]{ "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update" };
    /**
     * Sent both in the authorize URL and in the token request, so both must use the same value.
     */
    public static final String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";

	@Override
	protected String getPluginName() {
		return "OneDrive";
	}

	@Override
	public PluginInterface getInterface(Identifier id) {
		// A new interface object is built on every call, bound to the given id.
		return new OneDriveInterface(this, id);
	}

	@Override
	public int getTypes() {
		return 4;
	}

	@Override
	public int getInterfaceCount(int type) {
		// Gives one interface for any type.
		return 1;
	}

	public static class OneDriveInterface extends CloudStoragePlugin {

		public OneDriveInterface(Plugin plugin, Identifier id) {
			super(plugin, id);
		}

		@Override
		public WizardInterface getWizardInterface() {
			// Only the fragment class is overridden; the rest of the OAuth2 wizard behaviour comes
			// from OAuth2Wizard.
			return new OAuth2Wizard() {

				@Override
				public Class<?> getFragmentClass() {
					return OneDriveLoginFragment.class;
				}
			};
		}

		@Override
		public FileSystem createFileSystem(FileSystemDescriptor descriptor) {
			return new OneDriveFileSystem(descriptor);
		}

		@Override
		public CharSequence getLabel() {
			return "OneDrive";
		}

		@Override
		public Drawable getIcon(FileSystemDescriptor descriptor,
				MenuInterface.Variant themeVariant) {
			final Resources resources = SEResources.get();
			// Grey icon for the LIGHT variant; every other variant, null included, gets the white
			// icon.
			if (themeVariant == MenuInterface.Variant.LIGHT) {
				return resources.getDrawable(R.drawable.cloud_onedrive_grey);
			}
			
			return resources.getDrawable(R.drawable.cloud_onedrive_white);
		}

		@Override
		public String getDescription(FileSystemDescriptor descriptor) {
			//TODO: show storage
			return null;
		}

		@Override
		public ListItemDecorator getListItemDecorator() {
			//TODO: make some ListItemDecorator that shows the usage
			return null;
		}

	}

}
