package com.velvatra.superexplorer2.plugins.otg;

import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.UsbMassStoragePlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.usb.OTGManager;
import com.velvatra.superexplorer2.filesystem.usb.Partition;
import com.velvatra.superexplorer2.filesystem.usb.USBMassStorageDevice;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.List;

/**
 * Mounts FAT32 partitions of USB sticks attached over OTG (see {@link FatOTGFileSystem}).
 */
public class OTGPlugin extends LocalPlugin {

    @Override
    protected String getPluginName() {
        return "USB OTG";
    }

    @Override
    public PluginInterface getInterface(Identifier id) {
        return new FatInterface(this, id);
    }

    @Override
    public int getTypes() {
        return Plugin.USB_STORAGE;
    }

    @Override
    public int getInterfaceCount(int type) {
        return 1;
    }

    public static class FatInterface extends UsbMassStoragePlugin {

        public FatInterface(Plugin plugin, Identifier identifier) {
            super(plugin, identifier);
        }

        @Override
        public CharSequence getLabel() {
            return ResUtils.getString(R.string.otg_fat_storage);
        }

        @Override
        public FileSystem createFileSystem(FileSystemDescriptor descriptor, Partition partition) {
            return new FatOTGFileSystem(descriptor, partition);
        }

        /**
         * The descriptor of a USB storage names the device (path) and the partition index
         * (connection type). A stick no longer attached gives a file system without a partition,
         * which fails to open.
         */
        @Override
        public FileSystem createFileSystem(FileSystemDescriptor descriptor) {
            Partition partition = null;
            List<USBMassStorageDevice> storages = OTGManager.getInstance().getMassStorages(descriptor.getPath());
            if (storages != null) {
                for (USBMassStorageDevice storage : storages) {
                    if (storage.getPartition().mIndex == descriptor.getConnectionType()
                            && getIdentifier().equals(storage.getPluginIdentifier())) {
                        partition = storage.getPartition();
                    }
                }
            }
            return createFileSystem(descriptor, partition);
        }

        @Override
        public String getDescription(FileSystemDescriptor descriptor) {
            return getLabel().toString();
        }

        @Override
        public Drawable getIcon(FileSystemDescriptor descriptor, MenuInterface.Variant variant) {
            // The same icons as the storage in the drawer.
            return SEResources.get().getDrawable(variant == MenuInterface.Variant.DARK ?
                    R.drawable.ic_usb_white : R.drawable.ic_action_usb_dark);
        }

        /**
         * Only FAT32 partitions: by the partition table type, or by the name in the boot sector
         * when the device has no partition table.
         */
        @Override
        public USBMassStorageDevice getStorage(UsbDevice device, Partition partition) {
            if (partition.mType == Partition.FAT32LBA || partition.mType == Partition.FAT32CHS
                    || partition.mFSName.toUpperCase().startsWith("FAT32")) {
                return super.getStorage(device, partition);
            }
            return null;
        }
    }
}
