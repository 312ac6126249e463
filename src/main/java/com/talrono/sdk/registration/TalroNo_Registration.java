/*
 * Runs a phone-based registration flow against the API server. getRegistrationCode posts phone,
 * name and device id to ask for a pin; setRegistrationCode posts the device id and pin to get back
 * a salt and jid; setPushRegistrationId posts a push token through the URL query. Each request
 * runs on its own new thread and reports its result by calling every OnRegistration observer in a
 * copy-on-write list, so callbacks arrive on that background thread, not on the caller's.
 * Observers should be registered before a request starts, because a result reaches only the
 * listeners present when it fires.
 */
package com.talrono.sdk.registration;

import android.util.Log;

import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.ssl.TalroNo_SSLHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TalroNo_Registration {
	
	private final boolean DEBUG = true;
	private final String TAG = "Registration";
	
	
	// Singleton
	private static TalroNo_Registration				sInstance;
	
	/**
	 * Copy-on-write, so the request threads can iterate while other threads add or remove
	 * observers; each add or remove copies the list.
	 */
	private List<OnRegistration>					mObserver = new CopyOnWriteArrayList<OnRegistration>();
	
	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static TalroNo_Registration getRegistration() {
		if (sInstance == null) {
			sInstance = new TalroNo_Registration();
		} else {
			return sInstance;
		}
		return sInstance;
	}
	
	/**
	 * Asks the server for a pin. Only a 202 reply whose JSON device_id equals the device_id sent
	 * here fires onRegistrationCode. A status of 400 or more, an IOException or a JSONException
	 * fires onRegistrationError with an empty string. Any other status, such as 200, or a 202
	 * carrying a different device_id, notifies nobody.
	 */
	public void getRegistrationCode(final String phone, final String name, final String device_id) {
		
		if (DEBUG) Log.i(TAG, "Register user request pin");
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {				
				HttpPost httppost = new HttpPost(TalroNo_Settings.API_SERVER + TalroNo_Settings.MOBILE_PIN_REQUEST);

				httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httppost.getParams().setParameter(CoreProtocolPNames.USER_AGENT, TalroNo_Settings.VERSION_AGENT);

	    		List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("phone", phone));
				data.add(new BasicNameValuePair("name", name));
				data.add(new BasicNameValuePair("client_device_id", device_id));
				data.add(new BasicNameValuePair("v", "1"));
				
				try {
					// Sends the pairs as a UTF-8 form body,
					// phone=...&name=...&client_device_id=...&v=1, which matches the Content-Type
					// header set above.
					httppost.setEntity(new UrlEncodedFormEntity(data, org.apache.http.protocol.HTTP.UTF_8));
					Log.e(TAG, "Start POST request");
					HttpResponse response = TalroNo_SSLHttpClient.getHttpClient().execute(httppost);
					Log.e(TAG, "End POST request");
					
					Log.e(TAG, "Response: " + response.getStatusLine().getStatusCode());
					
					// Get errors
					if (response.getStatusLine().getStatusCode() >= 400) {
						TalroNo_Registration.this.onRegistrationError("");
					}
					
					// Success
					if (response.getStatusLine().getStatusCode() == 202) {
						String content = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
						
						JSONTokener token = new JSONTokener(content);
						JSONObject json = (JSONObject) token.nextValue();
						
						// A missing or JSON-null device_id leaves this empty, so the comparison
						// below can succeed only when the sent device_id was empty too.
						String valid_device_id = "";
						if (!json.isNull("device_id")) {
							valid_device_id = json.getString("device_id");
						}

						if (device_id.equals(valid_device_id)) {
							TalroNo_Registration.this.onRegistrationCode();
						}
					}
					
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					TalroNo_Registration.this.onRegistrationError("");
				} catch (JSONException e) {
					e.printStackTrace();
					TalroNo_Registration.this.onRegistrationError("");
				}
			}
		});

		thread.start();
	}
	
	/**
	 * Applies the pin. On a 200 reply it reads salt and jid from the JSON, and onRegistrationInfo
	 * fires only when both are non-empty; if either is missing, null or empty, nothing is
	 * reported. A status of 400 or more, an IOException or a JSONException fires
	 * onRegistrationError with an empty string.
	 */
	public void setRegistrationCode(final String device_id, final String code) {
		
		if (DEBUG) Log.i(TAG, "Register user apply pin");
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {				
				HttpPost httppost = new HttpPost(TalroNo_Settings.API_SERVER + TalroNo_Settings.MOBILE_PIN_APPLAY_REQUEST);

				httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httppost.getParams().setParameter(CoreProtocolPNames.USER_AGENT, TalroNo_Settings.VERSION_AGENT);

	    		List<NameValuePair> data = new ArrayList<NameValuePair>();
	    		data.add(new BasicNameValuePair("device_id", device_id));
				data.add(new BasicNameValuePair("pin", code));
				data.add(new BasicNameValuePair("v", "1"));
				
				try {
					httppost.setEntity(new UrlEncodedFormEntity(data, org.apache.http.protocol.HTTP.UTF_8));
					Log.e(TAG, "Start POST request");
					HttpResponse response = TalroNo_SSLHttpClient.getHttpClient().execute(httppost);
					Log.e(TAG, "End POST request");
					
					Log.e(TAG, "Response: " + response.getStatusLine().getStatusCode());
					
					// Get errors
					if (response.getStatusLine().getStatusCode() >= 400) {
						// Reads the error body and discards it, which consumes the response entity
						// before the observers are told.
						EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
						TalroNo_Registration.this.onRegistrationError("");
					}
					
					// Success
					if (response.getStatusLine().getStatusCode() == 200) {
						String content = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
						
						JSONTokener token = new JSONTokener(content);
						JSONObject json = (JSONObject) token.nextValue();
						
						String salt = "";
						if (!json.isNull("salt")) {
							salt = json.getString("salt");
						}
						
						String jid = "";
						if (!json.isNull("jid")) {
							jid = json.getString("jid");
						}

						if (salt.length() > 0 && jid.length() > 0) {
							TalroNo_Registration.this.onRegistrationInfo(salt, jid);
						}
					}
					
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					TalroNo_Registration.this.onRegistrationError("");
				} catch (JSONException e) {
					e.printStackTrace();
					TalroNo_Registration.this.onRegistrationError("");
				}
			}
		});

		thread.start();
	}
	
	/**
	 * Sends device_id, sig and token in the URL, so the POST carries no body. Only a status of 400
	 * or more notifies observers. A 200 does nothing, and an IOException is only printed, so
	 * callers get no success signal from this call.
	 */
	public void setPushRegistrationId(final String device_id, final String sig, final String token) {
		
		if (DEBUG) Log.i(TAG, "Register user apply pin");
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {				

				// Fills the three %s slots in order: device_id, then sig, then token.
				String callback_string = String.format(TalroNo_Settings.MOBILE_PUSH_REGISTRATION_ID, device_id, sig, token);
				
				HttpPost httppost = new HttpPost(TalroNo_Settings.API_SERVER + callback_string);

				httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httppost.getParams().setParameter(CoreProtocolPNames.USER_AGENT, TalroNo_Settings.VERSION_AGENT);
				
				try {
					Log.e(TAG, "Start POST request");
					HttpResponse response = TalroNo_SSLHttpClient.getHttpClient().execute(httppost);
					Log.e(TAG, "End POST request");
					
					Log.e(TAG, "Response: " + response.getStatusLine().getStatusCode());
					
					// Get errors
					if (response.getStatusLine().getStatusCode() >= 400) {
						String data = "";
						TalroNo_Registration.this.onRegistrationError(data);
					}
					
					// Success
					if (response.getStatusLine().getStatusCode() == 200) {

					}
					
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		thread.start();
	}
	
	// Interface
	public interface OnRegistration {
		/**
		 * Fired on the request thread once the server accepts the pin request for the same device
		 * id.
		 */
		abstract void onRegistrationCode();
		/**
		 * Fired with the non-empty salt and jid taken from the pin-apply reply.
		 */
		abstract void onRegistrationInfo(String salt, String jid);
		/**
		 * Every call in this class passes an empty string, so listeners learn only that a request
		 * failed.
		 */
		abstract void onRegistrationError(String error);
	}
	
	/**
	 * Adds a listener once; a listener that is already present, compared by identity, is ignored.
	 * mObserver is assigned only at its declaration, so the null branch is never taken.
	 */
	public void setObserver(OnRegistration listener) {
		// check if observer registerd early
		if (mObserver != null) {
			for (OnRegistration l: mObserver) {
				if (l == listener) {
					return; // already have
				}
			}
		} else {
			return; // observer is null
		}
		
		mObserver.add(listener);
	}
	
	/**
	 * Removes a listener matched by identity; an unknown listener leaves the list unchanged.
	 * Removing inside the loop is allowed because the loop walks a snapshot of the copy-on-write
	 * list.
	 */
	public void removeObserver(OnRegistration listener) {
		// check if observer registerd early
		if (mObserver != null) {
			for (OnRegistration l: mObserver) {
				if (l == listener) {
					mObserver.remove(listener);
					break;
				}
			}
		} else {
			return; // observer is null
		}
	}
	
	/**
	 * Calls each observer in the order it was added, on the calling thread, which for every
	 * request is the background thread.
	 */
	private void onRegistrationCode() {
		if (mObserver != null) {
			for (OnRegistration l: mObserver) {
				l.onRegistrationCode();
			}
		} else {
			return; // observer is null
		}
	}
	
	/**
	 * Relays the salt and jid unchanged to each observer in the order they were added.
	 */
	private void onRegistrationInfo(String salt, String jid) {
		if (mObserver != null) {
			for (OnRegistration l: mObserver) {
				l.onRegistrationInfo(salt, jid);
			}
		} else {
			return; // observer is null
		}
	}
	
	/**
	 * Passes the same error text to each observer in the order they were added.
	 */
	private void onRegistrationError(String error) {
		if (mObserver != null) {
			for (OnRegistration l: mObserver) {
				l.onRegistrationError(error);
			}
		} else {
			return; // observer is null
		}
	}

}
