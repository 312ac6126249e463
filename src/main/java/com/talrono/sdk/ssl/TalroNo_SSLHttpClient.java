package com.talrono.sdk.ssl;

import org.apache.http.client.HttpClient;

import com.talrono.catalog.network.TalroNoHttpClient;

/**
 * HTTPS client of the sdk: the app's shared client.
 */
public class TalroNo_SSLHttpClient {

	/**
	 * The sdk has no client of its own; it always uses TalroNoHttpClient's instance.
	 */
	public static HttpClient getHttpClient() {
		return TalroNoHttpClient.getInstance().getHttpClient();
	}
}
