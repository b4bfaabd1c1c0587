/*
 * Sends calls of the Common service interface to a binder from another process: each call writes
 * the interface token and its arguments into a pooled Parcel.
 */
package app.common.api;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * Calling end of the remote Common service: sends each call through the service's binder.
 */
final class CommonServiceProxy implements CommonService {

	private final IBinder remote;

	CommonServiceProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void requestStatus(CommonCallbacks callbacks) throws RemoteException {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.google.android.gms.common.internal.service.ICommonService");
			data.writeStrongBinder(callbacks == null ? null : callbacks.asBinder());
			// Code 1 with FLAG_ONEWAY: there is no reply parcel, and the call returns without
			// waiting for the service.
			remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
		} finally {
			data.recycle();
		}
	}
}
