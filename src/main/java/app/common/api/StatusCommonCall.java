package app.common.api;

import com.google.android.gms.common.api.Status;

/*
 * Implementation of Common API with status support.
 */
abstract class StatusCommonCall extends BaseCommonCall {
	
	public StatusCommonCall(o0.f_2 apiClient) {
		super(apiClient);
	}

	@Override
	public o0.j_2 h(Status status) {
		return status;
	}
	
}
