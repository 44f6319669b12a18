package com.velvatra.superexplorer2.common.plugin.interfaces;

import android.hardware.usb.UsbDevice;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.usb.Partition;
import com.velvatra.superexplorer2.filesystem.usb.USBMassStorageDevice;

/**
 * Interface of type {@link Plugin#USB_STORAGE}: mounts partitions of USB mass storage devices.
 */
public abstract class UsbMassStoragePlugin extends StoragePlugin {

    public UsbMassStoragePlugin(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    /**
     * File system (usually an {@link OTGFileSystem}) for the partition.
     */
    public abstract FileSystem createFileSystem(FileSystemDescriptor descriptor, Partition partition);

    /**
     * Storage for the partition, or null if this plugin can't handle it; subclasses return null
     * for partitions they don't support.
     */
    public USBMassStorageDevice getStorage(UsbDevice device, Partition partition) {
        return new USBMassStorageDevice(this, device, partition);
    }
}
