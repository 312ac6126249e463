package com.talrono;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for tests and the start: fresh process-wide singletons per run, waiting for the
 * app's threads, and the stand-in servers' control calls.
 */
public class Host {

	/** Clears the app's process-wide singletons, as a new process would have them. */
	public static void newProcess() throws Exception {
		clear("com.talrono.catalog.data.DbAdapter", "sInstance");
		clear("com.talrono.sdk.db.TalroNo_DBAdapter", "sInstance");
		clear("com.talrono.sdk.contact.TalroNo_Contacts", "sInstance");
		clear("com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect", "sXMPPConnect");
		clear("com.talrono.sdk.registration.TalroNo_Registration", "sInstance");
		clear("com.talrono.catalog.transport.Registration", "sInstance");
		clear("com.talrono.catalog.service.FileUploadService", "sInstance");
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	private static void clear(String cls, String field) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Downloads the catalogue from the API stand-in through the launcher, as a first start does. */
	public static void catalogue() throws Exception {
		Robolectric.buildActivity(TalroNo.class).setup();
		waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("talroNoPrefs", 0).getString("hash", null) != null);
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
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
		HttpURLConnection c = (HttpURLConnection) new URL("https://" + host + "/_stand-in/" + command).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
