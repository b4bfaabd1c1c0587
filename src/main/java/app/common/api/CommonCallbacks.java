package app.common.api;

import android.os.IInterface;

/*
 * Set of methods for receiving and processing task results.
 */
public interface CommonCallbacks extends IInterface {

	/**
	 * Receives the raw status code sent by the remote service.
	 */
	void onResult(int status);
	
}
