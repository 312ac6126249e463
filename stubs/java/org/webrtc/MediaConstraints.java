// Stand-in for the native WebRTC engine (libjingle), which can't be had here: SDP from its own
// tracks, loopback ICE candidates, no media.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
	public static class KeyValuePair {
		final String key;
		final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * There is no optional list, unlike in the library.
	 */
	public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();

	String get(String key) {
		for (KeyValuePair pair : mandatory) {
			if (pair.key.equals(key)) {
				return pair.value;
			}
		}
		return null;
	}
}
