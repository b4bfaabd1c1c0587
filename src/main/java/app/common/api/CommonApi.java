package app.common.api;

/*
 * Entry points of the Common API.
 */
public abstract class CommonApi {
	
	/* Key identifying the client of the API. */
	public static final com.google.android.gms.common.api.Api.ClientKey clientKey = new com.google.android.gms.common.api.Api.ClientKey();
	/* Builder of the service client. */
	private static final com.google.android.gms.common.api.Api.AbstractClientBuilder clientBuilder = new CommonClientFactory();
	/* Descriptor of the Common API. */
	public static final com.google.android.gms.common.api.Api api = new com.google.android.gms.common.api.Api("Common.API", clientBuilder, clientKey);
	/* Common implementation for any type of common service calls. */
	public static final CommonApiImpl apiImpl = new DefaultCommonApiImpl();

}
