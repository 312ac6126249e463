/*
 * Asks a remote HTTP service about a device's subscription on background threads and passes the
 * returned expiry timestamp to registered listeners. checkSubscription sends a signed GET and
 * verifyPurchase sends a signed form POST. Each signs a colon-joined body with the caller's key
 * through TalroNo_Settings.getHmacSha1, reads "subscription_till_ts" from a 200 JSON reply, and
 * hands the value to onSubscription, which calls the listeners in the order they were registered.
 * getPurchase lazily creates one shared instance, but the constructor is public, so other
 * instances can exist with their own listener lists. Parse, I/O and JSON errors are only printed
 * and lead to no callback.
 */
package com.talrono.sdk.purchase;

import android.util.Log;

import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.ssl.TalroNo_SSLHttpClient;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TalroNo_Purchase {

	/**
	 * Controls only the info logs; the error-body log in verifyPurchase is written whatever this
	 * is set to.
	 */
	private final boolean DEBUG = true;

	private static TalroNo_Purchase sInstance;

	private final String TAG = "TalroNo_Purchase";

	/**
	 * Acts as a set compared by reference: setPurchase skips a listener that is already present,
	 * and removePurchase matches by reference.
	 */
	private List<OnPurchase> mObserver = new ArrayList<OnPurchase>();

	/**
	 * public Constructor
	 */
	public TalroNo_Purchase() {
		super();

	}
	
	/**
	 * getPurchase
	 */
	public static TalroNo_Purchase getPurchase() {
		// The instance is created on the first call, and later calls return that same object.
		if (sInstance == null) {
			sInstance = new TalroNo_Purchase();
		}
		return sInstance;
	}
	
	/**
	 * checkSubscription
	 * @param device_id
	 * @param key
	 */
	public void checkSubscription(
			final String device_id, final String key) {
		if (DEBUG)
			Log.i(TAG, "checkSubscription");
		// The request runs on its own thread because Android rejects network calls on the main
		// thread. The method returns at once, and the result comes back only through the
		// listeners.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String hash = TalroNo_Settings.getSha1("");
					// The signature is computed over exactly this string. For device_id "d1" it
					// reads "device_id:d1:hash:" followed by the hash, so changing the order of
					// the fields or the separators changes sig.
					String body = "device_id:" + device_id + ":hash:" + hash;
					String sig = TalroNo_Settings.getHmacSha1(body, key);
					// The values are concatenated into the query string without URL encoding.
					HttpGet url = new HttpGet(
							"https://api.service.example/v1"
									+ "/subscription?device_id=" + device_id
									+ "&hash=" + hash
									+ "&sig=" + sig);
					url.setHeader("Content-Type",
							"application/x-www-form-urlencoded");
					url.getParams().setParameter("http.useragent",
							TalroNo_Settings.VERSION_AGENT);
					List<NameValuePair> value = new ArrayList<NameValuePair>();
					value.add(new BasicNameValuePair("device_id", device_id));
					value.add(new BasicNameValuePair("hash", hash));
					value.add(new BasicNameValuePair("sig", sig));
					HttpClient httpclient = TalroNo_SSLHttpClient.getHttpClient();
					HttpResponse response = httpclient.execute(url);
					// Only a 200 reply with a non-empty body is parsed; any other status ends the
					// thread with no callback.
					if (response != null
							&& response.getStatusLine().getStatusCode() == 200) {
						if (response.getStatusLine().getStatusCode() == 200) {
							String res_string = EntityUtils.toString(response
									.getEntity());
							if (res_string != null && res_string.length() > 0) {
								JSONTokener tokener = new JSONTokener(
										res_string);
								JSONObject sub = (JSONObject) tokener
										.nextValue();
								long till_ts;
								// isNull is true both when the key is missing and when its value
								// is JSON null, and both give 0. A value of "12345" or 12345 gives
								// 12345, because getString turns numbers into text.
								if (sub.isNull("subscription_till_ts")) {
									till_ts = 0;
								}else{
									till_ts = Long.valueOf(sub.getString("subscription_till_ts"));	
								}
								if (DEBUG)
									Log.i(TAG, "Till Date: "+till_ts);
								// Listeners run on this worker thread, not on the thread that
								// called checkSubscription.
								onSubscription(till_ts);
							}
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}
	
	/**
	 * verifyPurchase
	 * @param device_id
	 * @param key
	 * @param signed_data
	 * @param signature
	 */
	public void verifyPurchase(
			final String device_id, final String key, final String signed_data, final String signature) {
		if (DEBUG)
			Log.i(TAG, "verifyPurchase");
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// For device_id "d1", signature "s" and signed_data "x", this produces
					// "device_id:d1:signature:s:signed_data:x". The order here is independent of
					// the order of the form fields below.
					String body = "device_id:" + device_id + ":signature:"+signature+":signed_data:"+signed_data;
					String sig = TalroNo_Settings.getHmacSha1(body, key);
					HttpClient httpClient = TalroNo_SSLHttpClient.getHttpClient();
			        HttpPost httpPost = new HttpPost(
			        		"https://api.service.example/v1"
			        		+"/subscription/googleplay");
			        httpPost.setHeader("Content-Type",
							"application/x-www-form-urlencoded");
			        httpPost.getParams().setParameter("http.useragent",
							TalroNo_Settings.VERSION_AGENT);
			        List<NameValuePair> collection = new ArrayList<NameValuePair>();
			        collection.add(new BasicNameValuePair("device_id", device_id));
			        collection.add(new BasicNameValuePair("sig", sig));
			        collection.add(new BasicNameValuePair("signature", signature));
			        collection.add(new BasicNameValuePair("signed_data", signed_data));
			        // The fields are sent URL-encoded as UTF-8 in the POST body.
			        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(collection, "UTF-8");
			        httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost);
					// A reply other than 200 has its body parsed as JSON and logged for diagnosis,
					// and no listener is called.
					if (response == null
							|| response.getStatusLine().getStatusCode() != 200) {
						if (response != null) {
							String res_str = EntityUtils.toString(response
									.getEntity());
							JSONTokener tokener = new JSONTokener(res_str);
							JSONObject json = (JSONObject) tokener.nextValue();
							Log.i(TAG, "JSON: " + json);
						}

					}
						// A 200 reply is handled the same way as in checkSubscription: the
						// timestamp is read, or 0 is used, and then passed to listeners.
						if (response.getStatusLine().getStatusCode() == 200) {
							String res_string = EntityUtils.toString(response
									.getEntity());
							if (res_string != null && res_string.length() > 0) {
								JSONTokener tokener = new JSONTokener(
										res_string);
								JSONObject sub = (JSONObject) tokener
										.nextValue();
								long till_ts;
								if (sub.isNull("subscription_till_ts")) {
									till_ts = 0;
								}else{
									till_ts = Long.valueOf(sub.getString("subscription_till_ts"));	
								}
								if (DEBUG)
									Log.i(TAG, "Till Date: "+till_ts);
								onSubscription(till_ts);
							}
						}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * setPurchase
	 * @param listener
	 */
	public void setPurchase(
			OnPurchase listener) {
		// Registering the same listener object twice has no effect, so each listener receives each
		// callback once.
		if(mObserver!=null){
			for(OnPurchase l:mObserver){
				if(l==listener){
					return;
				}
			}
			mObserver.add(listener);
		}
	}
	
	/**
	 * removePurchase
	 * @param listener
	 */
	public void removePurchase(
			OnPurchase listener) {
		// Removal is by reference. The existing break stops the loop right after the list has been
		// changed.
		if(mObserver!=null){
			for(OnPurchase l:mObserver){
				if(l==listener){
					mObserver.remove(listener);
					// listeners are unique; stop before the iterator sees the modification
					break;
				}
			}
		}
	}
	
	/**
	 * onSubscription
	 * @param till_date
	 */
	private void onSubscription(
			long till_date){
		// Listeners are called in the order they were added, on whichever worker thread produced
		// the result.
		if(mObserver!=null){
			for(OnPurchase l:mObserver){
				l.onSubscription(till_date);
			}
		}
	}

	/**
	 * 
	 * OnPurchase
	 *
	 */
	public interface OnPurchase {
		
		/**
		 * onSubscription
		 * @param till_date
		 */
		public void onSubscription(
				long till_date);
	}

	/**
	 * 
	 * HttpGetWithEntity
	 *
	 */
	public class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {
		
		/**
		 * public Constructor
		 */
		public HttpGetWithEntity(){
			// An entity-enclosing request that reports its method as GET, so a GET request can
			// carry a body.
			super();
		}
		
		/**
		 * public Constructor
		 */
		public HttpGetWithEntity(URI uri){
			super();
			// The given URI is stored as is, without any check.
			setURI(uri);
		}
		
		/**
		 * public Constructor
		 */
		public HttpGetWithEntity(String uri){
			super();
			// URI.create throws IllegalArgumentException if the string is not a valid URI.
			setURI(URI.create(uri));
		}
		
		/**
		 * @see org.apache.http.client.methods.HttpRequestBase#getMethod()
		 */
		public String getMethod() {
	        // Overriding the method name is what turns this entity-enclosing base into a GET
	        // request.
	        return "GET";
	    }
	}
}
