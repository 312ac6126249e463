package com.talrono.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrono.Host;
import com.talrono.R;
import com.talrono.main.activity.ActivityMain;
import com.talrono.registration.activity.ActivityRegistration;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private static final String REGISTRATION = "api.c2c.iqubecloud.com";

	private ActivityRegistration mActivity;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		mActivity = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
	}

	/** Picks the country, enters the phone number and goes on to the PIN step. */
	private EditText enterPhone(String country, String number) throws Exception {
		mActivity.findViewById(R.id.country).performClick();
		ListView countries = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		for (int i = 0; i < countries.getAdapter().getCount(); i++) {
			// The trailing space makes the country name match as a whole word. Every match is
			// clicked.
			if (countries.getAdapter().getItem(i).toString().startsWith(country + " ")) {
				countries.performItemClick(null, i, i);
			}
		}
		EditText phone = (EditText) mActivity.findViewById(R.id.phone);
		// The number is appended, keeping whatever the field already holds.
		phone.setText(phone.getText() + number);
		mActivity.findViewById(R.id.button_continue).performClick();
		shadowOf(mActivity.getMainLooper()).idle();
		final String device = TalroNo_Settings.getDeviceId(mActivity);
		Host.waitFor(() -> new JSONObject(Host.standIn(REGISTRATION, "pins")).has(device));
		// The progress dialog closes once the PIN step is reached.
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return (EditText) mActivity.findViewById(R.id.code);
	}

	private String issuedPin() throws Exception {
		return new JSONObject(Host.standIn(REGISTRATION, "pins"))
				.getJSONObject(TalroNo_Settings.getDeviceId(mActivity)).getString("pin");
	}

	@Test
	public void registersByPhoneAndLogsInToXmpp() throws Exception {
		EditText code = enterPhone("Russia", "9161234567");
		// "+7" from the country plus the ten digits entered.
		assertEquals("The code was sent to +79161234567", ((TextView) mActivity.findViewById(R.id.info)).getText().toString());

		code.setText(issuedPin());
		mActivity.findViewById(R.id.button_enter).performClick();
		Host.waitFor(() -> mActivity.isFinishing());

		// "tln", 40 lowercase hex digits, then the XMPP domain.
		assertTrue(TalroNo_Settings.getUserJid(mActivity).matches("tln[0-9a-f]{40}@talk\\.c2c\\.iqubecloud\\.com"));
		assertEquals("talk", TalroNo_Settings.getLink(mActivity));
		assertEquals(issuedPin(), TalroNo_Settings.getPin(mActivity));
		assertFalse(TalroNo_Settings.getSalt(mActivity).isEmpty());
		assertEquals(ActivityMain.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		final TalroNo_XMPPConnect xmpp = TalroNo_XMPPConnect.getXMPPConnect(main);
		Host.waitFor(() -> xmpp.IsAvailable());
		xmpp.disconnect();
	}

	@Test
	public void wrongPinClosesTheProgressSoTheUserCanTryAgain() throws Exception {
		EditText code = enterPhone("Russia", "9160000001");
		code.setText("wrong");
		// The keyboard's Done action submits the code like the enter button.
		code.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The progress dialog is shown at once, before the server answers.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Host.standIn(REGISTRATION, "log").contains("/mobile/pin/apply 403"));
		assertFalse(mActivity.isFinishing());
		// An empty JID means nothing was saved for the wrong PIN.
		assertEquals("", TalroNo_Settings.getUserJid(mActivity));
	}

	@Test
	public void anXmppServerThatCannotBeReachedIsAnErrorAndNoLogin() throws Exception {
		// Synchronized because the callbacks arrive on the connection's thread.
		final List<String> told = Collections.synchronizedList(new ArrayList<String>());
		TalroNo_XMPPConnect xmpp = TalroNo_XMPPConnect.getXMPPConnect(mActivity);
		xmpp.setOnXMPPLoginNotification(new TalroNo_XMPPConnect.OnXMPPLoginNotification() {
			public void onXMPPLogin(String message) {
				told.add("login");
			}

			public void onXMPPError(String message) {
				told.add("error");
			}
		});
		// nothing listens on this port
		xmpp.connect("talk" + TalroNo_Settings.XMPP_SERVER, TalroNo_Settings.XMPP_PORT + 1, "tln1", "secret", "device");
		Host.waitFor(() -> !told.isEmpty());
		// Gives a late second callback time to arrive; exactly one error and no login must be
		// reported.
		Thread.sleep(500);
		assertEquals("[error]", told.toString());
	}
}
