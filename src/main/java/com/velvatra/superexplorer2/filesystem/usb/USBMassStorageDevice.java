/*
 * Presents one partition, as handled by one USB mass-storage plugin, as a StorageDevice for the
 * storage list. The constructor opens the plugin's filesystem once to read the root's display name
 * and the quota of "/", then closes it, so the getters return those cached values. unmount passes
 * through to the partition. Only the name, plugin identifier and quota cross a Parcel, and in an
 * instance read back the device, partition and descriptor are null.
 */
package com.velvatra.superexplorer2.filesystem.usb;

import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.interfaces.UsbMassStoragePlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.CommonOpenCallback;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.storage.StorageDevice;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;

public class USBMassStorageDevice implements StorageDevice {

    public static final Parcelable.Creator<USBMassStorageDevice> CREATOR
            = new Parcelable.Creator<USBMassStorageDevice>() {
        public USBMassStorageDevice createFromParcel(Parcel in) {
            return new USBMassStorageDevice(in);
        }

        public USBMassStorageDevice[] newArray(int size) {
            return new USBMassStorageDevice[size];
        }
    };
    private String mName;
    private UsbDevice mUsbDevice;
    private Quota mQuota;
    private Partition mPartition;
    private Identifier mPluginIdentifier;
    private FileSystemDescriptor mDescriptor;

    /**
     * The descriptor keys the filesystem by USB device name, with the partition index as
     * connection type, so partitions of one device differ when their indexes differ. If the plugin
     * returns no filesystem, the label falls back to the device name with a zero quota; if opening
     * it or reading the quota throws SEException, the label becomes the error string with a zero
     * quota.
     */
    public USBMassStorageDevice(final UsbMassStoragePlugin plugin, final UsbDevice device,
                                final Partition partition) {
        mPluginIdentifier = plugin.getIdentifier();
        mUsbDevice = device;
        mPartition = partition;
        mDescriptor = new FileSystemDescriptor()
                .setPluginIdentifier(mPluginIdentifier)
                .setPath(device.getDeviceName())
                .setDisplayName("USB OTG")
                .setConnectionType(partition.mIndex);

        FileSystem fileSystem = plugin.createFileSystem(mDescriptor, partition);
        if (fileSystem != null) {
            try {
                SEFile rootFile = fileSystem.openFileSystem(
                        new CommonOpenCallback(mDescriptor));
                try {
                    mQuota = fileSystem.getQuota("/");
                    mName = rootFile.getDisplayName();
                } finally {
                    fileSystem.close();
                }
            } catch (SEException e) {
                SELog.w(e);
                mQuota = new Quota(0, 0);
                mName = ResUtils.getString(R.string.error);
            }
        } else {
            mQuota = new Quota(0, 0);
            mName = mUsbDevice.getDeviceName();
        }
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public Identifier getPluginIdentifier() {
        return mPluginIdentifier;
    }

    public Partition getPartition() {
        return mPartition;
    }

    public void unmount() {
        mPartition.unmount();
    }

    @Override
    public Drawable getIcon(MenuInterface.Variant variant) {
        // The DARK variant gets the white icon; any other variant gets the dark one.
        return SEResources.get().getDrawable(variant == MenuInterface.Variant.DARK ?
                R.drawable.ic_usb_white : R.drawable.ic_action_usb_dark);
    }

    @Override
    public String getLabel() {
        return mName;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public int getUsageCount() {
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public Quota getQuota() {
        return mQuota;
    }

    @Override
    public Type getType() {
        return Type.USB;
    }

    @Override
    public FileSystemDescriptor getDescriptor() {
        return mDescriptor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order: name, plugin identifier,
        // quota.
        dest.writeString(mName);
        dest.writeParcelable(mPluginIdentifier, flags);
        dest.writeParcelable(mQuota, 0);
    }

    USBMassStorageDevice(Parcel inputParcel) {
        mName = inputParcel.readString();
        mPluginIdentifier = inputParcel.readParcelable(Identifier.class.getClassLoader());
        mQuota = inputParcel.readParcelable(Quota.class.getClassLoader());
    }
}
