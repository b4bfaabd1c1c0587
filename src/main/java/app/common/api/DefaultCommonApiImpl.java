package app.common.api;

/*
 * Implementation of common calls for unified asynchronous task execution.
 */
public final class DefaultCommonApiImpl implements CommonApiImpl {
	
	@Override
	public final com.google.android.gms.common.api.PendingResult execute(com.google.android.gms.common.api.GoogleApiClient apiClient) {
		// The call is handed to the client, which runs it once connected.
		return apiClient.execute(new CommonExecuteCall(this, apiClient));
	}

}
