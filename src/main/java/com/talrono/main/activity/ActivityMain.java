package com.talrono.main.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talrono.R;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;

/**
 * Main screen: the tabs of the app; logs the user in to the XMPP server.
 */
public class ActivityMain extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().hide();

		TalroNo_XMPPConnect connect = TalroNo_XMPPConnect.getXMPPConnect(this);
		if (!connect.IsAvailable()) {
			connect.connect(TalroNo_Settings.getLink(this) + TalroNo_Settings.XMPP_SERVER, TalroNo_Settings.XMPP_PORT,
					TalroNo_Settings.getUserLogin(this), TalroNo_Settings.getUserPassword(this),
					TalroNo_Settings.getDeviceId(this));
		}
	}
}
