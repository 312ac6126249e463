// Stand-in for the native WebRTC engine (libjingle), which can't be had here: SDP from its own
// tracks, loopback ICE candidates, no media.
package org.webrtc;

/** A camera of the device, opened by its name "Camera <index>, Facing <front|back>, Orientation <deg>". */
public class VideoCapturer {
	private VideoCapturer() {
	}

	public static VideoCapturer create(String deviceName) {
		return deviceName.startsWith("Camera ") ? new VideoCapturer() : null;
	}

	public void dispose() {
	}
}
