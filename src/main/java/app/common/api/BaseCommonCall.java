package app.common.api;

/*
 * Common method call associated with the Common API
 */
abstract class BaseCommonCall extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl {
	
	public BaseCommonCall(com.google.android.gms.common.api.GoogleApiClient apiClient) {
		// Binds every call to the Common API descriptor so it runs on that API's client.
		super(CommonApi.api, apiClient);
	}

}
