package com.talrono.sdk.xmpp.webrtc;

import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;

/**
 * Calls between users over the XMPP connection: the call state of this client.
 */
public class TalroNo_WebRTCConnect {

	private final TalroNo_XMPPConnect mXMPPConnect;
	private boolean mProcessCall = false;

	public TalroNo_WebRTCConnect(TalroNo_XMPPConnect connect) {
		mXMPPConnect = connect;
	}

	public boolean IsProcessCall() {
		return mProcessCall;
	}

	public void setProcessCall(boolean process) {
		mProcessCall = process;
	}

	public void close() {
		mProcessCall = false;
	}
}
