/*
 * Holds static configuration for the SDK: version and device strings computed when the class
 * loads, endpoint paths that callers append to the API server, and getter/setter pairs for user
 * and feature values. Each setter opens its preferences file, writes one key and commits
 * synchronously, and each getter supplies its own default when the key is absent. The class also
 * derives identity values. getDeviceId is an MD5 of the telephony id, the MAC address and the
 * Android id. getUserPassword is an HMAC-SHA1 of the stored pin keyed by the stored salt, so
 * setPin and setSalt must run first or the password comes back empty.
 */
package com.talrono.sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static configuration: build and device strings, server endpoints, and SharedPreferences
 * accessors split across the "talrono_settings" and "XMPPWebRtcLib_settings" files.
 */
public class TalroNo_Settings {
	
	/**
	 *  version
	 */
	public final static String							SOFTWARE_VERSION = "2.0.1";
	public final static String							TALRONO_SDK_VERSION = "1.0.1";
	/**
	 * These two must stay declared before VERSION_AGENT, because static initializers run from top
	 * to bottom and a later declaration would still be null when the agent string is built.
	 */
	public final static String							ANDROID_VERSION = getAndroidVersion();	// return Android 4.4
	public final static String							DEVICE_NAME = getDeviceName();			// return Samsung GT-9100 or Nexus 5
	/**
	 * Computed once when the class loads, for example "talroNo/2.0.1 (Android 4.4; Samsung
	 * GT-9100)".
	 */
	public final static String							VERSION_AGENT = "talroNo/" + SOFTWARE_VERSION + " (" + ANDROID_VERSION + "; " + DEVICE_NAME + ")";
	
	/**
	 * Prefixes the platform release string with "Android ", giving for example "Android 4.4".
	 */
	public static String getAndroidVersion() {
		StringBuilder version = new StringBuilder();
		String relese = Build.VERSION.RELEASE;
		version.append("Android " + relese);
		return version.toString();
	}
	
	/**
	 * Avoids repeating the maker when the model already starts with it: manufacturer "acme" with
	 * model "X1" gives "Acme X1", while model "acme X1" gives "Acme X1" on its own. The startsWith
	 * test is case-sensitive, so manufacturer "acme" with model "Acme X1" gives "Acme Acme X1".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	/**
	 * Upper-cases only the first character and keeps the rest as it is, so "acme corp" becomes
	 * "Acme corp"; null or empty input gives an empty string.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	
	/**
	 * Google Purchases
	 */
	public static void setSubscriptionTillDate(Context context, long till_date) {
		// Stores the value as given; this method does not define its unit or time base.
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong("subscription_till_date", till_date);
		editor.commit();
	}
	
	/**
	 * Returns 0 when nothing has been stored.
	 */
	public static long getSubscriptionTillDate(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		return preferences.getLong("subscription_till_date", 0);
	}
	
	/**
	 * Autorecord method
	 */
	public static String getAudioFilePath(Context context) {
		// The stamp is day, month, year, hour, minute and second, so two calls in the same second
		// return the same path. The method only builds the string and does not create the folder.
		String timeStamp = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(new Date());
		String imageFileName = "talroNo_" + timeStamp;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android/data/" + context.getPackageName() + File.separatorChar + imageFileName + ".3gp";
		return path;
	}
	
	
	/**
	 * server settings and connections method
	 */
	public static final String							API_SERVER 			= "https://api.c2c.iqubecloud.com";
	public static final String							GARBAGE_SERVER 		= "https://strg.c2c.iqubecloud.com";
	public static final String							XMPP_SERVER			= ".c2c.iqubecloud.com";
	public static final int								XMPP_PORT			= 6222;
	
	
	/**
	 * XMPP method
	 */
	public static void setShareOnlineStatus(Context context, boolean share) {
		// Online, seen and request-login flags live in the second preferences file, not in
		// talrono_settings.
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("share_online_status", share);
		editor.commit();
	}
	
	/**
	 * Defaults to true, like the seen-status and request-login flags, so each of them is on until
	 * it is set to false.
	 */
	public static boolean getShareOnlineStatus(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		return preferences.getBoolean("share_online_status", true);
	}

	public static void setShareSeenStatus(Context context, boolean share) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("share_seen_status", share);
		editor.commit();
	}
	
	public static boolean getShareSeenStatus(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		return preferences.getBoolean("share_seen_status", true);
	}
	
	public static void setRequestLogin(Context context, boolean request) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("request_login", request);
		editor.commit();
	}
	
	public static boolean getRequestLogin(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		return preferences.getBoolean("request_login", true);
	}
	
	public static void setUnlockScreenCode(Context context, String unlock_screen_code) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("unlock_screen_code", unlock_screen_code);
		editor.commit();
	}
	
	/**
	 * Returns an empty string when no code has been stored.
	 */
	public static String getUnlockScreenCode(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		return preferences.getString("unlock_screen_code", "");
	}
	
	public static void setUnlockScreenCodeConfirm(Context context, boolean unlock_screen_code_confirm) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("unlock_screen_code_confirm", unlock_screen_code_confirm);
		editor.commit();
	}
	
	/**
	 * Defaults to false, unlike the other boolean flags in this class.
	 */
	public static boolean getUnlockScreenCodeConfirm(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		return preferences.getBoolean("unlock_screen_code_confirm", false);
	}
	
	public static void setUserAvatar(Context context, String path) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("user_avatar", path);
		editor.commit();
	}
	
	/**
	 * Returns null when no path is stored, unlike the other string getters here, which default to
	 * an empty string.
	 */
	public static String getUserAvatar(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("XMPPWebRtcLib_settings", Context.MODE_PRIVATE);
		return preferences.getString("user_avatar", null);
	}
	
	/**
	 *  User Variables methods
	 */
	public static void setCountryName(Context context, String country_name) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("country_name", country_name);
		editor.commit();
	}
	
	public static String getCountryName(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		return preferences.getString("country_name", "Россия");
	}
	
	public static void setCountryCode(Context context, String country_code) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("country_code", country_code);
		editor.commit();
	}
	
	/**
	 * setPhoneNumber depends on this value, including this default when no code has been stored.
	 */
	public static String getCountryCode(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		return preferences.getString("country_code", "+7");
	}
	
	public static void setPhoneNumber(Context context, String phone_number) {
		
		// remove country code from phone number
		String country_code = getCountryCode(context);
		// replace removes every occurrence of the code, not just a leading one: with "+7",
		// "+79001234567" becomes "9001234567", and "+7123+7" becomes "123". A null phone_number
		// throws here.
		phone_number = phone_number.replace(country_code, "");
		
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("phone_number", phone_number);
		editor.commit();
	}
	
	public static String getPhoneNumber(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		return preferences.getString("phone_number", "");
	}
	
	public static void setUserName(Context context, String user_name) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("user_name", user_name);
		editor.commit();
	}
	
	public static String getUserName(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		return preferences.getString("user_name", "");
	}
	
	public static void setUserJid(Context context, String user_jid) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("user_jid", user_jid);
		editor.commit();
	}
	
	public static String getUserJid(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		return preferences.getString("user_jid", "");
	}
	
	public static void setLink(Context context, String link) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("link", link);
		editor.commit();
	}
	
	public static String getLink(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		return preferences.getString("link", "");
	}
	
	public static String getUserLogin(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		String user_jid = preferences.getString("user_jid", "");
		// Keeps the part before the first @: "user1@host" gives "user1". A jid without @ comes
		// back whole, and an empty jid gives an empty string.
		String[] split_jid = user_jid.split("@");
		return split_jid[0];
	}
	
	public static String getUserPassword(Context context) {
		// The pin is the HMAC message and the salt is the key; if either is empty, getHmacSha1
		// returns an empty string.
		String pin = getPin(context);
		String salt = getSalt(context);
		return getHmacSha1(pin, salt);
	}
	
	public static void setSalt(Context context, String salt) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("salt", salt);
		editor.commit();
	}
	
	public static String getSalt(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		return preferences.getString("salt", "");
	}
	
	public static void setPin(Context context, String pin) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("pin", pin);
		editor.commit();
	}
	
	public static String getPin(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("talrono_settings", Context.MODE_PRIVATE);
		return preferences.getString("pin", "");
	}
	
	public static String getDeviceId(Context context) {
		String manufacturer_id 	= getManufacturerDeviceId(context);	// non null string
		String mac_address 		= getMacAddress(context);			// non null string
		String udid				= getUdid(context);					// may be null
		// A null udid is concatenated as the text "null", so the hash is still computed. The MAC
		// part falls back to fixed text whenever the lookup returns null, so the result can differ
		// between calls if that lookup changes.
		String string = manufacturer_id + mac_address + udid;
		String hash = md5(string);
		return hash;
	}
	
	/**
	 * Returns 40 lowercase hex characters, two for each of the 20 HMAC-SHA1 bytes. A null or empty
	 * value or key, or any exception, gives an empty string. Both strings are turned into bytes
	 * with the platform default charset.
	 */
	public static String getHmacSha1(String value, String key){
		try {    
			if (value != null && value.length() != 0 && key != null && key.length() != 0) {			
				// Get an hmac_sha1 key from the raw key bytes
				byte[] keyBytes = key.getBytes();           
				SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
		     
				// Get an hmac_sha1 Mac instance and initialize with the signing key
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(signingKey);
		
				// Compute the hmac on input data bytes
				byte[] rawHmac = mac.doFinal(value.getBytes());
		
				// Convert raw bytes to Hex
				StringBuilder sb = new StringBuilder(rawHmac.length * 2);
				for (byte b: rawHmac) {
					// intval maps the signed byte into 0..255 so that toHexString never yields a
					// long negative form: byte -1 gives "ff", and byte 10 gives "a", which is
					// padded to "0a" below.
					String string = Integer.toHexString(intval(b));
					if (string.length() ==1) {    
						sb.append('0');
					}    
					sb.append(string);    
				}
		
				return sb.toString();
		   }
		  } catch (Exception e) {
			  	Log.v("TAG", "Exception [" + e.getMessage() + "]", e);
		  }
		  return "";
	}
	
	/**
	 * Falls back to fixed text when telephony returns no id, so the result is never null.
	 */
	private static String getManufacturerDeviceId(Context context) {
		TelephonyManager device_id = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String telephone_id = device_id.getDeviceId();
		if (telephone_id == null) {
			telephone_id = "Device don't have id";
		}
		return telephone_id;
	}
	    
	private static String getMacAddress(Context context) {
		WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wimanager.getConnectionInfo().getMacAddress();
		if (macAddress == null) {
			macAddress = "Device don't have mac address or wi-fi is disabled";
		}
		return macAddress;
	}

	private static String getUdid(Context context) {
		String udid = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return udid;
	}
	
	public static String getRandomHash() {
		// Math.random is in [0, 1), so after truncation the value is in 0..999999999; its decimal
		// text is hashed into a 40-character hex SHA-1.
		long random = (long)(Math.random() * 1000000000);
		String hash = getSha1(String.valueOf(random));
		return hash;
	}
	
	/**
	 * Hashes the UTF-8 bytes of the input and hex-encodes the digest; either caught exception
	 * makes it return null. A null input throws NullPointerException, which is not caught here.
	 */
	public static String getSha1(String pass) {
		try {
	        MessageDigest crypt = MessageDigest.getInstance("SHA-1");
	        crypt.update(pass.getBytes("UTF-8"));
	        return byteToHex(crypt.digest());
	    }
	    catch(NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    catch(UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }
	    return null;
	}

	private static String byteToHex(final byte[] hash) {
	    Formatter formatter = new Formatter();
	    for (byte b : hash) {
	        // %02x prints a Byte as its unsigned two-digit form, so byte -1 gives "ff" and byte 5
	        // gives "05".
	        formatter.format("%02x", b);
	    }
	    String result = formatter.toString();
	    formatter.close();
	    return result;
	}
	
	private static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        // Uses the platform default charset. The 0xFF mask below removes the sign, so each
	        // byte gives one or two hex digits, padded to two, for a 32-character result.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2) {
	                h = "0" + h;
	            }
	            hexString.append(h);
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Reached only when MD5 is unavailable, in which case getDeviceId also returns an empty
	    // string.
	    return "";
	}
	
	/**
	 * Adds 256 to negative values, so -128 becomes 128 and -1 becomes 255, while non-negative
	 * bytes pass through; the result equals b & 0xFF.
	 */
	private static int intval(byte b) {
	   int i = (int)b;    
	   if (i < 0) {
		   i = i + 256;
	   }
	   return i;
	}
	
	/**
	 * Carries its parameters only in the query. setPushRegistrationId fills the three %s slots
	 * with device_id, sig and token, in that order.
	 */
	public final static String							MOBILE_PUSH_REGISTRATION_ID = "/v1/notifications/gcm?device_id=%s&sig=%s&token=%s";
	/**
	 * Used by getRegistrationCode; the parameters travel in the form body, not in the URL.
	 */
	public final static String 							MOBILE_PIN_REQUEST 			= "/mobile/pin/request";
	/**
	 * Used by setRegistrationCode to send device_id and pin in the form body.
	 */
	public final static String 							MOBILE_PIN_APPLAY_REQUEST 	= "/mobile/pin/apply";
	public final static String 							MOBILE_USER_EDIT			= "/mobile/user/edit";
	public final static String 							MOBILE_SIG_CHECK 			= "/sig/check/";
	public final static String 							MOBILE_AGREEMENT 			= "/mobile/html/agreement/%s.html";
	
	// VMS
	public final static String 							MOBILE_VMS_UPLOAD 			= "/mobile/vms/upload?v=1&l=%s&phone=%s&name=%s&comment=%s";
	public final static String 							MOBILE_VMS_UPLOAD_INIT		= "/vms/upload/v1?uploadType=resumable";
	/**
	 * Same as the init path, plus an upload_id slot.
	 */
	public final static String 							MOBILE_VMS_UPLOAD_RESUME	= "/vms/upload/v1?uploadType=resumable&upload_id=%s";

	// VTW
	public final static String 							MOBILE_VTW_UPLOAD_INIT		= "/vtw/upload/v1?uploadType=resumable";
	/**
	 * Same as the init path, plus an upload_id slot.
	 */
	public final static String 							MOBILE_VTW_UPLOAD_RESUME	= "/vtw/upload/v1?uploadType=resumable&upload_id=%s";
	
	// Subscription
	public final static String 							MOBILE_VERIFY_SUBSCRIPTION	="/v1/subscription/googleplay";
	public final static String 							MOBILE_CHECK_SUBSCRIPTION	="/v1/subscription";
	
	public final static String 							MOBILE_CREDIT_TIER_LIST 	= "/mobile/tier/list/";
	
	public final static String 							AJAX_REQUEST 				= "/ajax.php";
	public final static String 							WEBRTCPROXY_REQUEST 		= "/webrtcproxy";
	public final static String 							COMPANY_REGISTRATION_REQUEST = "/register_request.php?v=1.1";
	public final static String 							CATALOGUE_REQUEST 			= "/?action=get_categories_data&version=1.4&lang=%s";

	// Contacts
	public final static String 							CONTACTS_SYNC 				= "/v1/buddies?device_id=%s&sig=%s&hash=%s";
	public final static String 							CONTACTS_FULL_SYNC 			= "/v1/buddies?device_id=%s&sig=%s&hash=%s&full=1";
	public final static String 							CONTACTS_INVITE 			= "/v1/invite?device_id=%s&sig=%s&hash=%s";

}
