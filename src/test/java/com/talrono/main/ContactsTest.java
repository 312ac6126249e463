package com.talrono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.talrono.Host;
import com.talrono.R;
import com.talrono.main.activity.ActivityContact;
import com.talrono.main.activity.ActivityMain;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private TalroNo_XMPPConnect mXmpp;
	private XMPPTCPConnection mPeer;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		mXmpp = TalroNo_XMPPConnect.getXMPPConnect(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		mXmpp.disconnect();
		if (mPeer != null) {
			mPeer.disconnect();
		}
	}

	@Test
	public void aNumberOfARegisteredUserBecomesATalroNoContactListedWithPresence() throws Exception {
		// Registers the peer, whose number matches Peter's below.
		String[] peer = Host.account("+79162220001", "peer-device");
		// Peter's number is in national form: "8 (916) 222-00-01" must match +79162220001. Zoe's
		// number belongs to no user.
		Host.launch("+79161110002", "Peter", "8 (916) 222-00-01", "Zoe", "020 7946 0018");
		Host.waitFor(() -> mXmpp.getTalroNoContactList().getCount() == 1);
		Cursor user = mXmpp.getTalroNoContactList();
		assertEquals(peer[0], user.getString(user.getColumnIndex("talrono_jid")));

		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Host.waitFor(() -> mXmpp.IsAvailable());
		main.setCurrentTab(ActivityMain.TAB_CONTACTS, "");
		// Runs the pending fragment transaction so the tab's view exists.
		shadowOf(main.getMainLooper()).idle();
		final View tab = main.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAB_CONTACTS).getView();
		StickyListHeadersListView list = (StickyListHeadersListView) tab.findViewById(R.id.list);
		final StickyListHeadersAdapter adapter = list.getAdapter();
		// setCurrentTab asked for the TalroNo users only
		assertEquals(1, adapter.getCount());
		// The left button widens the list to all contacts, adding Zoe.
		tab.findViewById(R.id.button_left).performClick();
		assertEquals(2, adapter.getCount());
		// Headers are first letters, one section per letter: P for Peter, Z for Zoe.
		assertEquals("P", ((TextView) adapter.getHeaderView(0, null, list)).getText().toString());
		assertEquals("Z", ((TextView) adapter.getHeaderView(1, null, list)).getText().toString());
		// Section 1 (Z) starts at position 1.
		assertEquals(1, ((SectionIndexer) adapter).getPositionForSection(1));
		// Zoe has no TalroNo marker.
		assertEquals(View.INVISIBLE, adapter.getView(1, null, new FrameLayout(main)).findViewById(R.id.talrono).getVisibility());

		// The peer comes online only after the list is shown, so the presence update has to reach
		// an existing row.
		mPeer = Host.peer(peer);
		Host.waitFor(() -> "online".equals(((TextView) adapter.getView(0, null, new FrameLayout(main))
				.findViewById(R.id.text2)).getText().toString()));
	}

	@Test
	public void aNonUserIsInvitedBySmsAtTheNumberAsTheAddressBookHasIt() throws Exception {
		Host.launch("+79161110002", "Zoe", "020 7946 0018");
		Host.waitFor(() -> mXmpp.getAllContactList().getCount() == 1);
		// The contact id is read from column 0.
		int id = mXmpp.getAllContactList().getInt(0);

		Activity contact = Robolectric.buildActivity(ActivityContact.class,
				new Intent().putExtra("contact_id", id)).setup().get();
		// A non-user can be neither called nor chatted with.
		assertFalse(contact.findViewById(R.id.button_profile_call).isEnabled());
		assertFalse(contact.findViewById(R.id.button_profile_chat).isEnabled());
		contact.findViewById(R.id.button_profile_invite).performClick();
		Intent sms = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The address-book text "020 7946 0018" is only stripped of spaces and prefixed with "+".
		// It is not turned into an international number.
		assertEquals("sms:+02079460018", sms.getDataString());
		assertEquals(contact.getString(R.string.str_message_invite), sms.getStringExtra("sms_body"));
	}

	@Test
	public void anEmptyDeviceAddressBookStillSyncs() throws Exception {
		// No contacts at all.
		Host.launch("+79161110002");
		// the buddies request for an empty list: its hash is the SHA-1 of "[]"
		Host.waitFor(() -> Host.logged("service.chatsync.example",
				"POST /v1/buddies\\?.*hash=97d170e1550eee4afc0af065b78cda302a97674c.* 200") > 0);
	}
}
