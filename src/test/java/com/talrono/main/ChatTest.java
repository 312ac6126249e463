package com.talrono.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrono.Host;
import com.talrono.R;
import com.talrono.main.activity.ActivityChat;
import com.talrono.main.activity.ActivityMain;
import com.talrono.sdk.model.TalroNo_ModelMessage;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.sdk.xmpp.extension.TalroNo_DisplayedReceipt;
import com.talrono.sdk.xmpp.extension.TalroNo_ImageProvide;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's user chats with another user, whose client is a plain Smack client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * The app's connection, obtained for the main activity once it is set up.
	 */
	private TalroNo_XMPPConnect mXmpp;
	private XMPPTCPConnection mPeer;
	/**
	 * Collects every Message the peer receives. It is created at the end of setUp, so nothing the
	 * tests make the app send is missed.
	 */
	private PacketCollector mInbox;
	private String mPeerJid;
	private String mUserJid;
	private ActivityMain mMain;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		// peer[0] is the peer's JID. The whole array is passed to Host.peer later to log that
		// account in.
		String[] peer = Host.account("+79163330001", "chat-peer");
		mPeerJid = peer[0];
		mUserJid = Host.registered("+79163330002");
		mMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		mXmpp = TalroNo_XMPPConnect.getXMPPConnect(mMain);
		// The app must be online before the peer connects, so the chat opens on a live connection.
		Host.waitFor(() -> mXmpp.IsAvailable());
		mPeer = Host.peer(peer);
		// The peer acknowledges every message automatically. That receipt is what turns the sent
		// row's status into "delivered".
		DeliveryReceiptManager.getInstanceFor(mPeer).setAutoReceiptsEnabled(true);
		mInbox = mPeer.createPacketCollector(new PacketTypeFilter(Message.class));
	}

	@After
	public void tearDown() throws Exception {
		mXmpp.disconnect();
		mPeer.disconnect();
	}

	/**
	 * The chat is opened with the peer by the "jid" extra; "name" is the title shown.
	 */
	private ActivityChat openChat() {
		return Robolectric.buildActivity(ActivityChat.class, new Intent().putExtra("jid", mPeerJid).putExtra("name", "Peter"))
				.setup().get();
	}

	/** The next message the peer receives from the app with a body or the given extension. */
	private Message received(String namespace) {
		// Skips messages that match neither rule and drops them. Each call waits up to 20 s per
		// message and fails on a timeout.
		while (true) {
			Message m = (Message) mInbox.nextResult(20000);
			assertTrue("the peer got no message", m != null);
			// A null namespace means any message with a body; otherwise the message must carry
			// that extension.
			if (namespace == null ? m.getBody() != null : m.getExtension(namespace) != null) {
				return m;
			}
		}
	}

	private void send(String body, org.jivesoftware.smack.packet.PacketExtension extension) throws Exception {
		Message m = new Message(mUserJid, Message.Type.chat);
		m.setBody(body);
		if (extension != null) {
			m.addExtension(extension);
		}
		mPeer.sendPacket(m);
	}

	private View row(ActivityChat chat, int position) {
		// Builds a fresh row from the adapter rather than reading a laid-out child, so no layout
		// pass is needed.
		return ((ListView) chat.findViewById(R.id.list)).getAdapter().getView(position, null, new FrameLayout(chat));
	}

	@Test
	public void aTextIsSentDeliveredDisplayedAndAnswered() throws Exception {
		final ActivityChat chat = openChat();
		((EditText) chat.findViewById(R.id.text)).setText("hello");
		chat.findViewById(R.id.button_send).performClick();
		Message hello = received(null);
		assertEquals("hello", hello.getBody());

		// The delivery status is shown as a suffix of the time text.
		Host.waitFor(() -> ((TextView) row(chat, 0).findViewById(R.id.time)).getText().toString()
				.endsWith(chat.getString(R.string.str_chat_status_delivery)));
		// The displayed receipt points at the packet ID of the message the app sent.
		send(null, new TalroNo_DisplayedReceipt(hello.getPacketID()));
		Host.waitFor(() -> ((TextView) row(chat, 0).findViewById(R.id.time)).getText().toString()
				.endsWith(chat.getString(R.string.str_chat_status_displayed)));

		send("hi Anna", null);
		final ListView list = (ListView) chat.findViewById(R.id.list);
		// The peer's reply lands as the second row, after "hello".
		Host.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("hi Anna", ((TextView) row(chat, 1).findViewById(R.id.message)).getText().toString());
		// shown to the user: the peer is told it was displayed
		assertTrue(received("urn:xmpp:displayReceipts") != null);

		// after a disconnect the text goes nowhere, and the chat stays
		mXmpp.disconnect();
		((EditText) chat.findViewById(R.id.text)).setText("later");
		chat.findViewById(R.id.button_send).performClick();
		// Still 2 rows: the text typed while disconnected is not stored.
		assertEquals(2, mXmpp.getMessage(mPeerJid).getCount());
	}

	@Test
	public void thePeerTypingShows() throws Exception {
		final ActivityChat chat = openChat();
		send(null, new ChatStateExtension(ChatState.composing));
		// A composing state shows the typing indicator, and paused hides it again.
		Host.waitFor(() -> chat.findViewById(R.id.typing).getVisibility() == View.VISIBLE);
		send(null, new ChatStateExtension(ChatState.paused));
		Host.waitFor(() -> chat.findViewById(R.id.typing).getVisibility() == View.GONE);
	}

	@Test
	public void anImageGoesThroughStorageAndArrivesAsAnImageRow() throws Exception {
		ActivityChat chat = openChat();
		File picture = new File(chat.getExternalFilesDir(null), "cat.png");
		// The path is relative, so the test must run with the module root as its working
		// directory.
		byte[] content = Files.readAllBytes(new File("src/main/res/drawable/stub_media.png").toPath());
		Files.write(picture.toPath(), content);
		chat.findViewById(R.id.button_image).performClick();
		// Answers the picker activity started by the image button with the copied file.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Host.gallery(picture)));

		TalroNo_ImageProvide image = (TalroNo_ImageProvide) received("http://iqubecloud.com/protocol/xmpp/rmc:image:1")
				.getExtension("http://iqubecloud.com/protocol/xmpp/rmc:image:1");
		// Downloading the announced URL must return the exact bytes picked, which proves the
		// upload went through storage unchanged.
		try (InputStream in = new URL(image.getUrl()).openStream()) {
			assertArrayEquals(content, in.readAllBytes());
		}

		// The peer sends an image back, passing the same URL as both arguments.
		send(null, new TalroNo_ImageProvide(image.getUrl(), image.getUrl()));
		// Two rows: the image the app sent and the one it received.
		Host.waitFor(() -> mXmpp.getMessage(mPeerJid).getCount() == 2);
		Cursor rows = mXmpp.getMessage(mPeerJid);
		// The received image is the newest row.
		rows.moveToLast();
		assertEquals(TalroNo_ModelMessage.MESSAGE_TYPE_IMAGE, rows.getInt(rows.getColumnIndex("type")));
		assertEquals(image.getUrl(), rows.getString(rows.getColumnIndex("message")));
	}

	@Test
	public void aDeletedChatLeavesTheChatList() throws Exception {
		// No chat was opened; the incoming message alone creates the chat entry.
		send("are you there?", null);
		Host.waitFor(() -> mXmpp.getChats().getCount() == 1);
		mMain.setCurrentTab(ActivityMain.TAB_CHATS, "");
		Host.waitFor(() -> mMain.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAB_CHATS) != null);
		View tab = mMain.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAB_CHATS).getView();
		ListView list = (ListView) tab.findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());

		// Long-clicks the only row; the view argument is not needed here.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Picks the first item of the menu, then confirms in the next dialog.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.text1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> tab.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(0, mXmpp.getChats().getCount());
	}
}
