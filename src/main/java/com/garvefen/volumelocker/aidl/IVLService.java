/*
 * Binder plumbing for the two calls of VLService. asInterface returns the Stub itself when the
 * binder lives in this process, and otherwise wraps it in Proxy. Proxy writes each call as the
 * interface token followed by the callback's binder. Stub.onTransact checks that token, rebuilds
 * the callback with IVLServiceCallback.Stub.asInterface and passes it to registerCallback or
 * unregisterCallback. Both sides must use the same DESCRIPTOR and transaction codes.
 */
package com.garvefen.volumelocker.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of VLService: clients such as the popup register a callback to receive the
 * countdown and the changed values.
 */
public interface IVLService extends IInterface {
	abstract class Stub extends Binder implements IVLService {
		private static final String DESCRIPTOR = "com.garvefen.volumelocker.aidl.IVLService";
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION, so they never clash with system codes such
		 * as INTERFACE_TRANSACTION. Changing either value breaks any peer that still sends the
		 * other number.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IVLService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// queryLocalInterface returns non-null only in the process that owns the Stub, so
			// callers in that process skip parcel marshalling.
			if (iin != null && iin instanceof IVLService) {
				return (IVLService) iin;
			}
			return new IVLService.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {

				case INTERFACE_TRANSACTION:
					{
						reply.writeString(DESCRIPTOR);
						return true;
					}

				case TRANSACTION_registerCallback:
					{
						// enforceInterface throws a SecurityException when the token written by
						// Proxy.call does not match DESCRIPTOR.
						data.enforceInterface(DESCRIPTOR);
						this.registerCallback(IVLServiceCallback.Stub.asInterface(data.readStrongBinder()));
						reply.writeNoException();
						return true;
					}

				case TRANSACTION_unregisterCallback:
					{
						data.enforceInterface(DESCRIPTOR);
						this.unregisterCallback(IVLServiceCallback.Stub.asInterface(data.readStrongBinder()));
						reply.writeNoException();
						return true;
					}
			}
			// Unknown codes go to Binder's default handling, which answers false.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IVLService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void registerCallback(IVLServiceCallback cb) throws RemoteException {
				call(Stub.TRANSACTION_registerCallback, cb);
			}

			public void unregisterCallback(IVLServiceCallback cb) throws RemoteException {
				call(Stub.TRANSACTION_unregisterCallback, cb);
			}

			private void call(int code, IVLServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback goes over as a null binder, which asInterface on the
					// receiving side turns back into null.
					_data.writeStrongBinder(((cb != null) ? (cb.asBinder()) : (null)));
					mRemote.transact(code, _data, _reply, 0);
					// readException rethrows any exception the service wrote into the reply. The
					// finally block recycles both parcels even then.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
	void registerCallback(IVLServiceCallback cb) throws RemoteException;

	void unregisterCallback(IVLServiceCallback cb) throws RemoteException;
}
