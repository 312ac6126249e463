/*
 * Sends four kinds of form-encoded POST requests to the API server and turns each reply into
 * callbacks on the registered ObserverRegistration listeners: company registration, phone PIN
 * request, PIN confirmation and user name edit. Each public request method follows the same path.
 * It builds an HttpPost from a Consts path and the shared user agent, fills the form fields, and
 * hands the post to an anonymous HttpRequest whose onPostExecute reads the status and body. The
 * private on* methods fan each outcome out to every listener in mObserver. That list is the only
 * state the calls share, so the listeners present when a reply is handled are the ones told.
 * getRegistration hands out one lazily made shared instance.
 */
package com.talrono.catalog.transport;

import android.util.Log;

import com.talrono.catalog.network.HttpRequest;
import com.talrono.catalog.utils.Consts;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Registration {
	
	/**
	 * Shared instance handed out by getRegistration; null until its first call.
	 */
	private static Registration sInstance = null;
	
	/**
	 * Always true, so every request method writes an info line to the Android log.
	 */
	private final boolean DEBUG = true;
	private final String TAG = Registration.class.getSimpleName();
	
	/**
	 * Listeners notified in insertion order; setObserver keeps each instance at most once,
	 * compared by reference.
	 */
	private List<ObserverRegistration> mObserver = new ArrayList<ObserverRegistration>();
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards; the constructor
	 * is public, so instances made with new keep their own separate listener lists.
	 */
	public static Registration getRegistration() {
		
		if (sInstance == null) {
			sInstance = new Registration();
		}
		
		return sInstance;
	}
	
	public Registration() {
		
		if (DEBUG) Log.i(TAG, "Registration");
	}
	
	/**
	 * A 200 reply reaches listeners through onCompanyRegistration, and any other status or a null
	 * response reaches them through onError with an empty message.
	 */
	public void CompanyRequest(String params) {
		if (DEBUG) Log.i(TAG, "Company request regestration");
		
		// The path already carries its own query string, so the fields below travel only in the
		// request body.
		HttpPost httppost = new HttpPost(Consts.API_SERVER + Consts.COMPANY_REGISTRATION_REQUEST);
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// Sets the user agent from Consts.VERSION_AGENT on the request's own parameters; the other
		// request methods do the same.
		httppost.getParams().setParameter(CoreProtocolPNames.USER_AGENT,  Consts.VERSION_AGENT);
        
        // params holds the form fields in a fixed order, separated by Consts.PARAM_SEPARATOR
        List<NameValuePair> nameValuePaires = new ArrayList<NameValuePair>(2);
        // Each field re-splits params on the separator; fewer than 19 fields throws
        // ArrayIndexOutOfBoundsException before any request is sent.
        nameValuePaires.add(new BasicNameValuePair("country", params.split(Consts.PARAM_SEPARATOR)[0]));
        nameValuePaires.add(new BasicNameValuePair("city", params.split(Consts.PARAM_SEPARATOR)[1]));
        nameValuePaires.add(new BasicNameValuePair("company", params.split(Consts.PARAM_SEPARATOR)[2]));
        nameValuePaires.add(new BasicNameValuePair("activity", params.split(Consts.PARAM_SEPARATOR)[3]));
        nameValuePaires.add(new BasicNameValuePair("website", params.split(Consts.PARAM_SEPARATOR)[4]));
        nameValuePaires.add(new BasicNameValuePair("employees_count", params.split(Consts.PARAM_SEPARATOR)[5]));
        nameValuePaires.add(new BasicNameValuePair("operators_count", params.split(Consts.PARAM_SEPARATOR)[6]));
        nameValuePaires.add(new BasicNameValuePair("name", params.split(Consts.PARAM_SEPARATOR)[7]));
        nameValuePaires.add(new BasicNameValuePair("last_name", params.split(Consts.PARAM_SEPARATOR)[8]));
        nameValuePaires.add(new BasicNameValuePair("position", params.split(Consts.PARAM_SEPARATOR)[9]));
        nameValuePaires.add(new BasicNameValuePair("phone", params.split(Consts.PARAM_SEPARATOR)[10]));
        nameValuePaires.add(new BasicNameValuePair("mobile", params.split(Consts.PARAM_SEPARATOR)[11]));
        nameValuePaires.add(new BasicNameValuePair("email", params.split(Consts.PARAM_SEPARATOR)[12]));
        nameValuePaires.add(new BasicNameValuePair("have_computer", params.split(Consts.PARAM_SEPARATOR)[13]));
        nameValuePaires.add(new BasicNameValuePair("have_webcam", params.split(Consts.PARAM_SEPARATOR)[14]));
        nameValuePaires.add(new BasicNameValuePair("have_headset", params.split(Consts.PARAM_SEPARATOR)[15]));
        nameValuePaires.add(new BasicNameValuePair("have_2mbs_internet", params.split(Consts.PARAM_SEPARATOR)[16]));
        nameValuePaires.add(new BasicNameValuePair("trial_start_date", params.split(Consts.PARAM_SEPARATOR)[17]));
        // String.split drops trailing empty strings, so an empty last field would leave fewer than
        // 19 parts; a last field holding the text null gives a non-empty part, which is then sent
        // as an empty code_agent.
        nameValuePaires.add(new BasicNameValuePair("code_agent", params.split(Consts.PARAM_SEPARATOR)[18].equals("null") ? "" : params.split(Consts.PARAM_SEPARATOR)[18]));
        
        try {
        	
			// UTF-8 form encoding, so non-ASCII field values are percent-encoded as their UTF-8
			// bytes.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePaires, HTTP.UTF_8));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
       	// onPostExecute receives the response of the executed post, and a null one is treated as a
       	// failure.
       	new HttpRequest() {
			
			@Override
			protected void onPreExecute() {
				
			}
			
			@Override
			protected void onPostExecute(HttpResponse result) {
				if (result == null) {
					
					onError("");
					return;
				}
				
				// Only exactly 200 counts as registered; every other status reaches onError.
				if (result.getStatusLine().getStatusCode() == 200) {
					
					onCompanyRegistration();
				} else onError("");
			}
		}.execute(httppost);
	}

    /**
     * Asks the server to send a PIN for phoneNumber. On a 202 reply, listeners get the device_id
     * from the JSON body through onDeviceId. A status of 400 or more, or a null response, goes to
     * onError, and other statuses reach no listener.
     */
    public void UserRequestPin(String phoneNumber, String name, String device_id) {
        if (DEBUG) Log.i(TAG, "Register user request pin");
        HttpPost httppost = new HttpPost(Consts.API_SERVER + Consts.MOBILE_PIN_REQUEST);
        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httppost.getParams().setParameter(CoreProtocolPNames.USER_AGENT,  Consts.VERSION_AGENT);

        List<NameValuePair> nameValuePaires = new ArrayList<NameValuePair>(2);
        nameValuePaires.add(new BasicNameValuePair("phone", phoneNumber));
        nameValuePaires.add(new BasicNameValuePair("name", name));
        nameValuePaires.add(new BasicNameValuePair("client_device_id", device_id));
        // Every mobile call sends v=1 alongside its own fields.
        nameValuePaires.add(new BasicNameValuePair("v", "1"));

        try {

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePaires, HTTP.UTF_8));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        new HttpRequest() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(HttpResponse result) {
                if (result == null) {

                    onError("");
                    return;
                }else {

                    // There is no return after this onError, but a status of 400 or more can never
                    // equal 202 below, so an error reply is reported only once.
                    if(result.getStatusLine().getStatusCode() >= 400){
                        onError("");
                    }
                }

                // Only 202 is parsed; the body is read as UTF-8 text and cast to a JSON object.
                if(result.getStatusLine().getStatusCode() == 202){


                    try {
                        String jsonString = EntityUtils.toString(result.getEntity(), "UTF-8");

                        try {

                            JSONTokener tokener = new JSONTokener(jsonString);
                            JSONObject finalResult = (JSONObject) tokener.nextValue();
                            String device_id = "";

                            // isNull is true both for a missing key and for a JSON null, so either
                            // case gives an empty device_id.
                            if (!finalResult.isNull("device_id")) {
                                device_id = finalResult.getString("device_id");
                            }
                            onDeviceId(device_id);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        onError("");
                    }

                }
            }
        }.execute(httppost);
    }

    /**
     * Confirms the PIN for device_id. A 200 reply delivers the salt from the JSON body through
     * onSalt, empty when the key is missing or null. Failures are handled as in UserRequestPin,
     * except that the parsed status here is 200 rather than 202.
     */
    public void UserApplayPin(String device_id, String pin) {
        if (DEBUG) Log.i(TAG, "Register user apply pin");
        HttpPost httppost = new HttpPost(Consts.API_SERVER + Consts.MOBILE_PIN_APPLAY_REQUEST);
        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httppost.getParams().setParameter(CoreProtocolPNames.USER_AGENT,  Consts.VERSION_AGENT);

        List<NameValuePair> nameValuePaires = new ArrayList<NameValuePair>(2);
        nameValuePaires.add(new BasicNameValuePair("device_id", device_id));
        nameValuePaires.add(new BasicNameValuePair("pin", pin));
        nameValuePaires.add(new BasicNameValuePair("v", "1"));

        try {

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePaires, HTTP.UTF_8));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        new HttpRequest() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(HttpResponse result) {
                if (result == null) {

                    onError("");
                    return;
                }else {

                    if(result.getStatusLine().getStatusCode() >= 400){
                        onError("");
                    }
                }

                // A 201 or 204 reply falls through both checks and notifies no listener.
                if(result.getStatusLine().getStatusCode() == 200){


                    try {
                        String jsonString = EntityUtils.toString(result.getEntity(), "UTF-8");

                        try {

                            JSONTokener tokener = new JSONTokener(jsonString);
                            JSONObject finalResult = (JSONObject) tokener.nextValue();
                            String salt = "";

                            if (!finalResult.isNull("salt")) {
                                salt = finalResult.getString("salt");
                            }
                            onSalt(salt);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        onError("");
                    }

                }
            }
        }.execute(httppost);
    }

    /**
     * Sends a new user name for deviceId along with sig and v=1. A status of 400 or more, or a
     * null response, reaches onError; a status below 200 notifies nobody.
     */
    public void UserEdit(String deviceId, String sig, String user_name) {
        if (DEBUG) Log.i(TAG, "Edit user name");
        HttpPost httppost = new HttpPost(Consts.API_SERVER + Consts.MOBILE_USER_EDIT);
        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httppost.getParams().setParameter(CoreProtocolPNames.USER_AGENT,  Consts.VERSION_AGENT);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("device_id", deviceId));
        nvps.add(new BasicNameValuePair("v", "1"));
        nvps.add(new BasicNameValuePair("sig", sig));
        nvps.add(new BasicNameValuePair("name", user_name));
        try {

            httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        new HttpRequest() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(HttpResponse result) {
                if (result == null) {

                    onError("");
                    return;
                }else {

                    if(result.getStatusLine().getStatusCode() >= 400){
                        onError("");
                    }

                    // Any other status of 200 or more reaches onEdit, so 3xx counts as an edit
                    // too.
                    else if(result.getStatusLine().getStatusCode() >= 200) {
                        onEdit();
                    }
                }
            }
        }.execute(httppost);
    }

	/**
	 * Adds listener unless that same instance is already registered; because the check is by
	 * reference, two distinct but equal objects are both kept.
	 */
	public void setObserver(ObserverRegistration listener) {
		
		if (mObserver != null) {
		
			for (ObserverRegistration l : mObserver) {
			
				if (l == listener)
				
				return;
			}
		
			mObserver.add(listener);
		}
	}

	/**
	 * Removes listener if that same instance is registered, and does nothing otherwise.
	 */
	public void removeObserver(ObserverRegistration listener) {
		
		if (mObserver != null) {
			
			for (ObserverRegistration l : mObserver) {
				
				if (l == listener) {
				
					mObserver.remove(listener);
					// Returning right after remove ends the for-each loop before its iterator
					// moves on over the changed list, which would throw
					// ConcurrentModificationException.
					return;
				}
			}
		}
	}

	/**
	 * Each on* dispatcher calls the matching callback on every registered listener, in the order
	 * they were added; the request methods call them from onPostExecute.
	 */
	private void onCompanyRegistration() {
		
		if (mObserver != null) {
			
			for (ObserverRegistration l : mObserver) {
			
				l.onCompanyRegistration();
			}
		}
	}

    private void onDeviceId(String device_id) {

        if (mObserver != null) {

            for (ObserverRegistration l : mObserver) {

                l.onDeviceId(device_id);
            }
        }
    }

    private void onSalt(String salt) {

        if (mObserver != null) {

            for (ObserverRegistration l : mObserver) {

                l.onSalt(salt);
            }
        }
    }

    private void onEdit() {

        if (mObserver != null) {

            for (ObserverRegistration l : mObserver) {

                l.onEdit();
            }
        }
    }

	/**
	 * Every call site in this class passes an empty message, so listeners cannot tell failures
	 * apart by this text.
	 */
	private void onError(String error) {
		
		if (mObserver != null) {
			
			for (ObserverRegistration l : mObserver) {
				
				l.onError(error);
			}
		}
	}
}
