package com.talrono.main.activity;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.main.fragment.FragmentBaseContainer;
import com.talrono.main.fragment.FragmentOtherMain;
import com.talrono.main.fragment.FragmentTalroNo;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.settings.Settings;

/**
 * Main screen: the tabs of the app, each with its own stack; logs the user in to the XMPP server.
 */
public class ActivityMain extends FragmentActivity {

	public static final String TAB_TALRONO = "talrono";
	public static final String TAB_CONTACTS = "contacts";
	public static final String TAB_CHATS = "chats";
	public static final String TAB_OTHER = "other";

	private FragmentTabHost mTabHost;
	private final List<String> mTabs = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().hide();

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		addTab(TAB_TALRONO, R.string.str_tab_talrono, FragmentTalroNo.class);
		addTab(TAB_OTHER, R.string.str_tab_other, FragmentOtherMain.class);
		selectChats(getIntent());

		TalroNo_XMPPConnect connect = TalroNo_XMPPConnect.getXMPPConnect(this);
		if (!connect.IsAvailable()) {
			connect.connect(TalroNo_Settings.getLink(this) + TalroNo_Settings.XMPP_SERVER, TalroNo_Settings.XMPP_PORT,
					TalroNo_Settings.getUserLogin(this), TalroNo_Settings.getUserPassword(this),
					TalroNo_Settings.getDeviceId(this));
		}
	}

	private void addTab(String tag, int title, Class<? extends Fragment> fragment) {
		mTabs.add(tag);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(getString(title)), fragment, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		selectChats(intent);
	}

	private void selectChats(Intent intent) {
		if (intent.getBooleanExtra("chat", false)) {
			mTabHost.setCurrentTabByTag(TAB_CHATS);
		}
	}

	/** Opens a tab; the contacts tab then starts a new chat or call as typeChat says. */
	public void setCurrentTab(String tab, String typeChat) {
		Settings.setTypeChat(this, typeChat);
		Settings.setTypeContactList(this, true);
		mTabHost.setCurrentTabByTag(tab);
	}

	/** Shows the number of unread messages on the chats tab. */
	public void updateUnreadCounter() {
		int unread = TalroNo_XMPPConnect.getXMPPConnect(this).getUnreadMsg();
		TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(mTabs.indexOf(TAB_CHATS)).findViewById(android.R.id.title);
		title.setText(getString(R.string.str_tab_chats) + (unread > 0 ? " (" + unread + ")" : ""));
	}

	@Override
	public void onBackPressed() {
		Fragment tab = getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
		if (tab instanceof FragmentBaseContainer && ((FragmentBaseContainer) tab).popFragment()) {
			return;
		}
		super.onBackPressed();
	}
}
