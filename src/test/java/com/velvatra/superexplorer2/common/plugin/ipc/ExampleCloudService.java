package com.velvatra.superexplorer2.common.plugin.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.velvatra.superexplorer2.common.plugin.INetworkInterface;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.IFileSystem;

import java.io.File;

/**
 * Plays the service of another installed plugin app: a cloud whose account is a folder. Its login
 * answers through the app's callback with that account, or refuses while the folder is missing.
 */
public class ExampleCloudService extends Service {
	static File sFolder;

	/** A binder as another process sees it: no local interface, every call parcelled to the target. */
	static IBinder remote(final IBinder target) {
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return target.transact(code, data, reply, flags);
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new INetworkInterface.Stub() {
			@Override
			public IFileSystem createFileSystem(FileSystemDescriptor descriptor) {
				// IFileSystem has no calls yet, and the app does not ask for one
				return null;
			}

			@Override
			public Status login(FileSystemDescriptor descriptor, IWizardCallback callback) throws RemoteException {
				// the account is the folder's owner; a missing folder is a failed login
				Status status = sFolder.isDirectory()
						? new Status(new FileSystemDescriptor().setUsername(sFolder.getName()).setPassword("secret")
								.setServer("example.cloud").setPath(sFolder.getPath()))
						: new Status(new Exception("no account"));
				// the app's callback as this other process holds it
				IWizardCallback.Stub.asInterface(remote(callback.asBinder())).onResult(status);
				return status;
			}
		};
	}
}
