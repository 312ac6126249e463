// Stand-in for the native WebRTC engine (libjingle), which can't be had here: SDP from its own
// tracks, loopback ICE candidates, no media.
package org.webrtc;

public class MediaStreamTrack {
	final String id;
	boolean enabled = true;

	MediaStreamTrack(String id) {
		this.id = id;
	}

	/**
	 * Always true; the library returns the native call's result.
	 */
	public boolean setEnabled(boolean enable) {
		enabled = enable;
		return true;
	}

	public void dispose() {
	}
}
