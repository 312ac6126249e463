package com.talrono.catalog.network;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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

/**
 * One HTTP client shared by the app: pooled, HTTPS trusting the bundled CA of the services.
 */
public class TalroNoHttpClient {

	private static final String CA_RESOURCE = "/res/raw/xmpp_testsite.metr.com.cert.cer";
	private static final int TIMEOUT = 20000;

	private static TalroNoHttpClient mInstance;

	private final HttpClient mHttpClient;
	private final KeyStore mTrustStore = loadTrustStore();

	public static synchronized TalroNoHttpClient getInstance() {
		if (mInstance == null) {
			mInstance = new TalroNoHttpClient();
		}
		return mInstance;
	}

	private TalroNoHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", createSSLSocketFactory(mTrustStore), 443));
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager(registry);
		manager.setMaxTotal(20);
		manager.setDefaultMaxPerRoute(10);
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		mHttpClient = new DefaultHttpClient(manager, params);
	}

	public HttpClient getHttpClient() {
		return mHttpClient;
	}

	/** TLS context trusting the services' CA, for connections made without this client. */
	public SSLContext getSSLContext() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(mTrustStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static SSLSocketFactory createSSLSocketFactory(KeyStore trustStore) {
		try {
			return new SSLSocketFactory(trustStore);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static KeyStore loadTrustStore() {
		try {
			InputStream caInput = TalroNoHttpClient.class.getResourceAsStream(CA_RESOURCE);
			Certificate ca;
			try {
				ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
			} finally {
				caInput.close();
			}
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			return keyStore;
		} catch (Exception e) {
			throw new IllegalStateException("Can't load the services' CA certificate", e);
		}
	}
}
