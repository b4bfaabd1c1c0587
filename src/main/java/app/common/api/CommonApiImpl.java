package app.common.api;

/*
 * Operations of the Common API.
 */
public interface CommonApiImpl {
	
	/**
	 * Queues a status request on the given client and returns its pending result.
	 */
	o0.g_2 execute(o0.f_2 apiClient);

}
