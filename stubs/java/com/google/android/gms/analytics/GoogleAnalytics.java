// Stand-in for Google Analytics (Play Services), which can't be had here: keeps the hits in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics sInstance = new GoogleAnalytics();
	/** Every hit sent by any tracker, oldest first. */
	public static final List<Map<String, String>> HITS = new ArrayList<Map<String, String>>();

	public static GoogleAnalytics getInstance(Context context) {
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public Tracker newTracker(int configResId) {
		// The library reads this XML config resource; here it goes unread.
		return new Tracker("res:" + configResId);
	}
}
