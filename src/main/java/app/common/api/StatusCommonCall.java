/*
 * Supplies the failure result for status-only calls: the failing Status is itself the Result, so
 * callers get a Status on success and on failure alike.
 */
package app.common.api;

import com.google.android.gms.common.api.Status;

/*
 * Implementation of Common API with status support.
 */
abstract class StatusCommonCall extends BaseCommonCall {
	
	public StatusCommonCall(com.google.android.gms.common.api.GoogleApiClient apiClient) {
		super(apiClient);
	}

	@Override
	public com.google.android.gms.common.api.Result createFailedResult(Status status) {
		return status;
	}
	
}
