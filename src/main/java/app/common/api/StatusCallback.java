package app.common.api;

import com.google.android.gms.common.api.Status;

/*
 * Status callback passing the received status code on to the result holder.
 */
final class StatusCallback extends CommonCallbacksBase {
	
	private final p0.c_2 callback;

	/**
	 * source is the pending call; the status code is wrapped in a Status and handed to it as the
	 * result.
	 */
	public StatusCallback(p0.c_2 source) {
		callback = source;
	}

	@Override
	public final void onResult(int statusCode) {
		callback.a(new Status(statusCode));
	}
}
