package com.talrono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.talrono.Host;
import com.talrono.R;
import com.talrono.main.activity.ActivityCall;
import com.talrono.main.activity.ActivityContact;
import com.talrono.main.activity.ActivityMain;
import com.talrono.sdk.intent.TalroNo_Intent;
import com.talrono.sdk.model.TalroNo_ModelMessage;
import com.talrono.sdk.widget.TalroNo_BaseCallActivity;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.sdk.xmpp.webrtc.TalroNo_WebRTCPacket;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

/** Calls between the app's user and another user, whose client speaks the same IQ protocol. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	private static final String SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
			+ "m=audio 9 RTP/SAVPF 111\r\na=mid:audio\r\nm=video 9 RTP/SAVPF 100\r\na=mid:video\r\n";

	private TalroNo_XMPPConnect mXmpp;
	private XMPPTCPConnection mPeer;
	private PacketCollector mInbox;
	private String mPeerJid;
	private String mUserJid;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		Host.sounds();
		String[] peer = Host.account("+79165550001", "call-peer");
		mPeerJid = peer[0];
		mUserJid = Host.launch("+79165550002", "Peter", "+7 916 555-00-01");
		mXmpp = TalroNo_XMPPConnect.getXMPPConnect(RuntimeEnvironment.getApplication());
		Host.waitFor(() -> mXmpp.getTalroNoContactList().getCount() == 1);
		Robolectric.buildActivity(ActivityMain.class).setup();
		Host.waitFor(() -> mXmpp.IsAvailable());
		mPeer = Host.peer(peer);
		mInbox = mPeer.createPacketCollector(new PacketTypeFilter(TalroNo_WebRTCPacket.class));
		Host.waitFor(() -> "online".equals(mXmpp.getUserStatus(mPeerJid)));
	}

	@After
	public void tearDown() throws Exception {
		mXmpp.disconnect();
		mPeer.disconnect();
	}

	/** The next webrtc IQ the peer receives with this action, while the app's main thread runs. */
	private TalroNo_WebRTCPacket received(String action) throws Exception {
		final TalroNo_WebRTCPacket[] got = new TalroNo_WebRTCPacket[1];
		Host.waitFor(() -> {
			for (TalroNo_WebRTCPacket p; (p = (TalroNo_WebRTCPacket) mInbox.pollResult()) != null;) {
				if (action.equals(p.getAction())) {
					got[0] = p;
					return true;
				}
			}
			return false;
		});
		return got[0];
	}

	private void send(String action, String sid, SessionDescription sdp, String terminate) throws Exception {
		TalroNo_WebRTCPacket p = new TalroNo_WebRTCPacket();
		p.setType(IQ.Type.SET);
		p.setTo(mPeer.getRoster().getPresence(mUserJid).getFrom());
		p.setSid(sid);
		p.setAction(action);
		if (sdp != null) {
			p.setSdp(sdp);
			p.setIce(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0"));
		}
		if (terminate != null) {
			p.setTerminate(terminate);
		}
		mPeer.sendPacket(p);
	}

	private ActivityCall callScreen() throws Exception {
		final Intent[] started = new Intent[1];
		Host.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& started[0].getAction() != null && started[0].getAction().endsWith("_CALL"));
		return Robolectric.buildActivity(ActivityCall.class, started[0]).setup().get();
	}

	/** The call button of the contact's screen; with no subscription the user picks the plain call. */
	private ActivityCall callPeterFromHisContactScreen() throws Exception {
		Cursor peter = mXmpp.getTalroNoContactList();
		ActivityContact contact = Robolectric.buildActivity(ActivityContact.class,
				new Intent().putExtra("contact_id", peter.getInt(peter.getColumnIndex("_id")))).setup().get();
		contact.findViewById(R.id.button_profile_call).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		return callScreen();
	}

	private MediaStream localStream(ActivityCall call) throws Exception {
		Field f = TalroNo_BaseCallActivity.class.getDeclaredField("mMediaStream");
		f.setAccessible(true);
		return (MediaStream) f.get(call);
	}

	private static boolean enabled(Object track) throws Exception {
		Field f = Class.forName("org.webrtc.MediaStreamTrack").getDeclaredField("enabled");
		f.setAccessible(true);
		return f.getBoolean(track);
	}

	@Test
	public void theAppCallsAPeerWhoAnswersTalksAndIsHungUpOn() throws Exception {
		final ActivityCall call = callPeterFromHisContactScreen();
		assertEquals(TalroNo_Intent.ACTION_OUT_CALL, call.getIntent().getAction());

		TalroNo_WebRTCPacket invite = received(TalroNo_WebRTCPacket.SESSION_INITIATE);
		assertNull(invite.getSdp());
		send(TalroNo_WebRTCPacket.SESSION_ACCEPT, invite.getSid(), null, null);
		TalroNo_WebRTCPacket offer = received(TalroNo_WebRTCPacket.SESSION_INITIATE);
		assertTrue(offer.getSdp().description.contains("m=audio"));
		send(TalroNo_WebRTCPacket.SESSION_ACCEPT, invite.getSid(), new SessionDescription(SessionDescription.Type.ANSWER, SDP), null);
		assertFalse(received(TalroNo_WebRTCPacket.TRANSPORT_INFO).getIce().isEmpty());
		Host.waitFor(() -> ((ViewGroup) call.findViewById(R.id.container_remote_camera)).getChildCount() == 1);
		assertEquals(View.VISIBLE, call.findViewById(R.id.item_call).getVisibility());

		call.findViewById(R.id.button_mic).performClick();
		assertFalse(enabled(localStream(call).audioTracks.get(0)));
		call.findViewById(R.id.button_video).performClick();
		assertEquals(TalroNo_WebRTCPacket.INFO_MUTE, received(TalroNo_WebRTCPacket.SESSION_INFO).getInfo());

		// a second call while this one goes on hears busy
		send(TalroNo_WebRTCPacket.SESSION_INITIATE, "second-call", null, null);
		TalroNo_WebRTCPacket busy = received(TalroNo_WebRTCPacket.SESSION_TERMINATE);
		assertEquals("second-call", busy.getSid());
		assertEquals(TalroNo_WebRTCPacket.TERMINATE_BUSY, busy.getTerminate());

		call.findViewById(R.id.button_bye).performClick();
		TalroNo_WebRTCPacket bye = received(TalroNo_WebRTCPacket.SESSION_TERMINATE);
		assertEquals(invite.getSid(), bye.getSid());
		assertEquals(TalroNo_WebRTCPacket.TERMINATE_SUCCESS, bye.getTerminate());
		assertTrue(call.isFinishing());
		Cursor calls = mXmpp.getCalls();
		assertEquals(1, calls.getCount());
		assertEquals(TalroNo_ModelMessage.MESSAGE_CALL_OUT, calls.getInt(calls.getColumnIndex("status")));
	}

	@Test
	public void thePeerCallsTheAppWhichAnswersUntilThePeerHangsUp() throws Exception {
		send(TalroNo_WebRTCPacket.SESSION_INITIATE, "incoming", null, null);
		final ActivityCall call = callScreen();
		assertEquals(TalroNo_Intent.ACTION_IN_CALL, call.getIntent().getAction());
		assertEquals(mPeerJid, call.getIntent().getStringExtra("user"));

		call.findViewById(R.id.button_answer).performClick();
		assertNull(received(TalroNo_WebRTCPacket.SESSION_ACCEPT).getSdp());
		send(TalroNo_WebRTCPacket.SESSION_INITIATE, "incoming", new SessionDescription(SessionDescription.Type.OFFER, SDP), null);
		assertTrue(received(TalroNo_WebRTCPacket.SESSION_ACCEPT).getSdp().description.contains("m=video"));

		send(TalroNo_WebRTCPacket.SESSION_TERMINATE, "incoming", null, TalroNo_WebRTCPacket.TERMINATE_SUCCESS);
		Host.waitFor(() -> call.isFinishing());
		Cursor calls = mXmpp.getCalls();
		assertEquals(TalroNo_ModelMessage.MESSAGE_CALL_IN, calls.getInt(calls.getColumnIndex("status")));
	}

	@Test
	public void aCallWhileLoggedOutEndsAtOnce() throws Exception {
		mXmpp.disconnect();
		final ActivityCall call = callPeterFromHisContactScreen();
		Host.waitFor(() -> call.isFinishing());
		assertEquals(call.getString(R.string.str_user_busy), ShadowToast.getTextOfLatestToast());
		Field tone = ActivityCall.class.getDeclaredField("mMp");
		tone.setAccessible(true);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) tone.get(call)).getState());
	}
}
