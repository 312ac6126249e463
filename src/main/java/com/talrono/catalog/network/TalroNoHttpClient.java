package com.talrono.catalog.network;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;

/**
 * One HTTP client shared by the app: pooled, HTTPS trusting the bundled CA of the services, as
 * the XMPP connection does.
 */
public class TalroNoHttpClient {

	private static final int TIMEOUT = 20000;

	private static TalroNoHttpClient mInstance;

	private final HttpClient mHttpClient;
	/**
	 * This is a field initializer, so it runs before the constructor body, which needs the context
	 * for the https scheme.
	 */
	private final SSLContext mSSLContext = TalroNo_XMPPConnect.getCustomSSLContext();

	/**
	 * Synchronized so that concurrent first calls still build only one client and one pool.
	 */
	public static synchronized TalroNoHttpClient getInstance() {
		if (mInstance == null) {
			mInstance = new TalroNoHttpClient();
		}
		return mInstance;
	}

	private TalroNoHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", new SSLSocketFactory(mSSLContext.getSocketFactory()), 443));
		// A pooled manager lets Transport's long poll and its commands share the client at the
		// same time: at most 20 connections, 10 to any one host.
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager(registry);
		manager.setMaxTotal(20);
		manager.setDefaultMaxPerRoute(10);
		HttpParams params = new BasicHttpParams();
		// Connecting may take up to 20 s, and a read fails after 20 s with no data.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		mHttpClient = new DefaultHttpClient(manager, params);
	}

	public HttpClient getHttpClient() {
		return mHttpClient;
	}

	/** TLS context trusting the services' CA, for connections made without this client. */
	public SSLContext getSSLContext() {
		return mSSLContext;
	}
}
