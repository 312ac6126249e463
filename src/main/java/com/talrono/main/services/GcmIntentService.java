/*
 * Handles push messages on the IntentService worker thread. A "call" push re-establishes the XMPP
 * connection when it reports it is not available. A "chat" push increments a stored unread counter
 * and posts a notification. After the first chat notification a stored multi-message flag is set,
 * so later ones show a running count and open the main screen instead of one chat. Every intent
 * ends with completeWakefulIntent on the receiver.
 */
package com.talrono.main.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talrono.R;
import com.talrono.main.activity.ActivityChat;
import com.talrono.main.activity.ActivityMain;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.settings.Settings;

public class GcmIntentService extends IntentService {

	private final boolean DEBUG = true;
	private final String TAG = "GcmIntentService";

	/**
	 * Every chat notification reuses this id, so each one replaces the previous one rather than
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private TalroNo_XMPPConnect mXMPPConnect;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				if (DEBUG) Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
						String type = extras.getString("type");
						if (type != null) {
							// Reconnects only when the current connection reports it is not
							// available; an available connection is left alone.
							if (type.equals("call") && !mXMPPConnect.IsAvailable()) {
								mXMPPConnect.disconnect();
								mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);
								// Host is the stored link plus the XMPP domain suffix, on the XMPP
								// port, with the stored login, password and device id.
								mXMPPConnect.connect(TalroNo_Settings.getLink(this) + TalroNo_Settings.XMPP_SERVER, TalroNo_Settings.XMPP_PORT, TalroNo_Settings.getUserLogin(this),
										TalroNo_Settings.getUserPassword(this), TalroNo_Settings.getDeviceId(this));
							}

							if (type.equals("chat")) {
								String body = extras.getString("body");
								/* Add message count */
								int count = Settings.getCountMessage(this) + 1;
								Settings.setCountMessage(this, count);
								// Example: with 2 stored unread, count becomes 3; if the
								// multi-message flag is already set, the sender's text is replaced
								// by "You have 3 unread messages".
								if (Settings.getMultiMessage(this)) {
									body = "You have " + count + " unread messages";
								}
								String originator = extras.getString("originator");
								sendNotification(originator, body);
							}

						}

				if (DEBUG) Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Reached on every path, including empty extras and error or deleted message types.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String originator, String msg) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent i;
		// With the flag set, tapping opens the main activity with a chat extra; otherwise it opens
		// the sender's chat, with name and photo looked up through the XMPP connection by jid.
		if (Settings.getMultiMessage(this)) {
			i = new Intent(this, ActivityMain.class);
			i.putExtra("chat", true);
		} else {
			i = new Intent(this, ActivityChat.class);
			String name = mXMPPConnect.getContactName(originator);
			String photo_uri = mXMPPConnect.getContactPhotoUri(originator);
			i.putExtra("jid", originator);
			i.putExtra("name", name);
			i.putExtra("photo_uri", photo_uri);
		}
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each new notification overwrite the extras
		// of the single pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle("Message").setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg)
				.setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		// Pattern {0, 500}: no delay, then vibrate for 500 ms.
		if (Settings.getVibration(this)) mBuilder.setVibrate(new long[] {0, 500});
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		ringtone();
		// Set after the first notification, so later chat pushes switch to the count text and the
		// main-screen target.
		Settings.setMultiMessage(this, true);
	}

	private void ringtone() {
		// Any failure while fetching or playing the sound is only printed, so it cannot abort
		// message handling after the notification is posted.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears all notifications of this app, not only NOTIFICATION_ID.
	 */
	public static void cancelNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}
}
