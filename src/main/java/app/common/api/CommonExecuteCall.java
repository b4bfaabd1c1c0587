package app.common.api;

import android.os.RemoteException;

/*
 * Call that requests the status from the Common service.
 */
final class CommonExecuteCall extends StatusCommonCall {
	
	CommonExecuteCall(DefaultCommonApiImpl apiImpl, o0.f_2 apiClient) {
		super(apiClient);
	}

	@Override
	protected final void r(o0.a_2.b_2 client) throws RemoteException {
		CommonService protocol = (CommonService) ((CommonServiceClient) client).E();
		protocol.requestStatus(new StatusCallback(this));
	}

}
