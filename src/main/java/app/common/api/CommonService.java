package app.common.api;

import android.os.IInterface;
import android.os.RemoteException;

/*
 * Interface of all common task service calls.
 */
public interface CommonService extends IInterface {
	
	/**
	 * The reply is delivered asynchronously through callbacks, not as a return value.
	 */
	void requestStatus(CommonCallbacks callbacks) throws RemoteException;

}
