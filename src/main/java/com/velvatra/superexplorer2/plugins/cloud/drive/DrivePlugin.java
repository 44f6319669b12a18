/*
 * Registers Google Drive as a local plugin. Only type 4 reports an interface, and getInterface
 * returns a DriveInterface. That interface wires a Drive connection into the explorer: it builds a
 * DriveFileSystem from a descriptor, supplies the DriveWizard used to configure connections, and
 * gives the label and an icon chosen by menu variant.
 */
package com.velvatra.superexplorer2.plugins.cloud.drive;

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

public class DrivePlugin extends LocalPlugin {
    
    @Override
    protected String getPluginName(){
        return "Google Drive";
    }

    @Override
    public PluginInterface getInterface(Identifier identifier){
        // Each call returns a new interface bound to the given identifier; nothing is cached.
        return new DriveInterface(this, identifier);
    }

    @Override
    public int getTypes(){
        // This value and the check in getInterfaceCount must stay equal, or the plugin reports no
        // interface for its own type.
        return 4;
    }

    @Override
    public int getInterfaceCount(int type){
        return type == 4 ? 1 : 0;
    }

    public static class DriveInterface extends CloudStoragePlugin {
        
        public DriveInterface(Plugin plugin, Identifier identifier){
            super(plugin, identifier);
        }

        @Override
        public FileSystem createFileSystem(FileSystemDescriptor descriptor){
            // Each descriptor gets a new DriveFileSystem.
            return new DriveFileSystem(descriptor);
        }

        @Override
        public WizardInterface getWizardInterface(){
            return new DriveWizard();
        }

        @Override
        public String getDescription(FileSystemDescriptor descriptor){
            // No per-connection description is supplied.
            return null;
        }

        @Override
        public CharSequence getLabel(){
            return "Google Drive";
        }

        @Override
        public ListItemDecorator getListItemDecorator(){
            // No list item decorator is supplied.
            return null;
        }

        @Override
        public Drawable getIcon(FileSystemDescriptor descriptor, MenuInterface.Variant variant){
            SEResources r = SEResources.get();
            // The LIGHT variant gets the grey drawable; every other variant gets the white one.
            return variant == MenuInterface.Variant.LIGHT ? 
            r.getDrawable(R.drawable.cloud_drive_grey) : 
            r.getDrawable(R.drawable.cloud_drive_white);
        }
    }
}
