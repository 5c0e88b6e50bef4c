/*
 * Defines a one-method Binder callback interface and how its calls are packed and unpacked. Stub
 * receives incoming transactions and unpacks them into valueChanged, while Proxy packs a call into
 * a Parcel and sends it one-way. asInterface chooses between them: a caller in the same process
 * gets the local Stub, and any other caller gets a Proxy.
 */
package com.garvefen.volumelocker.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVLServiceCallback extends IInterface {
	abstract class Stub extends Binder implements IVLServiceCallback {
		private static final String DESCRIPTOR = "com.garvefen.volumelocker.aidl.IVLServiceCallback";
		static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IVLServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IVLServiceCallback) {
				return (IVLServiceCallback) iin;
			}
			return new IVLServiceCallback.Stub.Proxy(obj);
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
					
				case TRANSACTION_valueChanged:
					{
						data.enforceInterface(DESCRIPTOR);
						final boolean _arg0;
						// Booleans travel as ints, so any nonzero value reads as true. Proxy
						// writes 1 or 0 and must write the fields in this same order.
						_arg0 = data.readInt() != 0;
						final String _arg1;
						_arg1 = data.readString();
						final int _arg2;
						_arg2 = data.readInt();
						this.valueChanged(_arg0, _arg1, _arg2);
						return true;
					}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IVLServiceCallback {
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

			public void valueChanged(boolean terminate, String changed, int counter) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((terminate) ? (1) : (0)));
					_data.writeString(changed);
					_data.writeInt(counter);
					// FLAG_ONEWAY with a null reply means the caller does not wait for
					// valueChanged to run on the other side, so no reply Parcel is needed.
					mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null, FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the Parcel to the pool even when transact
					// throws.
					_data.recycle();
				}
			}

		}
	}
	void valueChanged(boolean terminate,
					  String valuesChanged,
					  int counterValue)
			throws RemoteException;
}
