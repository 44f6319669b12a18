/*
 * Declares the Binder IPC contract for a network plugin, which either builds a file system from a
 * descriptor or runs a login that reports back through a wizard callback and returns a Status. The
 * nested Stub is the service side. asInterface hands back the object itself when it lives in the
 * same process, and otherwise wraps the binder in INetworkInterfaceProxy. onTransact reads each
 * request in the exact order the proxy writes it: interface token, presence flag, optional
 * descriptor, then the callback binder. It replies with an exception header followed by the
 * result.
 */
package com.velvatra.superexplorer2.common.plugin;

import android.os.IInterface;
import android.os.RemoteException;

import com.velvatra.superexplorer2.common.plugin.ipc.IWizardCallback;
import com.velvatra.superexplorer2.common.plugin.ipc.Status;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.IFileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import com.velvatra.superexplorer2.common.plugin.ipc.IWizardCallback.Stub;
public interface INetworkInterface extends IInterface {
	public IFileSystem createFileSystem(FileSystemDescriptor descriptor) throws RemoteException;
	public Status login(FileSystemDescriptor descriptor, IWizardCallback callback) throws RemoteException;

	public static abstract class Stub extends Binder implements INetworkInterface {
		/**
		 * The proxy writes this token and enforceInterface checks it, so the two strings must stay
		 * identical.
		 */
		private static final String DESCRIPTOR = "com.velvatra.superexplorer2.common.plugin.INetworkInterface";
		/**
		 * The proxy uses these codes to choose the method, so renumbering either side alone breaks
		 * remote calls.
		 */
		static final int TRANSACTION_createFileSystem = 1;
		static final int TRANSACTION_login = 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static INetworkInterface asInterface(IBinder binder) {
			if ((binder == null)) return null;
			android.os.IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			// A same-process caller gets the implementation directly, so nothing is marshalled.
			if (((iin != null) && (iin instanceof INetworkInterface))) {
				return ((INetworkInterface)iin);
			}
			return new INetworkInterfaceProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean result;
			switch (code) {
				// Remote callers send this standard query to learn which interface the binder
				// speaks.
				case INTERFACE_TRANSACTION: {
					result = true;
					reply.writeString(DESCRIPTOR);
					break;
				}
				case TRANSACTION_createFileSystem: {
					result = true;
					data.enforceInterface(DESCRIPTOR);
					FileSystemDescriptor descriptor;
					// The flag is 0 for a null descriptor; any other value means a parcelled
					// descriptor follows.
					if ((0 != data.readInt())) {
						descriptor = FileSystemDescriptor.CREATOR.createFromParcel(data);
					} else {
						descriptor = null;
					}
					IFileSystem _fileSystem = createFileSystem(descriptor);
					reply.writeNoException();
					// A null file system is written as a null binder rather than failing.
					reply.writeStrongBinder((_fileSystem != null ? _fileSystem.asBinder() : null));
					break;
				}
				case TRANSACTION_login: {
					result = true;
					data.enforceInterface(DESCRIPTOR);
					FileSystemDescriptor descriptor;
					if ((0 != data.readInt())) {
						descriptor = FileSystemDescriptor.CREATOR.createFromParcel(data);
					} else {
						descriptor = null;
					}
					// The callback binder is read only after the descriptor, matching the proxy's
					// write order.
					IWizardCallback _callback = IWizardCallback.Stub.asInterface(data.readStrongBinder());
					Status status = login(descriptor, _callback);
					reply.writeNoException();
					if ((status != null)) {
						reply.writeInt(1);
						// The Status is preceded by a 1/0 flag so that the proxy can tell a real
						// result from null.
						status.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}
					break;
				}
				default: {
					// Unknown codes fall through to Binder's default handling.
					result = super.onTransact(code, data, reply, flags);
					break;
				}
			}
			return result;
		}
	}
}
