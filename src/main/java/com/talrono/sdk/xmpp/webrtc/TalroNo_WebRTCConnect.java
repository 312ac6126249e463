package com.talrono.sdk.xmpp.webrtc;

import android.content.Context;
import android.content.Intent;

import com.talrono.sdk.intent.TalroNo_Intent;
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

	/** Opens the call screen for a call to the user. */
	public void startActivityOutCall(String jid) {
		setProcessCall(true);
		Context context = mXMPPConnect.getContext();
		context.startActivity(new Intent(TalroNo_Intent.ACTION_OUT_CALL).setPackage(context.getPackageName())
				.putExtra("user", jid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void close() {
		mProcessCall = false;
	}
}
