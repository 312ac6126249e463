package com.talrono;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.talrono.main.services.GcmIntentService;
import com.talrono.sdk.settings.TalroNo_Settings;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for tests and the start: fresh process-wide singletons per run, waiting for the
 * app's threads, and the stand-in servers' control calls.
 */
public class Host {

	/** Clears the app's process-wide singletons, as a new process would have them. */
	public static void newProcess() throws Exception {
		// Each static field is set to null by reflection, so the next getInstance builds anew; the
		// class and field names must match the app's.
		clear("com.talrono.catalog.data.DbAdapter", "sInstance");
		clear("com.talrono.sdk.db.TalroNo_DBAdapter", "sInstance");
		clear("com.talrono.sdk.contact.TalroNo_Contacts", "sInstance");
		clear("com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect", "sXMPPConnect");
		clear("com.talrono.sdk.registration.TalroNo_Registration", "sInstance");
		clear("com.talrono.catalog.transport.Registration", "sInstance");
		clear("com.talrono.catalog.service.FileUploadService", "sInstance");
		clear("com.talrono.catalog.network.TalroNoHttpClient", "mInstance");
		// ImageLoader refuses a second init, so it is destroyed for the app to configure it again.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		// Called with no arguments, this leaves an empty address book.
		addressBook();
		// the device's MIME type for the pictures that the tests send
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
	}

	private static void clear(String cls, String field) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Downloads the catalogue from the API stand-in through the launcher, as a first start does. */
	public static void catalogue() throws Exception {
		Robolectric.buildActivity(TalroNo.class).setup();
		// The launcher's download is complete once the "hash" preference is written.
		waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("talroNoPrefs", 0).getString("hash", null) != null);
	}

	/**
	 * Registers a phone at the registration stand-in as the device would, reading the PIN that the
	 * "SMS" carried; returns the account's jid and password.
	 */
	public static String[] account(String phone, String device) throws Exception {
		post("https://api.c2c.iqubecloud.com/mobile/pin/request", "phone=" + URLEncoder.encode(phone, "UTF-8")
				+ "&name=&client_device_id=" + device + "&v=1");
		String pin = new JSONObject(standIn("api.c2c.iqubecloud.com", "pins")).getJSONObject(device).getString("pin");
		JSONObject info = new JSONObject(post("https://api.c2c.iqubecloud.com/mobile/pin/apply",
				"device_id=" + device + "&pin=" + pin + "&v=1"));
		// Returns jid, the XMPP password that getHmacSha1 derives from PIN and salt, then the salt
		// and the PIN.
		return new String[] {info.getString("jid"), TalroNo_Settings.getHmacSha1(pin, info.getString("salt")),
				info.getString("salt"), pin};
	}

	/** The app's user registered with this phone (+7 and ten digits), as registration leaves it. */
	public static String registered(String phone) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String[] account = account(phone, TalroNo_Settings.getDeviceId(app));
		TalroNo_Settings.setUserJid(app, account[0]);
		TalroNo_Settings.setSalt(app, account[2]);
		TalroNo_Settings.setPin(app, account[3]);
		TalroNo_Settings.setLink(app, "talk");
		TalroNo_Settings.setCountryCode(app, "+7");
		TalroNo_Settings.setPhoneNumber(app, phone);
		return account[0];
	}

	private static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			// "\A" makes the Scanner read the whole body as one token; an empty body gives "".
			return s.hasNext() ? s.next() : "";
		}
	}

	/** The device's gallery: one picture, offered by the media provider as a device's gallery does. */
	public static Uri gallery(File picture) {
		Gallery.sPicture = picture;
		// The provider is registered under the "media" authority and answers any query with one
		// row, the picture's path.
		Robolectric.buildContentProvider(Gallery.class).create("media");
		return Uri.parse("content://media/external/images/media/1");
	}

	public static class Gallery extends ContentProvider {
		static File sPicture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {sPicture.getAbsolutePath()});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The device's address book: the contacts provider with these contacts, given as name and
	 * number pairs, as a device has them.
	 */
	public static void addressBook(String... namesAndNumbers) {
		AddressBook.sEntries = namesAndNumbers;
		// Registered under the contacts authority; it replaces the entries of any earlier call.
		Robolectric.buildContentProvider(AddressBook.class).create("com.android.contacts");
	}

	/**
	 * Extends Gallery only for its stubbed insert, delete, update and getType.
	 */
	public static class AddressBook extends Gallery {
		static String[] sEntries = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor cursor = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_URI});
				for (int i = 0; i < sEntries.length; i += 2) {
					// Contact ids count from 1 in pair order, e.g. Anna 1, Boris 2, and every
					// contact claims a phone.
					cursor.addRow(new Object[] {i / 2 + 1, sEntries[i], "1", null});
				}
				return cursor;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] {Phone.TYPE, Phone.NUMBER});
			// The digits of the selection are taken as the contact id: id 2 gives sEntries[3],
			// Boris's number.
			int id = Integer.parseInt(selection.replaceAll("[^0-9]", ""));
			cursor.addRow(new Object[] {Phone.TYPE_MOBILE, sEntries[id * 2 - 1]});
			return cursor;
		}
	}

	/** Another user's client on the XMPP server, logged in with an account from account(). */
	public static XMPPTCPConnection peer(String[] account) throws Exception {
		// The jid's domain is the server host, and its local part is the login name.
		ConnectionConfiguration config = new ConnectionConfiguration(account[0].split("@")[1], TalroNo_Settings.XMPP_PORT);
		XMPPTCPConnection peer = new XMPPTCPConnection(config);
		peer.connect();
		peer.getRoster();
		// Logs in under the resource "peer", so it does not clash with the app's own session.
		peer.login(account[0].split("@")[0], account[1], "peer");
		return peer;
	}

	/**
	 * The push service delivers a message (extras as name and value pairs) to the app, as a
	 * device's push client does, and the app's service handles it.
	 */
	public static void push(String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		app.sendOrderedBroadcast(push, null);
		// The broadcast receiver runs on the main looper and starts the push service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(GcmIntentService.class.getName()));
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	/**
	 * Starts the app for the user registered with this phone, with this address book (name and
	 * number pairs, none for an empty one); the launcher syncs it. Returns
	 * the user's jid.
	 */
	public static String launch(String phone, String... addressBook) throws Exception {
		String jid = registered(phone);
		addressBook(addressBook);
		final TalroNo launcher = Robolectric.buildActivity(TalroNo.class).setup().get();
		waitFor(() -> {
			// Advances the looper's clock 100 ms per round, so the launcher's delayed steps also
			// run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return launcher.isFinishing();
		});
		return jid;
	}

	/** The device's media player knows the app's own sounds, as a device plays them. */
	public static void sounds() {
		for (int id : new int[] {R.raw.call, R.raw.waiting_tone_calling}) {
			// MediaInfo(400, 0) gives each sound 400 ms of duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ RuntimeEnvironment.getApplication().getPackageName() + "/" + id), new ShadowMediaPlayer.MediaInfo(400, 0));
		}
	}

	/** A registered user's credentials, as registration leaves them. */
	public static void registered() {
		Context app = RuntimeEnvironment.getApplication();
		// Fixed credentials set directly, with no server call; unlike registered(phone), no
		// country code or phone number is set.
		TalroNo_Settings.setUserJid(app, "tln0000000000000000000000000000000000000001@talk.c2c.iqubecloud.com");
		TalroNo_Settings.setSalt(app, "5a17");
		TalroNo_Settings.setPin(app, "1234");
		TalroNo_Settings.setLink(app, "talk");
	}

	/** The store app's billing service, bound for the billing intent as a device has it. */
	public static StoreBillingService store() {
		Context app = RuntimeEnvironment.getApplication();
		StoreBillingService store = new StoreBillingService(app);
		// The intent must match, by action and package, the one that IabHelper.startSetup binds,
		// or the bind fails.
		shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		return store;
	}

	/** The store's purchase screen closes and hands its answer back to the activity that opened it. */
	public static void finishBuying(Activity activity, StoreBillingService store) {
		int[] resultCode = new int[1];
		Intent data = store.finishBuying(resultCode);
		// The request code of the last startIntentSenderForResult is reused, so
		// IabHelper.handleActivityResult accepts the result.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode[0], data);
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Measured in wall-clock time; the main looper is drained before each check.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** Calls a stand-in's control command on its host, e.g. "next-status?code=500", and returns the answer. */
	public static String standIn(String host, String command) throws Exception {
		return standIn(host, command, "");
	}

	public static String standIn(String host, String command, String body) throws Exception {
		return post("https://" + host + "/_stand-in/" + command, body);
	}

	/** How many requests the stand-in on this host has answered whose "METHOD path status" matches. */
	public static int logged(String host, String regex) throws Exception {
		JSONArray log = new JSONArray(standIn(host, "log"));
		int n = 0;
		for (int i = 0; i < log.length(); i++) {
			// String.matches must match the whole log entry, not just a part of it.
			n += log.getString(i).matches(regex) ? 1 : 0;
		}
		return n;
	}
}
