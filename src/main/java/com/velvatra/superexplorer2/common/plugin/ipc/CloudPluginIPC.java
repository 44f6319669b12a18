package com.velvatra.superexplorer2.common.plugin.ipc;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.CloudStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;

/**
 * Cloud storage interface served by a service of another installed app (see {@link IPCPlugin}).
 * Label, description, icons and wizard come from the plugin's resources.
 */
public class CloudPluginIPC extends CloudStoragePlugin implements AsyncFileSystem {
    private final String mServiceClass;
    private String mLabel;
    private String mDescription;
    private Drawable mIconLight;
    private Drawable mIconDark;
    private WizardInterfaceIPC mWizard;

    public CloudPluginIPC(Plugin plugin, Identifier identifier, String serviceClass) {
        super(plugin, identifier);
        mServiceClass = serviceClass;
    }

    public CloudPluginIPC setLabel(String label) {
        mLabel = label;
        return this;
    }

    public CloudPluginIPC setDescription(String description) {
        mDescription = description;
        return this;
    }

    /**
     * @param light icon for light themes
     * @param dark  icon for dark themes
     */
    public CloudPluginIPC setIcons(Drawable light, Drawable dark) {
        mIconLight = light;
        mIconDark = dark;
        return this;
    }

    public CloudPluginIPC setWizard(WizardInterfaceIPC wizard) {
        mWizard = wizard;
        return this;
    }

    /**
     * Intent binding the plugin's service (an INetworkInterface).
     */
    public Intent getServiceIntent() {
        return new Intent().setClassName(getPlugin().getPackage(), mServiceClass);
    }

    @Override
    public CharSequence getLabel() {
        return mLabel;
    }

    @Override
    public String getDescription(FileSystemDescriptor descriptor) {
        return mDescription;
    }

    @Override
    public Drawable getIcon(FileSystemDescriptor descriptor, Variant variant) {
        return variant == Variant.LIGHT ? mIconLight : mIconDark;
    }

    @Override
    public WizardInterface getWizardInterface() {
        return mWizard;
    }

    /**
     * The tree has no client-side FileSystem over the plugin's IFileSystem binder, so no file
     * system can be created for a plugin app.
     */
    @Override
    public FileSystem createFileSystem(FileSystemDescriptor descriptor) {
        return null;
    }

    @Override
    public void createFileSystem(FileSystemDescriptor descriptor, AsyncResultReceiver<FileSystem> receiver) {
        // see createFileSystem(FileSystemDescriptor)
        receiver.sendFail(SEException.notSupported());
    }
}
