package com.talrono.main.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the pushed messages and hands them to GcmIntentService, holding a wake lock until it
 * is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The same intent, extras included, is redirected to GcmIntentService; the wake lock taken
		// here is held until released for that intent.
		startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName())));
		// Marks the broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
