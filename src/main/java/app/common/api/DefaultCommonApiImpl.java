package app.common.api;

/*
 * Implementation of common calls for unified asynchronous task execution.
 */
public final class DefaultCommonApiImpl implements CommonApiImpl {
	
	@Override
	public final o0.g_2 execute(o0.f_2 apiClient) {
		// The call is handed to the client, which runs it once connected.
		return apiClient.j(new CommonExecuteCall(this, apiClient));
	}

}
