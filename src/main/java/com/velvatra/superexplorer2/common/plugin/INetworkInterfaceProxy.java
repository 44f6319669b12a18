/*
 * Client side of INetworkInterface that turns each call into a synchronous Binder transaction.
 * Each method obtains two parcels and writes the token and arguments in the order Stub.onTransact
 * reads them. It then transacts, rethrows any remote exception through readException and decodes
 * the result. The finally block recycles both parcels even when the transaction throws.
 */
package com.velvatra.superexplorer2.common.plugin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.velvatra.superexplorer2.common.plugin.ipc.IWizardCallback;
import com.velvatra.superexplorer2.common.plugin.ipc.Status;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.IFileSystem;
import com.velvatra.superexplorer2.filesystem.IFileSystem.Stub;

class INetworkInterfaceProxy implements INetworkInterface {
	private IBinder mRemote;

	INetworkInterfaceProxy(IBinder remote) {
		mRemote = remote;
	}

	@Override
	public IBinder asBinder() {
		return mRemote;
	}

	public String getInterfaceDescriptor() {
		return "com.velvatra.superexplorer2.common.plugin.INetworkInterface";
	}

	@Override
	public IFileSystem createFileSystem(FileSystemDescriptor descriptor) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		IFileSystem _result;
		try {
			// This must equal Stub.DESCRIPTOR or the service side rejects the call.
			_data.writeInterfaceToken("com.velvatra.superexplorer2.common.plugin.INetworkInterface");
			if (descriptor != null) {
				_data.writeInt(1);
				descriptor.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			// Flags 0 make this a blocking call that waits for the reply parcel.
			mRemote.transact(INetworkInterface.Stub.TRANSACTION_createFileSystem, _data, _reply, 0);
			// This must come before the result is read, because the reply starts with the
			// exception header.
			_reply.readException();
			_result = IFileSystem.Stub.asInterface(_reply.readStrongBinder());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public Status login(FileSystemDescriptor descriptor, IWizardCallback callback) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Status _result;
		try {
			_data.writeInterfaceToken("com.velvatra.superexplorer2.common.plugin.INetworkInterface");
			if (descriptor != null) {
				_data.writeInt(1);
				descriptor.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			// A null callback travels as a null binder.
			_data.writeStrongBinder((callback != null ? callback.asBinder() : null));
			mRemote.transact(INetworkInterface.Stub.TRANSACTION_login, _data, _reply, 0);
			_reply.readException();
			// A flag of 0 means the service returned a null Status.
			if (0 != _reply.readInt()) {
				_result = Status.CREATOR.createFromParcel(_reply);
			} else {
				_result = null;
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}
}
