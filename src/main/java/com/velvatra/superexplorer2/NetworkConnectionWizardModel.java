/*
 * Supplies the page tree for NetworkConnectionWizard and tracks the chosen network storage plugin
 * and the descriptor being built. For a new connection, a required root page offers one branch per
 * network storage interface of the registered plugins, and each branch holds that plugin's own
 * wizard pages. The root page's data names the chosen plugin. When an original descriptor is set,
 * the root page is skipped and the pages come from its plugin's wizard model, working on a copy.
 * Page changes outside the root page go to the selected plugin's wizard interface, and the
 * descriptor and plugin identifier survive save and load.
 */
package com.velvatra.superexplorer2;

import android.content.Context;
import android.os.Bundle;

import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.BranchPage;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.PageList;
import com.velvatra.superexplorer2.common.wizard.model.RootPage;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.List;

public class NetworkConnectionWizardModel extends AbstractWizardModel {
    BranchPage rootPage;
    private String selectedPluginIdentifier;

    /**
     * Working copy edited by the wizard pages and returned by getFD.
     */
    private FileSystemDescriptor descriptor;
    private FileSystemDescriptor originalDescriptor;

    private NetworkStoragePlugin plugin;

    public NetworkConnectionWizardModel(Context context) {
        super(context);
    }

    public FileSystemDescriptor getFD() {
        return descriptor;
    }

    public void setOriginalDescriptor(FileSystemDescriptor descriptor) {
        originalDescriptor = descriptor;
    }

    @Override
    protected PageList onNewRootPageList() {
        PluginRegistry pr = PluginRegistry.getInstance();

        if (originalDescriptor == null) {
            List<Plugin> plugins = pr.getPlugins(6);

            rootPage = new RootPage(this, ResUtils.getString(R.string.connection_type));
            rootPage.setRequired(true).setWeight(-1);

            MenuInterface.Variant variant = MenuInterface.Variant.LIGHT;

            for (Plugin p : plugins) {
                // Each plugin contributes branches for interface types 2 and 4.
                addForType(2, p, variant);
                addForType(4, p, variant);
            }

            return new PageList(rootPage);
        }

        plugin = (NetworkStoragePlugin)pr.getPluginInterface(originalDescriptor.getPluginIdentifier());
        if (plugin != null) {
            selectedPluginIdentifier = originalDescriptor.getPluginIdentifier().encode();
            // The pages edit a copy, so the original stays intact for the activity's password
            // comparison.
            descriptor = new FileSystemDescriptor(originalDescriptor);

            return new PageList(((NetworkStoragePlugin)plugin).getWizardInterface().getWizardModel(this, descriptor));
        }

        // Null when the plugin is missing; the activity checks for this before building the pager.
        return null;
    }

    void addForType(int type, Plugin plugin, final MenuInterface.Variant variant) {
        plugin.iterateInterfaces(type, new Plugin.InterfaceIterator<NetworkStoragePlugin>() {
            @Override
            public void onIterate(NetworkStoragePlugin p) {
                // The branch key is the encoded plugin identifier, which refreshSelectedPlugin
                // reads back from the root page data under "_".
                rootPage.addBranch(
                        p.getIdentifier().encode(),
                        p.getLabel().toString(),
                        p.getIcon(null, variant),
                        p.getWizardInterface().getWizardModel(NetworkConnectionWizardModel.this, null));
            }
        });
    }

    @Override
    public void load(Bundle savedValues) {
        // The descriptor and identifier are restored and the plugin resolved before super.load
        // restores the page data.
        descriptor = savedValues.getParcelable("fsdescriptor");
        selectedPluginIdentifier = savedValues.getString("plugin");
        refreshSelectedPlugin();
        super.load(savedValues);
    }

    @Override
    public Bundle save() {
        Bundle bundle = super.save();
        bundle.putParcelable("fsdescriptor", descriptor);
        bundle.putString("plugin", selectedPluginIdentifier);
        return bundle;
    }

    @Override
    public void onPageDataChanged(Page page, String key) {
        super.onPageDataChanged(page, key);

        // A branch choice on the root page changes the selected plugin.
        if (rootPage == page) {
            refreshSelectedPlugin();
        }
        else if (key != null && plugin != null) {
            plugin.getWizardInterface().onPageUpdate(page, key, this);
        }
    }

    void refreshSelectedPlugin () {
        // In edit mode the identifier stays the one taken from the original descriptor.
        if (originalDescriptor == null && rootPage != null)
            selectedPluginIdentifier = rootPage.getData().getString("_");

        if (selectedPluginIdentifier != null) {
            plugin = (NetworkStoragePlugin) PluginRegistry.getInstance().getPluginInterface(Identifier.decode(selectedPluginIdentifier));
            // An existing descriptor is kept. Otherwise the plugin's template is used, with a
            // fallback to an empty descriptor in password mode 2 (stored encrypted).
            if (descriptor == null) {
                descriptor = plugin.getWizardInterface().getTemplate();
            }

            if (descriptor == null) {
                descriptor = new FileSystemDescriptor().setPasswordMode(2);
            }
        }
    }

    public String getSelectedPluginIdentifier() {
        return selectedPluginIdentifier;
    }
}
