/*
 * Sends the status request once the client is connected, with a callback that reports the returned
 * code back into this same call object as its result.
 */
package app.common.api;

import android.os.RemoteException;

/*
 * Call that requests the status from the Common service.
 */
final class CommonExecuteCall extends StatusCommonCall {
	
	CommonExecuteCall(DefaultCommonApiImpl apiImpl, com.google.android.gms.common.api.GoogleApiClient apiClient) {
		super(apiClient);
	}

	@Override
	protected final void doExecute(com.google.android.gms.common.api.Api.AnyClient client) throws RemoteException {
		CommonService protocol = (CommonService) ((CommonServiceClient) client).getService();
		// The StatusCallback holds this call as its result holder.
		protocol.requestStatus(new StatusCallback(this));
	}

}
