/*
 * Binds to the remote Common service by its start action and interface descriptor, then turns the
 * bound binder into the CommonService that calls such as CommonExecuteCall invoke.
 */
package app.common.api;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/*
 * Client of the Common API service.
 */
public final class CommonServiceClient extends GmsClient {
	
	public CommonServiceClient(Context context, Looper looper, ClientSettings clientSettings, GoogleApiClient.ConnectionCallbacks clientCallbacks,
			GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		
		// The fixed 39 and the other arguments go unchanged to the GmsClient base constructor.
		super(context, looper, 39, clientSettings, clientCallbacks, connectionFailedListener);
	}

	@Override
	protected final String getServiceDescriptor() {
		// This descriptor must match the remote interface and the one checked in createServiceInterface.
		return "com.google.android.gms.common.internal.service.ICommonService";
	}

	@Override
	public final String getStartServiceAction() {
		// Action of the intent used to start and bind the remote service.
		return "com.google.android.gms.common.service.START";
	}

	@Override
	protected final IInterface createServiceInterface(IBinder iBinder) {
		// A null binder yields no service interface.
		if (iBinder == null) {
			return null;
		}
		// Uses the same descriptor as getServiceDescriptor, and returns the local object when the
		// service lives in the same process.
		IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonService");
		if (iInterface instanceof CommonService) {
			return (CommonService) iInterface;
		}
		// For a binder from another process, or a local object that is not a CommonService, calls
		// go through a CommonServiceProxy wrapped around the binder.
		return new CommonServiceProxy(iBinder);
	}

}
