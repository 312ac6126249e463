package com.talrono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talrono.Host;
import com.talrono.main.activity.ActivityChat;
import com.talrono.main.activity.ActivityMain;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Each test uses the application context.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
	}

	@After
	public void tearDown() {
		TalroNo_XMPPConnect.getXMPPConnect(mApp).disconnect();
	}

	private Notification shown() {
		// Every chat push reuses notification id 1, so the second replaces the first.
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/** The push registrations that the registration server accepted (their sig verified). */
	private static int registrations() throws Exception {
		return Host.logged("api.c2c.iqubecloud.com", "POST /v1/notifications/gcm\\?.* 200");
	}

	@Test
	public void theMainScreenRegistersForPushOncePerVersion() throws Exception {
		Host.registered("+79164440001");
		// Counted first, since registrations from earlier accounts may already be logged.
		final int before = registrations();
		Robolectric.buildActivity(ActivityMain.class).setup();
		// Done once exactly one more registration was accepted and an id was stored.
		Host.waitFor(() -> registrations() == before + 1 && Settings.getRegistrationId(mApp).length() > 0);
		// the second start logs in again: its start-up has run once the user is online
		TalroNo_XMPPConnect.getXMPPConnect(mApp).disconnect();
		Robolectric.buildActivity(ActivityMain.class).setup();
		Host.waitFor(() -> TalroNo_XMPPConnect.getXMPPConnect(mApp).IsAvailable());
		// The second start logged in but did not register again.
		assertEquals(before + 1, registrations());
	}

	@Test
	public void chatPushesOpenTheChatThenTheChatsTab() throws Exception {
		Host.registered();
		String peer = "tln0000000000000000000000000000000000000002@talk.c2c.iqubecloud.com";
		Host.push("type", "chat", "body", "hello", "originator", peer);
		Notification one = shown();
		// Vibration is off by default.
		assertNull(one.vibrate);
		Intent chat = shadowOf(one.contentIntent).getSavedIntent();
		assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
		assertEquals(peer, chat.getStringExtra("jid"));

		Settings.setVibration(mApp, true);
		// With the main screen open, the next push opens the chats tab instead of the chat.
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		Host.push("type", "chat", "body", "again", "originator", peer);
		Notification two = shown();
		assertNotNull(two.vibrate);
		assertEquals("You have 2 unread messages", two.extras.getString(Notification.EXTRA_TEXT));
		Intent tab = shadowOf(two.contentIntent).getSavedIntent();
		// CLEAR_TOP brings back the running main screen, so the intent is delivered with
		// newIntent.
		assertTrue((tab.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		main.newIntent(tab);
		Host.waitFor(() -> ActivityMain.TAB_CHATS.equals(main.get().getSupportFragmentManager()
				.findFragmentById(com.talrono.R.id.realtabcontent).getTag()));
	}

	@Test
	public void aCallPushLogsInAgain() throws Exception {
		Host.registered("+79164440002");
		// A call push has no body.
		Host.push("type", "call", "originator", "tln0000000000000000000000000000000000000002@talk.c2c.iqubecloud.com");
		Host.waitFor(() -> TalroNo_XMPPConnect.getXMPPConnect(mApp).IsAvailable());
	}
}
