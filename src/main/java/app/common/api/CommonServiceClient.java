package app.common.api;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

/*
 * Client of the Common API service.
 */
public final class CommonServiceClient extends q0.i_2 {
	
	public CommonServiceClient(Context context, Looper looper, q0.d_2 clientSettings, o0.f_2.b_2 clientCallbacks,
			o0.f_2.c_2 connectionFailedListener) {
		
		// 39 is passed to the base client as a fixed service id.
		super(context, looper, 39, clientSettings, clientCallbacks, connectionFailedListener);
	}

	@Override
	protected final String F() {
		// This descriptor must match the remote interface and the one checked in v.
		return "com.google.android.gms.common.internal.service.ICommonService";
	}

	@Override
	public final String G() {
		// Action used to bind to the remote service.
		return "com.google.android.gms.common.service.START";
	}

	@Override
	protected final IInterface v(IBinder iBinder) {
		// A local implementation is used directly; otherwise calls go through a binder proxy.
		if (iBinder == null) {
			return null;
		}
		IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonService");
		if (iInterface instanceof CommonService) {
			return (CommonService) iInterface;
		}
		return new CommonServiceProxy(iBinder);
	}

}
