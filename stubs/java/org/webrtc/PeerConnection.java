// Stand-in for the native WebRTC engine (libjingle), which can't be had here: SDP from its own
// tracks, loopback ICE candidates, no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {

	public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

	public enum IceConnectionState { CONNECTED }

	public enum IceGatheringState { GATHERING, COMPLETE }

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onError();

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);
	}

	public static class IceServer {
		/**
		 * The arguments are dropped, so no STUN or TURN server is used.
		 */
		public IceServer(String uri, String username, String password) {
		}
	}

	private static int sPort = 50000;

	private final Observer mObserver;
	/** Callbacks come from the engine's own signalling thread, as the native engine's do. */
	private final ExecutorService mSignaling = Executors.newSingleThreadExecutor();
	private final List<MediaStream> mLocalStreams = new ArrayList<MediaStream>();
	private final List<IceCandidate> mRemoteCandidates = new ArrayList<IceCandidate>();
	private SessionDescription mLocal;
	private SessionDescription mRemote;
	private boolean mConnected;

	PeerConnection(Observer observer) {
		mObserver = observer;
	}

	public boolean addStream(MediaStream stream, MediaConstraints constraints) {
		return mLocalStreams.add(stream);
	}

	public void createOffer(final SdpObserver observer, final MediaConstraints constraints) {
		mSignaling.execute(new Runnable() {
			public void run() {
				boolean video = hasVideo() || "true".equals(constraints.get("OfferToReceiveVideo"));
				observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(true, video)));
			}
		});
	}

	public void createAnswer(final SdpObserver observer, MediaConstraints constraints) {
		mSignaling.execute(new Runnable() {
			public void run() {
				if (mRemote == null || mRemote.type != SessionDescription.Type.OFFER) {
					observer.onCreateFailure("no remote offer");
					return;
				}
				boolean video = mRemote.description.contains("m=video");
				observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(true, video)));
			}
		});
	}

	public void setLocalDescription(final SdpObserver observer, final SessionDescription sdp) {
		mSignaling.execute(new Runnable() {
			public void run() {
				mLocal = sdp;
				observer.onSetSuccess();
				mObserver.onSignalingChange(mRemote == null ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
				mObserver.onIceGatheringChange(IceGatheringState.GATHERING);
				String[] mids = mids(sdp.description);
				for (int i = 0; i < mids.length; i++) {
					// Loopback host candidates, one per m= line, with ports counting up from 50000
					// across all connections.
					mObserver.onIceCandidate(new IceCandidate(mids[i], i,
							"candidate:1 1 udp 2122260223 127.0.0.1 " + (sPort++) + " typ host generation 0"));
				}
				mObserver.onIceGatheringChange(IceGatheringState.COMPLETE);
				checkConnected();
			}
		});
	}

	public void setRemoteDescription(final SdpObserver observer, final SessionDescription sdp) {
		mSignaling.execute(new Runnable() {
			public void run() {
				mRemote = sdp;
				observer.onSetSuccess();
				mObserver.onSignalingChange(mLocal == null ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
				MediaStream remote = new MediaStream("remote");
				for (String mid : mids(sdp.description)) {
					if (mid.equals("audio")) {
						remote.addTrack(new AudioTrack("remote-a0"));
					} else {
						remote.addTrack(new VideoTrack("remote-v0"));
					}
				}
				mObserver.onAddStream(remote);
				checkConnected();
			}
		});
	}

	public boolean addIceCandidate(final IceCandidate candidate) {
		mSignaling.execute(new Runnable() {
			public void run() {
				mRemoteCandidates.add(candidate);
				checkConnected();
			}
		});
		return true;
	}

	public SessionDescription getRemoteDescription() {
		return mRemote;
	}

	public void dispose() {
		mSignaling.shutdown();
	}

	private void checkConnected() {
		// Connected once both descriptions and one remote candidate exist; no connectivity check
		// runs.
		if (!mConnected && mLocal != null && mRemote != null && !mRemoteCandidates.isEmpty()) {
			mConnected = true;
			mObserver.onIceConnectionChange(IceConnectionState.CONNECTED);
		}
	}

	private boolean hasVideo() {
		for (MediaStream stream : mLocalStreams) {
			if (!stream.videoTracks.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private String sdp(boolean audio, boolean video) {
		StringBuilder sb = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		if (audio) {
			sb.append("m=audio 1 RTP/SAVPF 111 103 0\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n"
					+ "a=rtpmap:103 ISAC/16000\r\na=rtpmap:0 PCMU/8000\r\n");
		}
		if (video) {
			sb.append("m=video 1 RTP/SAVPF 100\r\na=mid:video\r\na=rtpmap:100 VP8/90000\r\n");
		}
		for (MediaStream stream : mLocalStreams) {
			for (AudioTrack t : stream.audioTracks) {
				sb.append("a=ssrc:1 msid:" + stream.label + " " + t.id + "\r\n");
			}
			for (VideoTrack t : stream.videoTracks) {
				sb.append("a=ssrc:2 msid:" + stream.label + " " + t.id + "\r\n");
			}
		}
		return sb.toString();
	}

	private static String[] mids(String sdp) {
		List<String> mids = new ArrayList<String>();
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				mids.add(line.substring(2, line.indexOf(' ')));
			}
		}
		return mids.toArray(new String[0]);
	}
}
