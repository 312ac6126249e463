package com.talrono.utils;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrono.catalog.network.TalroNoHttpClient;

/**
 * Image downloader whose network streams trust the services' CA; other schemes as UIL has them.
 */
public class AuthImageDownloader extends BaseImageDownloader {

	/**
	 * The timeouts are handed to UIL's downloader unchanged.
	 */
	public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection conn = super.createConnection(url, extra);
		// Only HTTPS connections get the services' socket factory; plain HTTP connections are
		// returned as UIL made them. The factory is read from the client singleton on every
		// connection.
		if (conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(
					TalroNoHttpClient.getInstance().getSSLContext().getSocketFactory());
		}
		return conn;
	}

}
