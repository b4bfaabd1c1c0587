package app.common.api;

/*
 * Operations of the Common API.
 */
public interface CommonApiImpl {
	
	/**
	 * Queues a status request on the given client and returns its pending result.
	 */
	com.google.android.gms.common.api.PendingResult execute(com.google.android.gms.common.api.GoogleApiClient apiClient);

}
