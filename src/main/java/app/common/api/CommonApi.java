package app.common.api;

/*
 * Entry points of the Common API.
 */
public abstract class CommonApi {
	
	/* Key identifying the client of the API. */
	public static final o0.a_2.g_2 clientKey = new o0.a_2.g_2();
	/* Builder of the service client. */
	private static final o0.a_2.a_3 clientBuilder = new CommonClientFactory();
	/* Descriptor of the Common API. */
	public static final o0.a_2 api = new o0.a_2("Common.API", clientBuilder, clientKey);
	/* Common implementation for any type of common service calls. */
	public static final CommonApiImpl apiImpl = new DefaultCommonApiImpl();

}
