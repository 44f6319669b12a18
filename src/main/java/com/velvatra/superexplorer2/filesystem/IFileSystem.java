package com.velvatra.superexplorer2.filesystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder face of a file system served by a plugin. It has no calls of its own yet: only the
 * interface descriptor travels.
 */
public interface IFileSystem extends IInterface {

	/**
	 * Server side; answers the descriptor query only.
	 */
	public static abstract class Stub extends Binder implements IFileSystem {
		private static final String DESCRIPTOR = "com.velvatra.superexplorer2.filesystem.IFileSystem";

		public Stub() {
			// Same-process callers get this object back from asInterface.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IFileSystem asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IFileSystem) {
				return (IFileSystem) iin;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side of a file system living in another process.
		 */
		private static class Proxy implements IFileSystem {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
