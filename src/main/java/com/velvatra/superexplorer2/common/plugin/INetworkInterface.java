package com.velvatra.superexplorer2.common.plugin;

import android.os.IInterface;
import android.os.RemoteException;

import com.velvatra.superexplorer2.common.plugin.ipc.IWizardCallback;
import com.velvatra.superexplorer2.common.plugin.ipc.Status;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.IFileSystem;

/**
 * Binder interface for network plugins; the proxy and the stub must write and read each call's
 * arguments in the same order.
 */
public interface INetworkInterface extends IInterface {
	public IFileSystem createFileSystem(FileSystemDescriptor descriptor) throws RemoteException;
	public Status login(FileSystemDescriptor descriptor, IWizardCallback callback) throws RemoteException;
}
