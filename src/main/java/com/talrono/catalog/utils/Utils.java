/*
 * Static helpers shared across the catalog screens: form checks that paint invalid fields with a
 * pink background (resetError restores the grey one), network and device queries, date and
 * duration formatting, hashing, loading a country list from a raw JSON resource, and getters and
 * setters over one private preferences file named talroNoPrefs. The dialog helpers tie these
 * together. In phone-code mode the country picker reads the list through LoadCountryCodes and
 * writes the chosen name and code through saveCountryName and saveCountryCode, which CountryName
 * and CountryCode later read back. Key hashes the stored pin with the stored salt, so savePin and
 * saveSalt must run first for it to return a non-empty value. The class keeps no mutable state of
 * its own, and each dialog is built fresh on every call.
 */
package com.talrono.catalog.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.adapters.AdapterCountry;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.main.activity.ActivityMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members are declared, so the class is used without an instance.
 */
@SuppressLint("SimpleDateFormat")
public class Utils {

	// Constants
	private static final String TAG = "Utils";
	/**
	 * Gates the connectivity log line in checkNetwork; as declared it is true, so that line is
	 * always written.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Upper-cases only the first character and keeps the rest, e.g. "abc" gives "Abc" and "a"
	 * gives "A". A null or empty input is returned unchanged, unlike capitalize, which turns both
	 * into "".
	 */
	public static final String asUpperCaseFirstChar(final String target) {
		return (target == null || target.length() == 0) ? target
				: Character.toUpperCase(target.charAt(0))
						+ (target.length() > 1 ? target.substring(1) : "");
	}
	
	/**
	 * Returns true only when the text passes both checks; on failure the field is painted pink,
	 * but it is never repainted grey here, so callers rely on resetError for that.
	 */
	public static boolean isEmailValid(Context context, EditText v) {
		boolean result = false;
		String email = v.getText().toString();
		// Any address containing one of these five domain substrings is rejected before the
		// pattern is even tried, whatever else it contains.
		if (email.contains("gmail.com") || email.contains("yahoo.com") || email.contains("yandex.ru") || email.contains("mail.ru") || email.contains("inbox.ru"))
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.catalog_edit_pink_type_1));
		else if (!validateEmail(email))
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.catalog_edit_pink_type_1));
		else result = true;
		return result;
	}

	/**
	 * The pattern needs a local part of word characters, dots or hyphens, an @, one or more
	 * dot-ended labels, and a final label of 2 to 4 letters, matched case-insensitively.
	 * "a.b@x-y.com" passes, "user@host" fails for lack of a dot, and a 5-letter final label fails.
	 */
	private static boolean validateEmail(String email) {
		boolean result = false;
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches())
			result = true;
		return result;
	}
	
	/**
	 * The only test is that the text contains a dot, so "abc" fails and "a.b" passes; nothing else
	 * about the URL's form is checked.
	 */
	public static boolean isUrlValid(Context context, EditText v) {
		boolean result = true;
		String url = v.getText().toString();
		if (!url.contains(".")) {
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.catalog_edit_pink_type_1));
			result = false;
		}
		return result;
	}
	
	/**
	 * Fails when the text is shorter than length characters, e.g. "ab" with length 3 gives false;
	 * a length of 0 always passes.
	 */
	public static boolean isTextViewValid(Context context, TextView v, int length) {
		boolean result = true;
		String s = v.getText().toString();
		if (s.length() < length) {
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.catalog_edit_pink_type_1));
			result = false;
		}
		return result;
	}
	
	/**
	 * Same rule as isTextViewValid, applied to an EditText.
	 */
	public static boolean isEditTextValid(Context context, EditText v, int length) {
		boolean result = true;
		String s = v.getText().toString();
		if (s.length() < length) {
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.catalog_edit_pink_type_1));
			result = false;
		}
		return result;
	}
	
	/**
	 * Undoes the pink marking set by the validators and dialog callbacks by restoring the grey
	 * field background.
	 */
	public static void resetError(Context context, View v) {
		v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.catalog_edit_grey_type_1));
	}
	
	/**
	 * True when either the Wi-Fi or the mobile network is both available and connected. A null
	 * NetworkInfo, as on a device without that radio, counts as not connected instead of throwing.
	 */
	public static boolean checkNetwork(Context context) {
		boolean result = false;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo;
		boolean isWifiConn, isMobileConn;

		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		isWifiConn = (networkInfo == null) ? false : networkInfo.isAvailable()
				&& networkInfo.isConnected();
		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		isMobileConn = (networkInfo == null) ? false : networkInfo
				.isAvailable() && networkInfo.isConnected();

		if (DEBUG)
			Log.d(TAG, "WiFi network is connected: " + isWifiConn
					+ "\nMobile network is connected: " + isMobileConn);

		if (isMobileConn || isWifiConn)
			result = true;

		return result;
	}
	
	/**
	 * Current time as epoch milliseconds; passing true to toMillis ignores the Time object's
	 * daylight-saving flag.
	 */
	public static long getCurrentTime() {
		Time time = new Time();
		time.setToNow();
		return time.toMillis(true);
	}

	/**
	 * Collapses the device language to two values: "ru" and "uk" both give "ru", and every other
	 * language, e.g. "de", gives "en". LoadCountryCodes and CountryName branch on this result.
	 */
	public static String getLanguage() {
		String language = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
		return language.equals("ru") || language.equals("uk") ? "ru" : "en";
	}
	
	/**
	 * Formats an epoch-millisecond value as day.month.year hours:minutes in the device's default
	 * time zone.
	 */
	public static String GetFullDateRu(long date) {
		final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
		return formatter.format(new Date(date));
	}
	
	/**
	 * Treats the argument as an elapsed span, not an instant; formatting in GMT stops the local
	 * offset from shifting the hours. 3723000 ms gives "01:02:03". The hour field wraps at 24, so
	 * 90000000 ms (25 hours) gives "01:00:00".
	 */
	public static String GetDuration(long date) {
		final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(new Date(date));
	}
	
	/**
	 * Minutes and seconds only, in GMT: 3723000 ms gives "02:03", because the whole hour is
	 * dropped.
	 */
	public static String GetDurationMMSS(long date) {
		final SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(new Date(date));
	}
	
	/**
	 * A null MAC is replaced by a fixed text, so getClientDeviceId never concatenates the word
	 * "null" for this part.
	 */
	private static String getMacAddress(Context context) {
		WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wimanager.getConnectionInfo().getMacAddress();
		if (macAddress == null)
			macAddress = "Device don't have mac address or wi-fi is disabled";
		return macAddress;
	}
	
	/**
	 * Returns the manifest version name, or "" if the package lookup fails.
	 */
	public static String getVersion(Context context) {
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public static String getAndroidVersion() {
		return "Android " + android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * When the model already starts with the manufacturer (case-sensitive), the manufacturer is
	 * not repeated. Manufacturer "acme" with model "acme X1" gives "Acme X1"; with model "Z2" it
	 * gives "Acme Z2".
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
	 * Leaves the string untouched if it already starts upper-case; null or empty gives "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) return "";
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * A null id is replaced by a fixed text, as getMacAddress does.
	 */
	private static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		if (deviceId == null)
			deviceId = "Device don't have id";
		return deviceId;
	}
	
	/**
	 * Reads ANDROID_ID through Settings.System. A null result would appear as the text "null" when
	 * getClientDeviceId concatenates it.
	 */
	private static String getUDID(Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
	}
	
	/**
	 * Returns the 16-byte MD5 digest as 32 lower-case hex characters, or "" if the algorithm is
	 * unavailable.
	 */
	private static String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			// getBytes() uses the platform default charset, so the digest depends on how that
			// charset encodes s.
			digest.update(s.getBytes());
			byte message[] = digest.digest();
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < message.length; i++) {
				// Masking with 0xFF turns a signed byte into 0 to 255 before conversion: byte -1
				// becomes "ff", and byte 10 becomes "a", which the loop below pads to "0a".
				String h = Integer.toHexString(0xFF & message[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Builds a device fingerprint by concatenating the telephony id, MAC address, ANDROID_ID and
	 * Consts.VERSION_AGENT in that order and hashing the result with md5. Any change to the parts
	 * or their order produces a different id for the same device.
	 */
	public static String getClientDeviceId(Context context) {
		String deviceId = Utils.getDeviceId(context);
		String mac = Utils.getMacAddress(context);
		String udid = Utils.getUDID(context);
		String version = Consts.VERSION_AGENT;
		String s = deviceId + mac + udid + version;
		return md5(s);
	}
	
	/**
	 * Reads a signed byte as unsigned, e.g. -1 gives 255 and 127 stays 127, so "%02x" prints two
	 * hex digits instead of a sign-extended value.
	 */
	private static int intval(byte b) {
		int i = b;
		return i < 0 ? i + 256 : i;
	}

	/**
	 * Computes HMAC-SHA1 of value under key and returns it as 40 lower-case hex characters (20
	 * bytes, which is why the builder is pre-sized to bytes.length * 2). Any exception is logged
	 * and "" is returned, including the NullPointerException raised when value or key is null.
	 */
	public static String getHmacSHA1(String value, String key) {
		String type = "HmacSHA1";
		try {
			Mac mac = Mac.getInstance(type);
			SecretKeySpec secret = new SecretKeySpec(key.getBytes(), type);
			mac.init(secret);
			byte[] bytes = mac.doFinal(value.getBytes());

			StringBuilder sb = new StringBuilder(bytes.length * 2);

			// The Formatter writes straight into sb, so sb holds the hex text once the loop ends.
			Formatter formatter = new Formatter(sb);
			for (byte b : bytes)
				formatter.format("%02x", intval(b));

			return sb.toString();

		} catch (Exception e) {
			Log.v("TAG", "Exception [" + e.getMessage() + "]", e);
		}
		return "";
	}
	
	/**
	 * Uses the stored pin as the message and the stored salt as the HMAC key. If either preference
	 * is missing, getHmacSHA1 catches the null failure and this returns "".
	 */
	public static String Key (Context context) {
		return getHmacSHA1(Pin(context), Salt(context));
	}
	
	/**
	 * Parses the raw countries resource and reads each entry's name from the key "russian" or
	 * "english", chosen from getLanguage. The phone code is read only when is_phone_code is true;
	 * otherwise it is left unset. A missing or JSON-null field becomes "". On a parse or read
	 * error the result is null, which showDialogCountrySelect passes on to its adapter unchecked.
	 */
	public static ArrayList<Country> LoadCountryCodes(Context context, boolean is_phone_code) {
		String language = getLanguage();
		if (language.equals("ru"))
			language = "russian";
		if (language.equals("en"))
			language = "english";
		try {
			InputStream in_s = context.getResources().openRawResource(R.raw.countries);
			JSONObject object = new JSONObject(convertStreamToString(in_s));
			JSONArray jsonContries = object.getJSONArray("countries");
			ArrayList<Country> array_countries = new ArrayList<Country>();
			for (int i = 0; i < jsonContries.length(); i++) {
				JSONObject jsonCountry = jsonContries.getJSONObject(i);
				Country country = new Country();
				country.setCountryName(jsonCountry.isNull(language) ? "" : jsonCountry.getString(language));
				if (is_phone_code)
					country.setCountryCode(jsonCountry.isNull("phoneCode") ? "" : jsonCountry.getString("phoneCode"));
				array_countries.add(country);
			}
			return array_countries;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Joins the stream's lines with their line terminators removed, e.g. "a\nb" becomes "ab". This
	 * is harmless for JSON between tokens, but it would merge text split across lines inside a
	 * string value. The reader is closed only on the normal path.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {   
		StringBuilder out = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = br.readLine();
		while (line != null) {
			out.append(line);
			line = br.readLine();
		}
		br.close();
		return out.toString();
	}

	/**
	 * True for any Wi-Fi connection, and for mobile only when the radio type is one of the listed
	 * UMTS, HSPA, EVDO, LTE or eHRPD types. Other mobile types such as EDGE or GPRS, any other
	 * network type, and no active network all give false.
	 */
	public static boolean getNetworkClass(Context context) {
		boolean result = true;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which is not fast.
		if (activeNetwork == null) {
			result = false;
		} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			result = true;
		} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			switch (tm.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				result = true;
				break;
			default:
				result = false;
				break;
			}
		} else
			result = false;
		return result;
	}

	/**
	 * Every save method writes one key into the shared talroNoPrefs file with commit(), which
	 * writes synchronously. Its success flag is ignored.
	 */
	public static void saveDeviceId(Context context, String device_id) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("device_id", device_id);
		editor.commit();
	}

	/**
	 * Returns null until saveDeviceId has stored a value.
	 */
	public static String DeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs", Context.MODE_PRIVATE);
		return prefs.getString("device_id", null);
	}

	public static void saveClientDeviceId(Context context,
			String client_device_id) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("client_device_id", client_device_id);
		editor.commit();
	}
	
	/**
	 * Returns null until saveClientDeviceId has run; getClientDeviceId computes the value but does
	 * not store it.
	 */
	public static String ClientDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs", Context.MODE_PRIVATE);
		return prefs.getString("client_device_id", null);
	}

	public static void saveSalt(Context context, String salt) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("salt", salt);
		editor.commit();
	}

	/**
	 * Null until saveSalt has run, in which case Key returns "".
	 */
	public static String Salt(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("salt", null);
	}

	public static void savePin(Context context, String pin) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pin", pin);
		editor.commit();
	}

	/**
	 * Null until savePin has run, in which case Key returns "".
	 */
	public static String Pin(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("pin", null);
	}

	public static void savePhoneNumber(Context context, String phone_number) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("phone_number", phone_number);
		editor.commit();
	}

	/**
	 * Null until savePhoneNumber has run.
	 */
	public static String PhoneNumber(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("phone_number", null);
	}

	public static void saveUserGivenName(Context context, String user_name) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user_name", user_name);
		editor.commit();
	}

	/**
	 * Defaults to "" so callers can display the name without a null check.
	 */
	public static String UserGivenName(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("user_name", "");
	}

	public static void saveUserFamilyName(Context context, String user_family) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user_family", user_family);
		editor.commit();
	}

	/**
	 * Defaults to "" like UserGivenName.
	 */
	public static String UserFamilyName(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("user_family", "");
	}

	/**
	 * The stored key is spelled "user_rgister"; UserRegister reads the same spelling, so both must
	 * change together or earlier saved values become unreachable.
	 */
	public static void saveUserRegister(Context context, String user_register) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user_rgister", user_register);
		editor.commit();
	}

	/**
	 * Defaults to "none" when nothing has been saved under "user_rgister".
	 */
	public static String UserRegister(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("user_rgister", "none");
	}
	
	public static void saveCompanyActivity(Context context, String company_activity) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("company_activity", company_activity);
		editor.commit();
	}
	
	/**
	 * Defaults to "" when nothing has been saved.
	 */
	public static String CompanyActivity(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("company_activity", "");
	}
	
	public static void saveCountryName(Context context, String country_name) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("country_name", country_name);
		editor.commit();
	}

	/**
	 * With no saved name, the default follows getLanguage: "Россия" for "ru" and "Russian
	 * Federation" for "en", which matches the "+7" default in CountryCode.
	 */
	public static String CountryName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"talroNoPrefs", Context.MODE_PRIVATE);
		String language = getLanguage();
		if (language.equals("ru"))
			language = "Россия";
		if (language.equals("en"))
			language = "Russian Federation";
		return settings.getString("country_name", language);
	}
	
	public static void saveCountryCode(Context context, String country_code) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("country_code", country_code);
		editor.commit();
	}

	/**
	 * Defaults to "+7" until showDialogCountrySelect, in phone-code mode, or a direct
	 * saveCountryCode call stores another code.
	 */
	public static String CountryCode(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"talroNoPrefs", Context.MODE_PRIVATE);
		return settings.getString("country_code", "+7");
	}
	
	public static void setCategoryIconPath(Context context, String path) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("category_icons_path", path);
		editor.commit();
	}

	/**
	 * Null until setCategoryIconPath has run.
	 */
	public static String getCategoryIconPath(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("category_icons_path", null);
	}
	
	public static void setCompanyIconPath(Context context, String path) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("company_icons_path", path);
		editor.commit();
	}

	/**
	 * Null until setCompanyIconPath has run.
	 */
	public static String getCompanyIconPath(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("company_icons_path", null);
	}
	
	public static void setVtwMaxDuration(Context context, int max_videotwitt_duration) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("max_videotwitt_duration", max_videotwitt_duration);
		editor.commit();
	}

	/**
	 * Defaults to 60000 when nothing is stored; the stored value is an int, so reading it with
	 * getString would fail.
	 */
	public static int getVtwMaxDuration(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getInt("max_videotwitt_duration", 60000);
	}
	
	public static void setVtwPublish(Context context, String videotwitt_publish) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("videotwitt_publish", videotwitt_publish);
		editor.commit();
	}

	/**
	 * Defaults to "private" when nothing is stored.
	 */
	public static String getVtwPublish(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("talroNoPrefs",
				Context.MODE_PRIVATE);
		return prefs.getString("videotwitt_publish", "private");
	}
	
	/**
	 * Shows the country list in a dialog and writes the picked entry into v, which must be a
	 * TextView. With with_code the name and code are also saved to preferences and shown as "Name
	 * (+7)". Without it, nothing is persisted and only the field's error background is cleared.
	 */
	public static void showDialogCountrySelect(final Context context, final View v, final boolean with_code) {
		ListView list = new ListView(context);
		list.setFastScrollAlwaysVisible(true);
		// countries is captured by the click listener, so the row position must index the same
		// list the adapter shows.
		final ArrayList<Country> countries = LoadCountryCodes(context, with_code);
		final AdapterCountry<Country> adapter = new AdapterCountry<Country>(context, R.layout.catalog_item_activity, R.id.item, countries);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(with_code ? R.string.catalog_dialog_title_select_code_country : R.string.catalog_dialog_title_select_country).setView(list);
		// The dialog is created before the listener is attached so the listener can capture it and
		// close it after a pick.
		final AlertDialog dialog = builder.create();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Country c = countries.get(position);
				String country = c.getCountryName();
				if (with_code) {
					saveCountryName(context, c.getCountryName());
					saveCountryCode(context, c.getCountryCode());
					country += " (" + c.getCountryCode() + ")";
				} else resetError (context, v);
				((TextView)(v)).setText(country);
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Fills v, which must be a TextView, with the picked string from the operator or the employee
	 * array resource, chosen by the flag, and clears its error background.
	 */
	public static void showDialogSelectRange(final Context context, final View v, final boolean operator) {
		ListView list = new ListView(context);
		final String[] range = context.getResources().getStringArray(operator ? R.array.catalog_operator_array : R.array.catalog_employee_array);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.catalog_item_activity, R.id.item, range);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(operator ? R.string.catalog_dialog_title_select_operators : R.string.catalog_dialog_title_select_employees).setView(list);
		final AlertDialog dialog = builder.create();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((TextView)(v)).setText(range[position]);
				resetError(context, v);
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Opens a date picker preset to today and writes the chosen date into v, which must be a
	 * TextView, as dd.MM.yyyy.
	 */
	public static void showDialogCalendar(final Context context, final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.catalog_dialog_title_select_date);
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				// DatePicker months start at 0, so the month is incremented before formatting. Day
				// 5 with month index 2 gives "05.03." followed by the year; day and month are each
				// zero-padded to two digits.
				monthOfYear++;
				((TextView)(v)).setText ((dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)) + (monthOfYear > 9 ? ("." + monthOfYear) : (".0" + monthOfYear))+ "."+ year);
				resetError (context, v);
			}
		};
		// The DatePickerDialog itself is shown; the AlertDialog.Builder set up above is never used
		// to create a dialog.
		final DatePickerDialog dialog = new DatePickerDialog(context, listener, year, month, day);
		// Button sizes are set in the show listener because AlertDialog buttons exist only once
		// the dialog is shown. The same pattern appears in each dialog below.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
				Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
			}
		});
		dialog.setTitle(R.string.catalog_dialog_title_select_date);
		// Passing the dialog as the click listener keeps the picker's own positive handling, which
		// delivers the date to the listener above.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.catalog_str_button_ok), dialog);
		// The negative button gets an empty label.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", dialog);
		dialog.show();
	}
	
	/**
	 * Loads the agreement page, built from Consts.API_SERVER and the language code, into a WebView
	 * inside a dialog. With v null it shows a single OK button. Otherwise v must be a CheckBox:
	 * Agree checks it and Disagree leaves it as it was.
	 */
	public static void showDialogUserAgreements(final Context context, final View v) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View user_agreement = inflater.inflate(R.layout.catalog_layout_user_agreement, null, false);
		String url = Consts.API_SERVER + String.format(Consts.MOBILE_AGREEMENT, Utils.getLanguage());
		final ProgressBar progress = (ProgressBar)user_agreement.findViewById(R.id.marker_progress);
		WebView ua = (WebView)user_agreement.findViewById(R.id.user_agreement);
		ua.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progress.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any TLS certificate error cancels the page load instead of proceeding, so the
				// progress bar may stay visible.
				handler.cancel();
			}
		});
		ua.loadUrl(url);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.catalog_dialog_title_user_agreement)
               .setView(user_agreement)
               .setPositiveButton(v == null ? R.string.catalog_str_button_ok : R.string.catalog_str_button_agree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (v != null)
					((CheckBox)v).setChecked(true);
        	}
               });
        // The Disagree button exists only when v is given; its empty handler relies on the dialog
        // closing itself after a button click.
        if (v != null)
        	builder.setNegativeButton(R.string.catalog_str_button_disagree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
        	}
               });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
				// The negative button is looked up only when v is given, because it was added only
				// in that case.
				if (v != null) {
					Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
				}
			}
		});
        dialog.show();
	}
	
	/**
	 * Warns before continuing; Continue starts the given intent, and Cancel only closes the
	 * dialog.
	 */
	public static void showDilogWithoutVideo(final Context context, final Intent intent) {
		TextView message = new TextView(context);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_message));
		message.setText(R.string.catalog_dialog_message_no_video);
		message.setGravity(Gravity.CENTER);
		message.setPadding(5, 5, 5, 5);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.catalog_dialog_title_warning)
			   .setView(message)
               .setNegativeButton(R.string.catalog_str_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
        	}
               })
               .setPositiveButton(R.string.catalog_str_button_continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				context.startActivity(intent);
        	}
               });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
				Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
			}
		});
        dialog.show();
	}
	
	/**
	 * Asks before deleting history and, on OK, picks one of three deletions and then calls
	 * onBackPressed on context, which must be an ActivityMain.
	 */
	public static void showDilogClearHistory(final Context context, final long history_id, final String company_name, final boolean single) {
		TextView message = new TextView(context);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_message));
		message.setText(single ? R.string.catalog_dialog_message_clear_one_history : R.string.catalog_dialog_message_clear_all_history);
		message.setGravity(Gravity.CENTER);
		message.setPadding(5, 5, 5, 5);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.catalog_dialog_title_warning)
			   .setView(message)
               .setNegativeButton(R.string.catalog_str_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
        	}
               })
               .setPositiveButton(R.string.catalog_str_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Branch choice: single with a real id removes that item; not single with a
				// non-empty company name removes that company's items. Every other case clears all
				// history, including single with id -1 and not single with a null or empty name.
				if (single && history_id != -1)
					DbAdapter 
					.getDbAdapter(context)
					.RemoveHistoryItem(history_id);
				else if (!single && company_name != null && company_name.length() > 0)
					DbAdapter
					.getDbAdapter(context)
					.RemoveHistoryItems(company_name);
				else DbAdapter.getDbAdapter(context).ClearHistory();
				((ActivityMain)context).onBackPressed();
        	}
               });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
				Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
			}
		});
        dialog.show();
	}
	
	/**
	 * A single-button error dialog asking the user to check the connection; OK only closes it.
	 */
	public static void showDialogConnectionError (final Context context) {
		TextView message = new TextView(context);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_message));
		message.setText(R.string.catalog_dialog_message_check_network_connection);
		message.setGravity(Gravity.CENTER);
		message.setPadding(5, 5, 5, 5);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.catalog_dialog_title_error)
			   .setView(message)
               .setPositiveButton(R.string.catalog_str_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
        	}
               });
		final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
			}
		});
        dialog.show();
	}
}
