// Stand-in for Google Analytics' HitBuilders: builds the parameter map of a hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder<T extends HitBuilder> {
		private final Map<String, String> mMap = new HashMap<String, String>();

		HitBuilder(String type) {
			mMap.put("&t", type);
		}

		/**
		 * Package-private here; the library's set is public.
		 */
		T set(String key, String value) {
			mMap.put(key, value);
			return (T) this;
		}

		public T setNewSession() {
			return set("&sc", "start");
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mMap);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("appview");
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}
}
