/*
 * Builds the service client for the Api descriptor in CommonApi, which registers this builder
 * together with its client key.
 */
package app.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/*
 * Class for creation of the Common API service client.
 */
final class CommonClientFactory extends Api.AbstractClientBuilder {

	@Override
	public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
			Object options, GoogleApiClient.ConnectionCallbacks clientCallbacks,
			GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		
		// A new client is made on each call, and the context, looper, settings and both callbacks
		// pass through unchanged.
		return new CommonServiceClient(context, looper, settings, clientCallbacks, connectionFailedListener);
	}

}
