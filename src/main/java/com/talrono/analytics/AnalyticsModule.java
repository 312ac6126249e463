/*
 * Sends app usage to Google Analytics as session starts, screen views and button-press events.
 * Each public method gets its tracker from getTracker, which builds one tracker per TrackerName on
 * first request and keeps it in a shared static map. Later calls reuse that tracker, so fields set
 * on it carry over between hits. The button methods all pass through sendEvent with a fixed action
 * and label from GA, and every hit in the code here goes to GLOBAL_TRACKER.
 */
package com.talrono.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talrono.R;

import java.util.HashMap;

public class AnalyticsModule {
    private static final String GA_ID = "UA-00000000-0";
    private static final boolean DEBUG = false;
    public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    /**
     * Filled lazily by getTracker and holds at most one tracker per enum value.
     */
    private static HashMap <TrackerName, Tracker> mTrackers = new HashMap();

    /**
     * Synchronized on the class, so two threads asking for the same tracker at once cannot both
     * build and store one.
     */
    private static synchronized Tracker getTracker(Context context, TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER)
                t = analytics.newTracker(GA_ID);
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
                t = analytics.newTracker(R.xml.global_tracker);
            else
                t = analytics.newTracker(R.xml.global_tracker);
            // Sets the campaign-name field (&cn) once, when the tracker is created, so it goes
            // with every later hit from that tracker.
            t.set("&cn", "https://play.google.com/store/apps/details?id=com.talrono&referrer=utm_source%3Dgoogle%26utm_medium%3Demail%26utm_term%3D%25D1%2587%25D0%25B0%25D1%2582%252B%25D0%25B2%25D0%25B8%25D0%25B4%25D0%25B5%25D0%25BE%252B%25D0%25B7%25D0%25B2%25D0%25BE%25D0%25BD%25D0%25BA%25D0%25B8");
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public static void sendSession(Context context) {
        Tracker t = getTracker(context, TrackerName.GLOBAL_TRACKER);
        // setNewSession marks this app-view hit as the start of a new session.
        t.send(new HitBuilders.AppViewBuilder()
                .setNewSession()
                .build());
    }

    public static void sendScreen(Context context, String screen) {
        Tracker t = getTracker(context, TrackerName.GLOBAL_TRACKER);
        // The screen name is stored on the shared tracker, so it also labels later hits until
        // another call replaces it.
        t.setScreenName(screen);
        t.send(new HitBuilders.ScreenViewBuilder()
                .build());
    }

    public static void sendButtonContinue(Context context, String screen) {
        sendEvent(context, screen, GA.BUTTON_PRESSED, GA.CONTINUE);
    }

    public static void sendButtonGetCode(Context context, String screen) {
        sendEvent(context, screen, GA.BUTTON_PRESSED, GA.GET_CODE);
    }

    public static void sendButtonCall(Context context, String screen) {
        sendEvent(context, screen, GA.BUTTON_PRESSED, GA.CALL);
    }

    public static void sendButtonCallCrypto(Context context, String screen) {
        sendEvent(context, screen, GA.BUTTON_PRESSED, GA.CALL_CRYPTO);
    }

    public static void sendButtonChat(Context context, String screen) {
        sendEvent(context, screen, GA.BUTTON_PRESSED, GA.CHAT);
    }

    public static void sendButtonBack(Context context, String screen) {
        sendEvent(context, screen, GA.BUTTON_PRESSED, GA.BACK);
    }

    public static void sendButtonPurchase(Context context, String screen) {
        sendEvent(context, screen, GA.BUTTON_PRESSED, GA.PURCHASE);
    }

    public static void sendButtonCancelCall(Context context, String screen) {
        sendEvent(context, screen, GA.BUTTON_PRESSED, GA.CANCEL_CALL);
    }

    /**
     * Reports screen both as the tracker's screen name and as the event category, with action and
     * button as the event's action and label. Example: sendButtonCall(ctx, GA.SCREEN_DIALPAD)
     * sends category Dialpad, action Button pressed, label Call.
     */
    public static void sendEvent(Context context, String screen, String action, String button) {
        Tracker t = getTracker(context, TrackerName.GLOBAL_TRACKER);
        t.setScreenName(screen);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(screen)
                .setAction(action)
                .setLabel(button)
                .build());
    }
}
