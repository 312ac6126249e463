package com.talrono.catalog.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;

import android.os.AsyncTask;

/**
 * Sends one POST through the app's client; the result is the response with its body buffered, or
 * null when the request failed.
 */
public abstract class HttpRequest extends AsyncTask<HttpPost, Void, HttpResponse> {

	@Override
	protected HttpResponse doInBackground(HttpPost... params) {
		try {
			// Only the first request given to execute() is sent.
			HttpResponse response = TalroNoHttpClient.getInstance().getHttpClient().execute(params[0]);
			if (response.getEntity() != null) {
				// The whole body is read here on the background thread. The buffered entity can
				// then be read in onPostExecute, and read more than once.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} catch (IOException e) {
			// A failed send yields null, so subclasses must check the result.
			return null;
		}
	}
}
