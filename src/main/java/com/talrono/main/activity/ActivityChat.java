package com.talrono.main.activity;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talrono.R;
import com.talrono.analytics.AnalyticsModule;
import com.talrono.analytics.GA;
import com.talrono.main.adapter.AdapterChat;
import com.talrono.main.services.GcmIntentService;
import com.talrono.sdk.model.TalroNo_ModelMessage;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.settings.Consts;
import com.talrono.settings.Settings;
import com.talrono.utils.AuthImageDownloader;

/**
 * A chat with one TalroNo contact: the conversation, text, image, video, voice and location
 * messages, and the other side typing.
 */
public class ActivityChat extends FragmentActivity implements TalroNo_XMPPConnect.OnMessageEventNotification {

	private TalroNo_XMPPConnect mXMPPConnect;
	private AdapterChat mAdapter;
	private MediaPlayer mPlayer;
	private MediaRecorder mRecorder;
	private String mRecordPath;
	private long mRecordStart;
	private String mJid;
	private boolean mTyping;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// The image loader is shared across the process; only the first screen to get here
		// initializes it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
					.imageDownloader(new AuthImageDownloader(this, 5000, 30000)).build());
		}
		// The "jid" extra is required; it keys the conversation, every send and the typing
		// notices.
		mJid = getIntent().getStringExtra("jid");
		getActionBar().setTitle(getIntent().getStringExtra("name"));
		AnalyticsModule.sendScreen(this, GA.SCREEN_CHAT);

		mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);
		// One player is shared by the adapter's rows and released in onDestroy.
		mPlayer = new MediaPlayer();
		mAdapter = new AdapterChat(this, mXMPPConnect.getMessage(mJid), mPlayer);
		((ListView) findViewById(R.id.list)).setAdapter(mAdapter);

		final EditText text = (EditText) findViewById(R.id.text);
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing notices go out only when the text changes between empty and non-empty,
				// not on every keystroke.
				if (s.length() > 0 != mTyping) {
					mTyping = s.length() > 0;
					if (mTyping) {
						mXMPPConnect.startTyping(mJid);
					} else {
						mXMPPConnect.stopTyping(mJid);
					}
				}
			}
		});
		findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is not sent. Clearing the field after a send triggers
				// afterTextChanged, which sends stopTyping.
				if (text.getText().length() > 0) {
					mXMPPConnect.sendMessage(mJid, text.getText().toString());
					text.setText("");
				}
			}
		});
		findViewById(R.id.button_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
						Consts.REQUEST_CODE_SELECT_PICTURE);
			}
		});
		findViewById(R.id.button_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
						Consts.REQUEST_CODE_VIDEO_CAPTURED);
			}
		});
		findViewById(R.id.button_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Uses only the last known location, GPS first and then network. No fresh fix is
				// requested, and with neither nothing is sent.
				Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (location != null) {
					mXMPPConnect.sendLocation(mJid, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
				}
			}
		});
		((ToggleButton) findViewById(R.id.button_record)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked) {
					startRecord();
				} else {
					stopRecord();
				}
			}
		});
		findViewById(R.id.button_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mXMPPConnect.getXMPPWebRTCConnection().startActivityOutCall(mJid);
				AnalyticsModule.sendButtonCall(ActivityChat.this, GA.SCREEN_CHAT);
			}
		});
	}

	private void startRecord() {
		// The parent directory is created first so that the output file can be opened at prepare.
		mRecordPath = TalroNo_Settings.getAudioFilePath(this);
		new File(mRecordPath).getParentFile().mkdirs();
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mRecordPath);
		try {
			mRecorder.prepare();
			mRecorder.start();
			// The start time is taken after start(), so the sent duration leaves out prepare.
			mRecordStart = System.currentTimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
			// After a failure mRecorder is null and stopRecord does nothing, but the toggle stays
			// checked.
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void stopRecord() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			// The duration is sent in milliseconds.
			mXMPPConnect.sendAudio(mJid, mRecordPath, System.currentTimeMillis() - mRecordStart);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with no URI, is ignored.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Uri uri = data.getData();
		// The file path comes from the DATA column. The cursor is closed whether or not it had a
		// row.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			String path = cursor.getString(0);
			if (requestCode == Consts.REQUEST_CODE_SELECT_PICTURE) {
				mXMPPConnect.sendImage(mJid, path);
			} else if (requestCode == Consts.REQUEST_CODE_VIDEO_CAPTURED) {
				mXMPPConnect.sendVideo(mJid, path);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opening the chat clears the notification and the unread counters.
		GcmIntentService.cancelNotification(this);
		Settings.setCountMessage(this, 0);
		Settings.setMultiMessage(this, false);
		// Events are only listened to while the screen is resumed. refresh() picks up anything
		// that arrived while paused.
		mXMPPConnect.setOnMessageEventNotification(this);
		refresh();
	}

	@Override
	protected void onPause() {
		mXMPPConnect.removeOnMessageEventNotification(this);
		// Stops typing on pause so the other side is not left seeing it.
		if (mTyping) {
			mTyping = false;
			mXMPPConnect.stopTyping(mJid);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A recording still running is stopped and sent.
		stopRecord();
		mPlayer.release();
		super.onDestroy();
	}

	private void refresh() {
		// Callbacks may come from any thread; the cursor swap runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.changeCursor(mXMPPConnect.getMessage(mJid));
			}
		});
	}

	@Override
	public void onNewMessage(TalroNo_ModelMessage message) {
		refresh();
	}

	@Override
	public void onStatusMessage(TalroNo_ModelMessage message) {
		refresh();
	}

	@Override
	public void onComposingMessage(final String from, final boolean typing) {
		// The typing indicator reacts only to this conversation's jid.
		if (from.equals(mJid)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.typing).setVisibility(typing ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	/**
	 * Errors are ignored on this screen.
	 */
	@Override
	public void onError(String error) {
	}
}
