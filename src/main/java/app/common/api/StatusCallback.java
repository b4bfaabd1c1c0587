package app.common.api;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

/*
 * Status callback passing the received status code on to the result holder.
 */
final class StatusCallback extends CommonCallbacksBase {
	
	private final BaseImplementation.ResultHolder callback;

	/**
	 * source is the pending call; the status code is wrapped in a Status and handed to it as the
	 * result.
	 */
	public StatusCallback(BaseImplementation.ResultHolder source) {
		callback = source;
	}

	@Override
	public final void onResult(int statusCode) {
		callback.setResult(new Status(statusCode));
	}
}
