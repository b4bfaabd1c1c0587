package app.common.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * Receiving end of an IPC interface: checks the interface token of each call, then hands it to dispatch.
 */
public abstract class BinderStub extends Binder implements IInterface {

	protected BinderStub(String descriptor) {
		attachInterface(this, descriptor);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Codes above LAST_CALL_TRANSACTION belong to Binder itself (ping, dump, interface query)
		// and carry no token; only the ones Binder leaves unhandled reach dispatch.
		if (code > LAST_CALL_TRANSACTION) {
			if (super.onTransact(code, data, reply, flags)) {
				return true;
			}
		} else {
			// A token that doesn't match the descriptor throws SecurityException, so the call
			// never reaches dispatch.
			data.enforceInterface(getInterfaceDescriptor());
		}
		return dispatch(code, data, reply, flags);
	}

	protected boolean dispatch(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		return false;
	}
}
