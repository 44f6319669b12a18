/*
 * Registers Box as a local cloud-storage plugin that exposes a single interface, for type 4. That
 * interface supplies an OAuth2 wizard whose login page is BoxLoginFragment, a BoxFileSystem for
 * each descriptor, and the label and icons shown in menus.
 */
package com.velvatra.superexplorer2.plugins.cloud.box;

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

public class BoxPlugin extends LocalPlugin {

    @Override
    protected String getPluginName() {
        return "Box";
    }

    /**
     * Client credentials shared by BoxLoginFragment, for the authorization URL and the code
     * exchange, and by every BoxClient built for this plugin.
     */
    public static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";

    public static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";

    @Override
    public int getTypes() {
        return 4;
    }

    @Override
    public int getInterfaceCount(int type) {
        // Only the type returned by getTypes reports an interface, and it reports exactly one.
        return (type == 4 ? 1 : 0);
    }

    @Override
    public PluginInterface getInterface(Identifier identifier) {
        // Every identifier gets a fresh BoxInterface; the identifier is not checked here.
        return new BoxInterface(this, identifier);
    }

    public static class BoxInterface extends CloudStoragePlugin {

        public BoxInterface(Plugin plugin, Identifier id) {
            super(plugin, id);
        }

        @Override
        public WizardInterface getWizardInterface() {
            // The anonymous wizard overrides only the fragment class, so the rest of the OAuth2
            // flow comes from OAuth2Wizard.
            return new OAuth2Wizard() {
                @Override
                public Class<?> getFragmentClass() {
                    return BoxLoginFragment.class;
                }
            };
        }

        @Override
        public FileSystem createFileSystem(FileSystemDescriptor desc) {
            // Each descriptor gets its own file system instance.
            return new BoxFileSystem(desc);
        }

        @Override
        public CharSequence getLabel() {
            return "Box";
        }

        @Override
        public Drawable getIcon(FileSystemDescriptor desc, MenuInterface.Variant variant) {
            SEResources res = SEResources.get();
            // The LIGHT variant gets the grey icon; every other variant gets the white one.
            return variant == MenuInterface.Variant.LIGHT ? res.getDrawable(R.drawable.cloud_box_grey) : res.getDrawable(R.drawable.cloud_box_white);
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

}
