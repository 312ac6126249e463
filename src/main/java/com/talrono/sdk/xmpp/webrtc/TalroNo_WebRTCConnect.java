package com.talrono.sdk.xmpp.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import com.talrono.sdk.intent.TalroNo_Intent;
import com.talrono.sdk.model.TalroNo_ModelMessage;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.sdk.xmpp.namespace.TalroNo_Namespace;

/**
 * Calls between users over the XMPP connection: the call's signalling as webrtc IQs to the peer's
 * full jid (invite, accept, offer, answer, ICE, mute, hang-up), the peer connection's SDP and ICE,
 * and the call-history rows.
 */
public class TalroNo_WebRTCConnect implements PeerConnection.Observer, SdpObserver {

	private static final String TAG = "TalroNo_WebRTCConnect";

	public interface OnCallStatus {
		void onCallDecline();

		void onCallAccept();
	}

	public interface OnSessionStatus {
		void onCreateSdpAnswer();

		void onCreateSdpOffer();
	}

	private final TalroNo_XMPPConnect mXMPPConnect;
	private final List<OnCallStatus> mOnCallStatus = new CopyOnWriteArrayList<OnCallStatus>();
	private final List<OnSessionStatus> mOnSessionStatus = new CopyOnWriteArrayList<OnSessionStatus>();
	/**
	 * Remote candidates that arrive before the remote description is set wait here, since a peer
	 * connection cannot take them earlier.
	 */
	private final List<IceCandidate> mRemoteIce = new ArrayList<IceCandidate>();
	private TalroNo_WebRTCObserver mObserver;
	private boolean mProcessCall = false;
	private boolean mAccepted;
	private boolean mRemoteSet;
	/**
	 * The current call's session id, null when no call is open; packets of any other sid are
	 * ignored.
	 */
	private String mSid;
	/**
	 * mPeer is the full jid the IQs go to; mUser is the bare jid used for the call history.
	 */
	private String mPeer;
	private String mUser;
	/**
	 * The caller fills mOfferPC and the callee mAnswerPC; peerConnection() prefers the offer side.
	 */
	private PeerConnection mOfferPC;
	private PeerConnection mAnswerPC;
	private SessionDescription mRemoteOffer;

	public TalroNo_WebRTCConnect(TalroNo_XMPPConnect connect) {
		mXMPPConnect = connect;
		XMPPConnection connection = connect.getXMPPConnection();
		if (connection != null) {
			// Registered for the whole process, so every webrtc query parses as
			// TalroNo_WebRTCPacket. With no connection at construction, nothing is registered and
			// no call packets are received.
			ProviderManager.addIQProvider("query", TalroNo_Namespace.XMPP_WEBRTC, new TalroNo_WebRTCProvider());
			connection.addPacketListener(mListener, new PacketTypeFilter(TalroNo_WebRTCPacket.class));
		}
	}

	public boolean IsProcessCall() {
		return mProcessCall;
	}

	public void setProcessCall(boolean process) {
		mProcessCall = process;
	}

	/** Opens the call screen for a call to the user. */
	public void startActivityOutCall(String jid) {
		// Set before the screen opens, so an invite arriving meanwhile is answered busy.
		setProcessCall(true);
		startCallActivity(TalroNo_Intent.ACTION_OUT_CALL, jid);
	}

	private void startCallActivity(String action, String jid) {
		Context context = mXMPPConnect.getContext();
		// NEW_TASK is needed because the context may not be an activity; setPackage keeps the
		// intent inside this app.
		context.startActivity(new Intent(action).setPackage(context.getPackageName())
				.putExtra("user", jid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Invites the user to a call. When the user is not online it is declined on the main thread
	 * after the caller returns, as an answer from the network would be.
	 */
	public void sendInvite(String jid) {
		// Every call gets a new 16-character sid, and starts as not yet accepted.
		mUser = StringUtils.parseBareAddress(jid);
		mSid = StringUtils.randomString(16);
		mAccepted = false;
		XMPPConnection connection = mXMPPConnect.getXMPPConnection();
		Presence presence = connection == null ? null : connection.getRoster().getPresence(mUser);
		if (presence == null || !presence.isAvailable()) {
			// Posted rather than called, so listeners hear the decline on the main thread after
			// sendInvite returns; no history row is written and nothing is sent.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					declined();
				}
			});
			return;
		}
		// The IQs go to the resource that is online, not to the bare jid.
		mPeer = presence.getFrom();
		addCall(TalroNo_ModelMessage.MESSAGE_CALL_OUT);
		send(packet(TalroNo_WebRTCPacket.SESSION_INITIATE));
	}

	public void sendAccept(String jid) {
		// Once accepted, a later sendDecline ends the call with success instead of decline.
		mAccepted = true;
		addCall(TalroNo_ModelMessage.MESSAGE_CALL_IN);
		send(packet(TalroNo_WebRTCPacket.SESSION_ACCEPT));
	}

	/** Ends the call: declined before it was answered, ended after. */
	public void sendDecline(String jid) {
		// With no open call nothing is sent, but the local state is still reset.
		if (mSid != null) {
			TalroNo_WebRTCPacket p = packet(TalroNo_WebRTCPacket.SESSION_TERMINATE);
			p.setTerminate(mAccepted ? TalroNo_WebRTCPacket.TERMINATE_SUCCESS : TalroNo_WebRTCPacket.TERMINATE_DECLINE);
			send(p);
		}
		endCall();
	}

	public void sendMute(boolean mute) {
		TalroNo_WebRTCPacket p = packet(TalroNo_WebRTCPacket.SESSION_INFO);
		p.setInfo(mute ? TalroNo_WebRTCPacket.INFO_MUTE : TalroNo_WebRTCPacket.INFO_UNMUTE);
		send(p);
	}

	public void setObserver(TalroNo_WebRTCObserver observer) {
		mObserver = observer;
	}

	public void setOnCallStatus(OnCallStatus listener) {
		// Duplicates are ignored; the copy-on-write lists let a listener remove itself while being
		// notified.
		if (!mOnCallStatus.contains(listener)) {
			mOnCallStatus.add(listener);
		}
	}

	public void removeOnCallStatus(OnCallStatus listener) {
		mOnCallStatus.remove(listener);
	}

	public void setOnSessionStatus(OnSessionStatus listener) {
		if (!mOnSessionStatus.contains(listener)) {
			mOnSessionStatus.add(listener);
		}
	}

	public void removeOnSessionStatus(OnSessionStatus listener) {
		mOnSessionStatus.remove(listener);
	}

	public void setOfferPeerConnection(PeerConnection pc) {
		mOfferPC = pc;
	}

	/** The callee's connection takes the caller's offer at once, before its answer is created. */
	public void setAnswerPeerConnection(PeerConnection pc) {
		mAnswerPC = pc;
		// mRemoteOffer must already hold the offer received with SESSION_INITIATE; queued
		// candidates are flushed right after this call, not on onSetSuccess.
		pc.setRemoteDescription(this, mRemoteOffer);
		remoteDescriptionSet();
	}

	public void close() {
		// An open call is ended first, so the peer is told before the listener is removed.
		if (mProcessCall) {
			sendDecline(mUser);
		}
		XMPPConnection connection = mXMPPConnect.getXMPPConnection();
		if (connection != null) {
			connection.removePacketListener(mListener);
		}
		mOnCallStatus.clear();
		mOnSessionStatus.clear();
		mObserver = null;
	}

	/**
	 * Clears the per-call fields; mPeer, mUser and mAccepted stay until the next call sets them.
	 */
	private void endCall() {
		setProcessCall(false);
		mSid = null;
		mOfferPC = null;
		mAnswerPC = null;
		mRemoteOffer = null;
		mRemoteSet = false;
		mRemoteIce.clear();
	}

	/** The call ended from the other side, or could not start. */
	private void declined() {
		endCall();
		for (OnCallStatus l : mOnCallStatus) {
			l.onCallDecline();
		}
	}

	private TalroNo_WebRTCPacket packet(String action) {
		return packet(action, mPeer, mSid);
	}

	private TalroNo_WebRTCPacket packet(String action, String to, String sid) {
		TalroNo_WebRTCPacket p = new TalroNo_WebRTCPacket();
		// Always SET: the receiving listener ignores every other type.
		p.setType(IQ.Type.SET);
		p.setTo(to);
		p.setSid(sid);
		p.setAction(action);
		return p;
	}

	/**
	 * With no connection the packet is dropped; a lost connection is logged, not thrown.
	 */
	private void send(Packet p) {
		XMPPConnection connection = mXMPPConnect.getXMPPConnection();
		try {
			if (connection != null) {
				connection.sendPacket(p);
			}
		} catch (SmackException.NotConnectedException e) {
			Log.e(TAG, "Not connected", e);
		}
	}

	/** One call-history row per call, kept under the call's sid. */
	private void addCall(int status) {
		TalroNo_ModelMessage call = new TalroNo_ModelMessage();
		call.setChat(mUser);
		call.setPacket(mSid);
		boolean out = status == TalroNo_ModelMessage.MESSAGE_CALL_OUT;
		// An outgoing row has the user's own jid as contact and CONTACT_TO; an incoming one has
		// the peer and CONTACT_FROM.
		call.setContact(out ? TalroNo_Settings.getUserJid(mXMPPConnect.getContext()) : mUser);
		call.setMessage("");
		call.setTime(System.currentTimeMillis());
		call.setMessageStatus(status);
		call.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_CALL);
		call.setContactType(out ? TalroNo_ModelMessage.MESSAGE_CONTACT_TO : TalroNo_ModelMessage.MESSAGE_CONTACT_FROM);
		mXMPPConnect.addMessage(call);
	}

	private void remoteDescriptionSet() {
		mRemoteSet = true;
		// Adds the candidates that arrived before the remote description, then empties the queue.
		for (IceCandidate c : mRemoteIce) {
			peerConnection().addIceCandidate(c);
		}
		mRemoteIce.clear();
	}

	private PeerConnection peerConnection() {
		return mOfferPC != null ? mOfferPC : mAnswerPC;
	}

	private final PacketListener mListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			TalroNo_WebRTCPacket p = (TalroNo_WebRTCPacket) packet;
			// Results and errors, including replies to this side's own IQs, are ignored.
			if (p.getType() != IQ.Type.SET) {
				return;
			}
			// Every SET is answered with a result before handling, even one of an unknown session.
			send(IQ.createResultIQ(p));
			String action = p.getAction();
			// An initiate without SDP is a new call and carries a new sid, so it is checked before
			// the sid test; an initiate with SDP is the offer handled below.
			if (TalroNo_WebRTCPacket.SESSION_INITIATE.equals(action) && p.getSdp() == null) {
				onInvite(p);
				return;
			}
			if (mSid == null || !mSid.equals(p.getSid())) {
				return;
			}
			if (TalroNo_WebRTCPacket.SESSION_TERMINATE.equals(action)) {
				// Any terminate (decline, busy or success) ends the call here and notifies the
				// listeners.
				declined();
				return;
			}
			if (TalroNo_WebRTCPacket.SESSION_INFO.equals(action)) {
				if (mObserver != null) {
					mObserver.onMuteVideo(TalroNo_WebRTCPacket.INFO_MUTE.equals(p.getInfo()));
				}
				return;
			}
			// An accept without SDP means the callee accepted, and the caller's listeners create
			// the offer; an accept with SDP carries the answer.
			if (TalroNo_WebRTCPacket.SESSION_ACCEPT.equals(action) && p.getSdp() == null) {
				mAccepted = true;
				for (OnCallStatus l : mOnCallStatus) {
					l.onCallAccept();
				}
				for (OnSessionStatus l : mOnSessionStatus) {
					l.onCreateSdpOffer();
				}
			} else if (TalroNo_WebRTCPacket.SESSION_INITIATE.equals(action)) {
				// The offer is kept until setAnswerPeerConnection applies it to the callee's
				// connection.
				mRemoteOffer = p.getSdp();
				for (OnSessionStatus l : mOnSessionStatus) {
					l.onCreateSdpAnswer();
				}
			} else if (TalroNo_WebRTCPacket.SESSION_ACCEPT.equals(action) && mOfferPC != null) {
				mOfferPC.setRemoteDescription(TalroNo_WebRTCConnect.this, p.getSdp());
				remoteDescriptionSet();
			}
			// Candidates may ride on any packet of the session; they wait in mRemoteIce until the
			// remote description is set.
			for (IceCandidate c : p.getIce()) {
				if (mRemoteSet) {
					peerConnection().addIceCandidate(c);
				} else {
					mRemoteIce.add(c);
				}
			}
		}
	};

	/** An invite: the call screen opens, or the caller hears busy while a call is in progress. */
	private void onInvite(TalroNo_WebRTCPacket p) {
		if (mProcessCall) {
			// The busy reply goes to the invite's sender and sid, leaving the open call's state
			// untouched.
			TalroNo_WebRTCPacket busy = packet(TalroNo_WebRTCPacket.SESSION_TERMINATE, p.getFrom(), p.getSid());
			busy.setTerminate(TalroNo_WebRTCPacket.TERMINATE_BUSY);
			send(busy);
			return;
		}
		mSid = p.getSid();
		mPeer = p.getFrom();
		mUser = StringUtils.parseBareAddress(mPeer);
		mAccepted = false;
		setProcessCall(true);
		// The call is recorded as missed when the invite arrives; sendAccept adds a
		// MESSAGE_CALL_IN row under the same sid.
		addCall(TalroNo_ModelMessage.MESSAGE_CALL_MISSED);
		startCallActivity(TalroNo_Intent.ACTION_IN_CALL, mUser);
	}

	@Override
	public void onCreateSuccess(SessionDescription sdp) {
		// Offers come from the caller's connection and answers from the callee's; a description
		// that arrives after endCall is dropped.
		PeerConnection pc = sdp.type == SessionDescription.Type.OFFER ? mOfferPC : mAnswerPC;
		if (pc == null) {
			return;
		}
		pc.setLocalDescription(this, sdp);
		TalroNo_WebRTCPacket p = packet(TalroNo_WebRTCPacket.SESSION_UNKNOWN);
		p.setSdp(sdp);
		send(p);
	}

	@Override
	public void onSetSuccess() {
	}

	@Override
	public void onCreateFailure(String error) {
		Log.e(TAG, "SDP: " + error);
	}

	@Override
	public void onSetFailure(String error) {
		Log.e(TAG, "SDP: " + error);
	}

	@Override
	public void onIceCandidate(IceCandidate candidate) {
		// Each local candidate is sent to the peer under the current sid.
		TalroNo_WebRTCPacket p = packet(TalroNo_WebRTCPacket.TRANSPORT_INFO);
		p.setIce(candidate);
		send(p);
	}

	@Override
	public void onAddStream(MediaStream stream) {
		// After close, or before an observer is set, stream events are dropped.
		if (mObserver != null) {
			mObserver.onAddStream(stream);
		}
	}

	@Override
	public void onRemoveStream(MediaStream stream) {
		if (mObserver != null) {
			mObserver.onRemoveStream(stream);
		}
	}

	@Override
	public void onSignalingChange(PeerConnection.SignalingState state) {
	}

	@Override
	public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
		Log.i(TAG, "ICE: " + state);
	}

	@Override
	public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
	}

	@Override
	public void onError() {
		Log.e(TAG, "Peer connection error");
	}

	@Override
	public void onDataChannel(DataChannel channel) {
	}
}
