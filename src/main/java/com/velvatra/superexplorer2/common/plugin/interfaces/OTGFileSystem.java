/*
 * Base for file systems on a USB partition. Opening registers an unmount listener on the partition
 * and then delegates to openOTGFileSystem; closing removes that listener. An unmount reported by
 * the partition closes this file system. Without a partition, opening fails before any listener is
 * added.
 */
package com.velvatra.superexplorer2.common.plugin.interfaces;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.usb.Partition;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

public abstract class OTGFileSystem extends FileSystem {
    private Partition mPartition;
    /**
     * Kept in a field so that closeImpl removes the same listener instance that was added.
     */
    private Partition.UnmountListener mUnmountListener = new Partition.UnmountListener() {
        @Override
        public void onUnmount() {
            close();
        }
    };

    public OTGFileSystem(FileSystemDescriptor descriptor, Partition partition) {
        super(descriptor);
        mPartition = partition;
    }

    public Partition getPartition() {
        return mPartition;
    }

    @Override
    protected SEFile openFileSystemImpl(OpenCallback callback) throws SEException {
        if (mPartition == null) {
            throw new SEException(R.string.unable_to_connect_to_device);
        }
        // The listener is added before the subclass opens the device, so an unmount during opening
        // also closes this file system.
        mPartition.addListener(mUnmountListener);
        SEFile root = openOTGFileSystem(callback);
        if (Utils.isStringEmpty(root.getDisplayName())) {
            // When the subclass leaves the root unnamed, the label is formatted with 0 and then
            // every "0" character is removed from it, including any zero that is part of the
            // string itself.
            root.setDisplayName(ResUtils.getString(R.string.usb_drive_x, 0).replace("0", ""));
        }
        return root;
    }

    protected abstract SEFile openOTGFileSystem(OpenCallback callback) throws SEException;

    @Override
    protected void closeImpl() {
        if (mPartition != null) {
            mPartition.removeListener(mUnmountListener);
        }
    }
}
