// Stand-in for the native WebRTC engine (libjingle), which can't be had here: SDP from its own
// tracks, loopback ICE candidates, no media.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
	VideoTrack(String id) {
		super(id);
	}

	/**
	 * Does nothing here, so renderers get no frames.
	 */
	public void addRenderer(VideoRenderer renderer) {
	}
}
