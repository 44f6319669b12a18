/*
 * Hand-written Binder glue for a one-method callback. Stub is the receiving side, asInterface
 * turns a binder into a callable IWizardCallback, and Proxy writes each call into a parcel that
 * Stub.onTransact reads back. Both sides must agree on DESCRIPTOR, the transaction code and the
 * parcel layout: an int presence flag, then the Status only when the flag is 1.
 */
package com.velvatra.superexplorer2.common.plugin.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which a plugin service reports the result of a wizard login.
 */
public interface IWizardCallback extends IInterface {
    void onResult(Status status) throws RemoteException;

    /**
     * Receiving side, implemented in this app.
     */
    abstract class Stub extends Binder implements IWizardCallback {
        private static final String DESCRIPTOR = "com.velvatra.superexplorer2.common.plugin.ipc.IWizardCallback";
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Attaching this object as the local interface lets asInterface hand it back directly
            // for a binder in the same process, with no parcels involved.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IWizardCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWizardCallback) {
                return (IWizardCallback) iin;
            }
            // A binder from another process has no local interface, so calls go through a Proxy.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // INTERFACE_TRANSACTION asks the binder for its descriptor, letting a caller
                    // check what type of binder it holds.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult: {
                    // Rejects a parcel whose interface token, written by writeInterfaceToken in
                    // Proxy, does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // A flag of 0 stands for a null status.
                    Status status = data.readInt() != 0 ? Status.CREATOR.createFromParcel(data) : null;
                    onResult(status);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWizardCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(Status status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (status != null) {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onResult, data, reply, 0);
                    // Rethrows on this side an exception that the receiving side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Parcels come from a shared pool, so both are recycled even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
