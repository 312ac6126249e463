// Stand-in for the native WebRTC engine (libjingle), which can't be had here: SDP from its own
// tracks, loopback ICE candidates, no media.
package org.webrtc;

import java.util.List;

import android.content.Context;

public class PeerConnectionFactory {

	public static boolean initializeAndroidGlobals(Context context) {
		return context != null;
	}

	public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
			PeerConnection.Observer observer) {
		// ICE servers and constraints are ignored.
		return new PeerConnection(observer);
	}

	public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
		return new VideoSource();
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public AudioTrack createAudioTrack(String id) {
		return new AudioTrack(id);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack(id);
	}

	public void dispose() {
	}
}
