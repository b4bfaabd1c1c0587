package app.common.api;

import android.os.Parcel;

/*
 * Transport class of inter process communication (IPC) for receipt of CommonCallbacks callbacks.
 */
public abstract class CommonCallbacksStub extends BinderStub implements CommonCallbacks {

	public CommonCallbacksStub() {
		super("com.google.android.gms.common.internal.service.ICommonCallbacks");
	}

	@Override
	protected boolean dispatch(int code, Parcel data, Parcel reply, int flags) {
		// Only transaction code 1 is handled; false passes other codes back to the base class.
		if (code != 1) {
			return false;
		}
		// The data holds a single int status code; replying with no exception tells the caller the
		// call succeeded.
		onResult(data.readInt());
		reply.writeNoException();
		return true;
	}
	
}
