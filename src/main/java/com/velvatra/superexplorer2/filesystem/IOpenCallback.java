/*
 * Binder interface with one call, getPassword, which sends a prompt message across processes and
 * returns the entered password as a string. Stub is the receiving side: onTransact unmarshals the
 * message and calls the local getPassword. Proxy is the sending side: it writes the interface
 * token and the message, transacts, rethrows any remote exception and reads the reply.
 */
package com.velvatra.superexplorer2.filesystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOpenCallback extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IOpenCallback {
		private static final String DESCRIPTOR = "com.velvatra.superexplorer2.filesystem.IOpenCallback";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.velvatra.superexplorer2.filesystem.IOpenCallback interface,
		 * generating a proxy if needed.
		 */
		public static IOpenCallback asInterface(IBinder obj) {
			// A null binder yields null; a binder that lives in this process is returned as
			// itself, and any other binder is wrapped in a Proxy.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IOpenCallback))) {
				return ((IOpenCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getPassword: {
				// Checks the interface token written by Proxy before reading the argument, so
				// calls meant for another interface are rejected.
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _result = this.getPassword(_arg0);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		static class Proxy implements IOpenCallback {
			private IBinder mRemote;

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

			@Override
			public String getPassword(String message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_getPassword, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					// Both parcels come from a pool and are returned in finally, even when
					// transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		static final int TRANSACTION_getPassword = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public String getPassword(String Message) throws RemoteException;
}
