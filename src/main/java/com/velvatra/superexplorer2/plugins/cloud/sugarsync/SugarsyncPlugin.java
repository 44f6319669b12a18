/*
 * Registers SugarSync as a cloud-storage plugin. The plugin reports its name, a type value and one
 * interface per type, and getInterface builds a SugarsyncInterface bound to the requested
 * identifier. That interface acts as the factory for SugarsyncFileSystem, which receives the
 * descriptor unchanged. It also supplies the label and the grey or white icon. Its setup wizard is
 * an OAuth2Wizard whose UI fragment is LoginFragment.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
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
import com.velvatra.superexplorer2.common.wizard.ui.LoginFragment;

public class SugarsyncPlugin extends LocalPlugin {

    @Override
    protected String getPluginName() {
        return "SugarSync";
    }

    @Override
    public PluginInterface getInterface(Identifier id) {

        // A new interface object is created on every call, bound to this plugin and the given
        // identifier.
        return new SugarsyncInterface(this, id);
    }

    @Override
    public int getTypes() {
        return 4;
    }

    /**
     * The type argument is ignored; one interface is reported for any type.
     */
    @Override
    public int getInterfaceCount(int type) {
        return 1;
    }

    public static class SugarsyncInterface
            extends CloudStoragePlugin {

        public SugarsyncInterface(
                Plugin owner,
                Identifier id) {

            super(owner, id);
        }

        @Override
        public FileSystem createFileSystem(FileSystemDescriptor descriptor) {

            // Only constructs the file system; no connection is made until it is opened.
            return new SugarsyncFileSystem(descriptor);
        }

        @Override
        public CharSequence getLabel() {

            return "SugarSync";
        }

        @Override
        public Drawable getIcon(
                FileSystemDescriptor descriptor,
                Variant variant) {

            Resources res = SEResources.get();

            // Variant.LIGHT selects the grey drawable, and every other variant the white one.
            return variant == Variant.LIGHT
                    ? res.getDrawable(R.drawable.cloud_sugarsync_grey)
                    : res.getDrawable(R.drawable.cloud_sugarsync_white);
        }

        @Override
        public String getDescription(FileSystemDescriptor descriptor) {
            return null;
        }

        @Override
        public ListItemDecorator getListItemDecorator() {
            return null;
        }

        @Override
        public WizardInterface getWizardInterface() {

            // Anonymous subclass that overrides only the fragment class and inherits the rest of
            // the OAuth2 flow.
            return new OAuth2Wizard() {
                @Override
                public Class<?> getFragmentClass() {
                    return LoginFragment.class;
                }
            };
        }
    }
}
