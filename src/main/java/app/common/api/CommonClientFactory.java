package app.common.api;

import android.content.Context;
import android.os.Looper;

/*
 * Class for creation of the Common API service client.
 */
final class CommonClientFactory extends o0.a_2.a_3 {

	@Override
	public final o0.a_2.f_2 c(Context context, Looper looper, q0.d_2 settings,
			Object options, o0.f_2.b_2 clientCallbacks,
			o0.f_2.c_2 connectionFailedListener) {
		
		// The options argument is ignored; the client needs only the context, looper, settings and
		// listeners.
		return new CommonServiceClient(context, looper, settings, clientCallbacks, connectionFailedListener);
	}

}
