package com.talrono.main.activity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talrono.R;
import com.talrono.main.fragment.FragmentBaseContainer;
import com.talrono.main.fragment.FragmentChatList;
import com.talrono.main.fragment.FragmentContactList;
import com.talrono.main.fragment.FragmentOtherMain;
import com.talrono.main.fragment.FragmentTalroNo;
import com.talrono.sdk.registration.TalroNo_Registration;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.settings.Settings;
import com.talrono.utils.AuthImageDownloader;

/**
 * Main screen: the tabs of the app, each with its own stack; logs the user in to the XMPP server.
 */
public class ActivityMain extends FragmentActivity {

	public static final String TAB_TALRONO = "talrono";
	public static final String TAB_CONTACTS = "contacts";
	public static final String TAB_CHATS = "chats";
	public static final String TAB_OTHER = "other";
	private static final String SENDER_ID = "talrono";

	private FragmentTabHost mTabHost;
	private final Map<String, TextView> mTabs = new HashMap<String, TextView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().hide();

		// setup must run before any addTab: the host needs the fragment manager and the
		// realtabcontent container to attach tab fragments.
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// The image loader is shared by the whole process and outlives this activity, so only the
		// first creation configures it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
					.imageDownloader(new AuthImageDownloader(this, 5000, 30000)).build());
		}
		addTab(TAB_TALRONO, R.string.str_tab_talrono, FragmentTalroNo.class);
		addTab(TAB_CONTACTS, R.string.str_tab_contacts, FragmentContactList.class);
		addTab(TAB_CHATS, R.string.str_tab_chats, FragmentChatList.class);
		addTab(TAB_OTHER, R.string.str_tab_other, FragmentOtherMain.class);
		// Runs after the tabs exist, since a tag can only be selected once its tab has been added.
		selectChats(getIntent());

		TalroNo_XMPPConnect connect = TalroNo_XMPPConnect.getXMPPConnect(this);
		// A connection that reports itself available is reused, so recreating the activity does
		// not log in a second time.
		if (!connect.IsAvailable()) {
			connect.connect(TalroNo_Settings.getLink(this) + TalroNo_Settings.XMPP_SERVER, TalroNo_Settings.XMPP_PORT,
					TalroNo_Settings.getUserLogin(this), TalroNo_Settings.getUserPassword(this),
					TalroNo_Settings.getDeviceId(this));
		}
		registerPush();
	}

	/** Registers for push once per app version and hands the token to the registration server. */
	private void registerPush() {
		final int version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		// Skipped only when a token is stored and was obtained under this versionCode; after an
		// update the app registers again.
		if (Settings.getRegistrationId(this).length() > 0 && Settings.getAppVersion(this) == version) {
			return;
		}
		// The application context, as the thread may run on after this activity is destroyed.
		final Context context = getApplicationContext();
		// register blocks on the network, so it runs off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					String deviceId = TalroNo_Settings.getDeviceId(context);
					TalroNo_Registration.getRegistration().setPushRegistrationId(deviceId, TalroNo_Settings.getHmacSha1(
							"device_id:" + deviceId + ":token:" + token, TalroNo_Settings.getUserPassword(context)), token);
					// Stored only after the server call returns, so a failed attempt is tried
					// again on the next onCreate.
					Settings.setRegistrationId(context, token);
					Settings.setAppVersion(context, version);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void addTab(String tag, int title, Class<? extends Fragment> fragment) {
		TextView indicator = new TextView(this);
		indicator.setText(title);
		indicator.setGravity(Gravity.CENTER);
		indicator.setPadding(0, 24, 0, 24);
		// The indicator is kept by tag so updateUnreadCounter can relabel the chats tab later.
		mTabs.put(tag, indicator);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator), fragment, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent still returns the first intent here, so the new one is passed on.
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
		// Three unread messages show as the tab title followed by " (3)"; zero shows the bare
		// title.
		mTabs.get(TAB_CHATS).setText(getString(R.string.str_tab_chats) + (unread > 0 ? " (" + unread + ")" : ""));
	}

	@Override
	public void onBackPressed() {
		Fragment tab = getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
		// Back first pops inside the current tab; the activity handles it only when that tab's
		// stack is empty.
		if (tab instanceof FragmentBaseContainer && ((FragmentBaseContainer) tab).popFragment()) {
			return;
		}
		super.onBackPressed();
	}
}
