package app.common.api;

/*
 * Common method call associated with the Common API
 */
abstract class BaseCommonCall extends com.google.android.gms.common.api.internal.b_2 {
	
	public BaseCommonCall(o0.f_2 apiClient) {
		// Binds every call to the Common API descriptor so it runs on that API's client.
		super(CommonApi.api, apiClient);
	}

}
