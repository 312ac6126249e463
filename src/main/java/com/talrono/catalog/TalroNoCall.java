/*
 * Runs one outgoing support call to a company's operator: it reads the call link and server
 * addresses from the launching intent, records a history row, opens a Transport session, and
 * reacts to that session's events. Transport callbacks arrive in VCSObserver and are mostly moved
 * onto the UI thread, where they switch between the connection, call, failure and rating screens.
 * A chat-start event builds a WebRTC peer connection and offer; SDPObserver sends the rewritten
 * local SDP through the Transport, and PCObserver forwards local ICE candidates and attaches
 * remote video. Remote candidates are queued in mRemoteIceCandidate until a remote description
 * exists. Alongside the media, operator-pushed images, texts, data requests and scenarios are
 * stored through DbAdapter and shown in a timeline or scenario list.
 */
package com.talrono.catalog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talrono.R;
import com.talrono.catalog.adapters.AdapterScenario;
import com.talrono.catalog.adapters.AdapterTimeline;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.fragments.FragmentGetData;
import com.talrono.catalog.fragments.FragmentRequest;
import com.talrono.catalog.transport.Transport;
import com.talrono.catalog.utils.Utils;
import com.talrono.catalog.vms.ActivityMain;
import com.talrono.catalog.widgets.Dialpad;
import com.talrono.catalog.widgets.VideoStreamsView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Screen for one call session; the instance fields below are shared by the UI listeners, the three
 * observer classes and the duration timer, and all of them except the static start time are set up
 * in onCreate.
 */
public class TalroNoCall extends Activity {

  /**
   * -1 means the call has not started: onCreate and onJoined reset it to -1, the first duration
   * tick sets it, and onClosed only offers rating once it differs from -1.
   */
  private static long mStartTime = -1L;

  /**
   * debugging
   */
  private final boolean DEBUG = true;
  /**
   * tag for logs
   */
  private final String TAG = "TalroNoCall";

  /**
   * Link id of the call; Transport is given the part after its first ':', so the value must
   * contain at least one colon (for example "abc:123" yields "123").
   */
  private String mCallLinkId;
  private String mCompany;
  private String mOPServer;
  private String mCLServer;
  private String mCSServer;
  /**
   * Chat kind as a string compared against "audio_chat_start" and "video_chat_start"; set from the
   * intent and then replaced by onChatStart, and read by the duration timer to pick which labels
   * to update.
   */
  private String mChatType;

  private long mCompanyId;
  /**
   * Row id of the history item created in onCreate; used as the key for call duration updates and
   * for every timeline query and insert.
   */
  private long mId;
  private AnimationDrawable mConnectionAnimation;
  private TextView mToastMessage;
  private Toast mToastWarning;

  private Point mLocalCameraSize;
  /**
   * Remote video frame size in pixels, computed in onCreate from the display width with a 4:3
   * ratio and shared by the stub image and the remote VideoStreamsView.
   */
  private Point mRemoteCameraSize = new Point();

  private LinearLayout mInteractivePanel;
  private RelativeLayout mCameraPanel;
  private RelativeLayout mDialpadPanel;

  /**
   * Dialpad toggle; it and mInteractive keep each other exclusive, since checking either unchecks
   * the other.
   */
  private ToggleButton mDialpadButton;

  private TextView mText;
  private WebView mImage;

  private ListView mScenario;
  private AdapterScenario mScenarioAdapter;

  private ListView mTimeline;
  private AdapterTimeline mTimelineAdapter;

  private Button mButtonVideoMessageCS;
  private Button mButtonVideoMessageFS;

  private VideoSource mVideoSource;
  private MediaStream mMediaStream;
  private VideoCapturer mCapturer;

  private Transport mTransport;
  private DbAdapter mDbAdapter;
  private PeerConnection mPeerConnection;
  private PeerConnectionFactory mPeerConnectionFactory;
  /**
   * remote candidates received before the remote description is set; null once they are applied
   */
  private List<IceCandidate> mRemoteIceCandidate;

  /**
   * One SDP observer is reused for createOffer, setLocalDescription and setRemoteDescription, so
   * its onSetSuccess runs after both the local and the remote set.
   */
  private SDPObserver mSdpObserver = new SDPObserver();
  private PCObserver mPcObserver = new PCObserver();
  private VCSObserver mVcsObserver = new VCSObserver();

  /**
   * Value handed to ActivityMain in StartVMS; session settings replace it only with a positive
   * video_message_max_duration, otherwise it is reset to this 60000 default.
   */
  private int mVideoMessageMaxDuration = 60000;

  private VideoStreamsView mRemoteVSV;
  private RelativeLayout mRemoteCamera;
  private VideoStreamsView mLocalVSV;
  private RelativeLayout mLocalCamera;
  /**
   * Placeholder shown in the remote frame until a stream with video arrives; onForward puts it
   * back after clearing the frame.
   */
  private ImageView mRemoteStub;

  private RelativeLayout mConnectionScreen;
  private RelativeLayout mCallScreen;
  private RelativeLayout mFailureScreen;

  private LinearLayout mAudioChat;
  private LinearLayout mVideoChat;

  private String mOperatorName;

  private ToggleButton mInteractive;

  private LinearLayout mRatingScreen;

  private ToggleButton mRateOne;
  private ToggleButton mRateTwo;
  private ToggleButton mRateThree;
  private ToggleButton mRateFour;
  private ToggleButton mRateFive;

  /**
   * Whether the rating screen may replace the call screen on close; taken from allow_rate == 1 in
   * onOpened and onForward.
   */
  private boolean mAllowRate;

  private Handler mHandler = new Handler();
  /**
   * Once-a-second timer started by onJoined and stopped only by removeCallbacks in
   * ClosePeerConnection.
   */
  private Runnable mDuration = new Runnable() {
    @Override
    public void run() {
      // Reposting first keeps the one-second rhythm going even if the work below throws; the chain
      // ends only when ClosePeerConnection removes the callback.
      mHandler.postDelayed(mDuration, 1000);
      // The first tick after onJoined anchors the start time, so the shown duration counts from
      // when the operator joined rather than from screen creation.
      if (mStartTime == -1) {
        mStartTime = System.currentTimeMillis();
      }
      long currentTime = System.currentTimeMillis();
      // For example, a start of 10000 ms and a current time of 75000 ms give 65000 ms, which
      // Utils.GetDuration formats and SetCallDuration stores on the history row every tick.
      long duration = currentTime - mStartTime;
      String str_duration = Utils.GetDuration(duration);
      if (mDbAdapter != null) {
        mDbAdapter.SetCallDuration(mId, duration);
      }

      // Video labels are the default; only an exact "audio_chat_start" switches to the audio
      // labels, so any other chat type writes to the video chat views.
      int chat_type_duration=R.id.video_chat_duration;
      int chat_type_operator = R.id.video_chat_operator;
      if (mChatType.equals("audio_chat_start")) {
    	  chat_type_duration=R.id.audio_chat_duration;
    	  chat_type_operator = R.id.audio_chat_operator;
        }
      TextView d = (TextView) findViewById(chat_type_duration);
      d.setText(getString(R.string.catalog_str_callscreen_duration) + " " + str_duration);
      d.setVisibility(View.VISIBLE);

      TextView o = (TextView) findViewById(chat_type_operator);
      o.setText(getString(R.string.catalog_str_callscreen_operator) + " " + mOperatorName);
      o.setVisibility(View.VISIBLE);
    }
  };

  /**
   * Shared handler for the speaker, microphone and camera toggles and the five rating stars;
   * nothing at all happens until mMediaStream exists, which is after CreatePeerConnection has run.
   */
  private final CompoundButton.OnCheckedChangeListener mCommonToggleButtonListener = new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

      if (mMediaStream != null) {
        switch (buttonView.getId()) {

        case R.id.toggle_button_speaker:
          Log.i(TAG, "Speaker " + (isChecked ? "ON" : "OFF"));
          AudioManager speaker = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          speaker.setSpeakerphoneOn(isChecked);
          break;

        case R.id.toggle_button_microphone:
          Log.i(TAG, "Microphone " + (isChecked ? "ON" : "OFF"));
          // Only the first audio track of the local stream is toggled; CreatePeerConnection always
          // adds exactly one audio track.
          mMediaStream.audioTracks.get(0).setEnabled(isChecked);
          break;

        case R.id.toggle_button_camera:
          Log.i(TAG, "Camera " + (isChecked ? "ON" : "OFF"));
          // The first video track exists only for video chats; the camera toggle is enabled in
          // onCreate only when the initial chat type is video.
          mMediaStream.videoTracks.get(0).setEnabled(isChecked);
          break;
        // The stars form a prefix: checking star n checks all lower stars and unchecking star n
        // while star n+1 is checked clears every higher star. Each nested setChecked re-enters
        // this listener, but only for stars whose state actually changes, so the cascade ends
        // after the listed stars.
        case R.id.toggle_button_rate_one:
          if (mRateTwo.isChecked() && !isChecked) {
            mRateTwo.setChecked(false);
            mRateThree.setChecked(false);
            mRateFour.setChecked(false);
            mRateFive.setChecked(false);
          }
          break;
        // Example: with stars one to four checked, unchecking two finds three checked and clears
        // three, four and five, leaving a rating of one.
        case R.id.toggle_button_rate_two:
          if (isChecked) {
            mRateOne.setChecked(true);
          } else if (mRateThree.isChecked()) {
            mRateThree.setChecked(false);
            mRateFour.setChecked(false);
            mRateFive.setChecked(false);
          }
          break;
        case R.id.toggle_button_rate_three:
          if (isChecked) {
            mRateOne.setChecked(true);
            mRateTwo.setChecked(true);
          } else if (mRateFour.isChecked()) {
            mRateFour.setChecked(false);
            mRateFive.setChecked(false);
          }
          break;
        case R.id.toggle_button_rate_four:
          if (isChecked) {
            mRateOne.setChecked(true);
            mRateTwo.setChecked(true);
            mRateThree.setChecked(true);
          } else if (mRateFive.isChecked()) {
            mRateFive.setChecked(false);
          }
          break;
        case R.id.toggle_button_rate_five:
          if (isChecked) {
            mRateOne.setChecked(true);
            mRateTwo.setChecked(true);
            mRateThree.setChecked(true);
            mRateFour.setChecked(true);
          }
          break;
        }
      }
    }
  };

  DialogFragment mDialog = null;

  /**
   * Builds the whole screen, wires every control, and ends by opening the Transport session; views
   * are looked up before CreateSession because Transport callbacks and the connection animation
   * use them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.catalog_talrono_call);
    // The start time is static and would otherwise keep a value from an earlier call screen, which
    // would make onClosed offer rating for a call that never connected here.
    mStartTime = -1L;

    initToast();

    // Throws a RuntimeException, ending creation, when WebRTC's Android globals cannot be
    // initialised; nothing below can run without them.
    abortUnless(
        PeerConnectionFactory.initializeAndroidGlobals(this),
        "Failed to initializeAndroidGlobals");

    mDbAdapter = DbAdapter.getDbAdapter(this);
    mCompanyId = getIntent().getLongExtra("company_id", 0);
    mCallLinkId = getIntent().getStringExtra("call_link_id");
    mChatType = getIntent().getStringExtra("chat_type");
    mCLServer = getIntent().getStringExtra("cl_server");
    mCSServer = getIntent().getStringExtra("cs_server");
    mOPServer = getIntent().getStringExtra("op_server");

    if (mCallLinkId == null) {
        String u = getIntent().getData().toString();
        u = u.split("\\?")[1];
        mCallLinkId = u.split("&")[0];
    }

    // Company title and logo path are read from the row returned for this link id; the cursor is
    // closed once both columns are read.
    Cursor cursor = mDbAdapter.GetCompanyDetails(mCallLinkId);
    mCompany = cursor.getString(cursor.getColumnIndex("company_title"));
    TextView company_name = (TextView) findViewById(R.id.company_name);
    company_name.setText(mCompany);

    String icon_path = cursor.getString(cursor.getColumnIndex("company_logo"));

    final int size=getResources().getDimensionPixelSize(R.dimen.catalog_call_company_logo_size);
    final Bitmap stub = BitmapFactory.decodeResource(this.getResources(),R.drawable.catalog_stub_company);
    ImageView company_logo = (ImageView)findViewById(R.id.company_logo);

    cursor.close();

    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();


    // The listener replaces the loader's own drawing: a scaled stub is shown when loading starts,
    // and on success the loaded image is scaled to the same square size; both pass through
    // getBitmap for a one-pixel white frame.
    ImageLoader.getInstance().displayImage(icon_path, company_logo, options, new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String s, View view) {
        ((ImageView) view).setImageBitmap(getBitmap(Bitmap.createScaledBitmap(stub, size, size, false)));
      }

      // A failed load leaves the framed stub set in onLoadingStarted in place.
      @Override
      public void onLoadingFailed(String s, View view, FailReason failReason) {
      }

      @Override
      public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        ((ImageView) view).setImageBitmap(getBitmap(Bitmap.createScaledBitmap(bitmap,size,size,false)));
      }

      @Override
      public void onLoadingCancelled(String s, View view) {
      }
    });
    

    Log.e(TAG, "call_link_id: "+mCallLinkId+"\n"+
        "company: "+mCompany+"\n"+
        "cl_server: "+mCLServer+"\n"+
        "cs_server: "+mCSServer+"\n"+
        "op_server: "+mOPServer);

    // Transport gets the observer here, so every later session event flows into VCSObserver on
    // this activity.
    mTransport = new Transport(
        mCallLinkId.split(":")[1],
        mCLServer,
        mCSServer,
        mOPServer,
        mChatType,
        mVcsObserver);


    // History row is created before the session opens, so the duration timer and timeline inserts
    // always have a valid mId to write to.
    mId = mDbAdapter.AddHistoryItem(mCompanyId, mCallLinkId, mCompany, Utils.getCurrentTime(), mCLServer ,mCSServer ,mOPServer, DbAdapter.OUT_CALL);

    mConnectionScreen = (RelativeLayout) findViewById(R.id.connection_screen);

    Button button_connection_finish = (Button) findViewById(R.id.button_connection_finish);
    // Cancel during connecting sends Bye, stops the animation and leaves the screen without
    // waiting for onClosed.
    button_connection_finish.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CloseSession();
        StopConnectioAnimation();
        finish();
      }
    });

    mCallScreen = (RelativeLayout) findViewById(R.id.call_screen);

    mCameraPanel = (RelativeLayout) findViewById(R.id.camera_panel);

    mAudioChat = (LinearLayout) findViewById(R.id.audio_chat);
    mVideoChat = (LinearLayout) findViewById(R.id.video_chat);

    mInteractivePanel = (LinearLayout) findViewById(R.id.interactive_panel);

    mText = (TextView) findViewById(R.id.text);
    mText.setMovementMethod(ScrollingMovementMethod.getInstance());

    mImage = (WebView) findViewById(R.id.image);
    mImage.setAnimationCacheEnabled(false);
    mImage.setDrawingCacheEnabled(true);
    mImage.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

    mImage.getSettings().setBuiltInZoomControls(true);
    mImage.getSettings().setDisplayZoomControls(false);
    mImage.getSettings().setLoadWithOverviewMode(true);
    mImage.getSettings().setUseWideViewPort(true);
    mImage.getSettings().setLoadsImagesAutomatically(true);
    // When a pushed page or image finishes loading, the interactive panel is opened by checking
    // mInteractive, which also hides the camera panel.
    mImage.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "Load Image");
        mInteractive.setChecked(true);
      }
    });

    mScenarioAdapter = new AdapterScenario(this, null);
    mScenario = (ListView) findViewById(R.id.list);
    mScenario.setAdapter(mScenarioAdapter);

    mTimelineAdapter = new AdapterTimeline(this, null);
    mTimeline = (ListView) findViewById(R.id.list_timeline);
    mTimeline.setAdapter(mTimelineAdapter);
    // Timeline rows are read again from the database at the tapped position; only scenario rows
    // react, by loading that scenario and swapping the timeline for the scenario list.
    mTimeline.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Cursor c = mDbAdapter.GetTimelineItems(String.valueOf(mId));
        c.moveToPosition(pos);
        if (c != null) {
          String type = c.getString(c.getColumnIndex("timeline_type"));
          if (type.equals(DbAdapter.SCENARIO)) {
            String scenario_id = c.getString(c.getColumnIndex("timeline_id"));
            mScenarioAdapter.changeCursor(mDbAdapter.GetScenarioItem(scenario_id));
            mTimeline.setVisibility(View.GONE);
            mScenario.setVisibility(View.VISIBLE);
          }
          c.close();
        }
      }
    });

    mLocalCameraSize = new Point(getResources().getDimensionPixelSize(R.dimen.catalog_local_camera_width),
        getResources().getDimensionPixelSize(R.dimen.catalog_local_camera_height));

    mRemoteCamera = (RelativeLayout) findViewById(R.id.remote_camera_frame);
    mLocalCamera = (RelativeLayout) findViewById(R.id.local_camera_frame);

    mLocalVSV = new VideoStreamsView(this, mLocalCameraSize);
    mLocalVSV.setVisibility(View.VISIBLE);

    Display display = getWindowManager().getDefaultDisplay();
    display.getSize(mRemoteCameraSize);
    // Example: a 1080 by 1920 display becomes 1030 by 1870, then the height is overwritten by 1030
    // * 3 / 4 = 772 with integer division, so only the width reduction survives.
    mRemoteCameraSize.y = mRemoteCameraSize.y - 50;
    mRemoteCameraSize.x = mRemoteCameraSize.x - 50;

    // 4:3 frame
    mRemoteCameraSize.y = mRemoteCameraSize.x * 3 / 4;

    // Frame size is written straight into the existing layout params before the first layout pass,
    // so the frame opens at the computed size.
    ViewGroup.LayoutParams params = mRemoteCamera.getLayoutParams();
    params.height = mRemoteCameraSize.y;
    params.width = mRemoteCameraSize.x;

    mRemoteStub = new ImageView(this);
    mRemoteStub.setImageDrawable(getResources().getDrawable(R.drawable.catalog_camera_stab_h));
    mRemoteStub.setScaleType(ImageView.ScaleType.CENTER_CROP);
    mRemoteStub.setLayoutParams(new AbsListView.LayoutParams(mRemoteCameraSize.x, mRemoteCameraSize.y));
    mRemoteCamera.addView(mRemoteStub);

    mRemoteVSV = new VideoStreamsView(this, mRemoteCameraSize);


    // Speaker, microphone and camera start checked, and the listener is attached after setChecked
    // so these initial states do not reach the shared handler.
    ToggleButton speaker = (ToggleButton) findViewById(R.id.toggle_button_speaker);
    speaker.setChecked(true);
    speaker.setOnCheckedChangeListener(mCommonToggleButtonListener);

    ToggleButton microphone = (ToggleButton) findViewById(R.id.toggle_button_microphone);
    microphone.setChecked(true);
    microphone.setOnCheckedChangeListener(mCommonToggleButtonListener);

    ToggleButton camera = (ToggleButton) findViewById(R.id.toggle_button_camera);
    camera.setChecked(true);
    camera.setOnCheckedChangeListener(mCommonToggleButtonListener);
    camera.setEnabled(mChatType.equals("video_chat_start"));

    Button stopcall = (Button) findViewById(R.id.button_stop_call);
    stopcall.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CloseSession();
      }
    });

    mInteractive = (ToggleButton) findViewById(R.id.button_message);
    // Opening the panel pauses both video views and closing it resumes them, so rendering is
    // stopped while the panel covers the camera panel.
    mInteractive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          mDialpadButton.setChecked(!isChecked);
        }
        mCameraPanel.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        mInteractivePanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        if (isChecked) {
          mRemoteVSV.onPause();
          mLocalVSV.onPause();
        } else {
          mRemoteVSV.onResume();
          mLocalVSV.onResume();
        }
      }
    });

    mFailureScreen = (RelativeLayout) findViewById(R.id.failure_screen);

    Button failure_finish = (Button) findViewById(R.id.button_failure_finish);
    failure_finish.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    mDialpadPanel = (RelativeLayout) findViewById(R.id.dialpad_panel);
    EditText digits = (EditText) mDialpadPanel.findViewById(R.id.digits);
    Dialpad dialpad = (Dialpad) mDialpadPanel.findViewById(R.id.pad);


    dialpad.setTextView(digits);
    // Each pad press is sent as a DTMF tone over the Transport, while the pad itself writes digits
    // into the EditText.
    dialpad.setOnPressButtonListener(new Dialpad.OnPressButtonListener() {
      @Override
      public void onPressButton(String tone_code) {
        Log.i(TAG, "Press button: " + tone_code);
        if (mTransport != null) {
          mTransport.SendDTMF(tone_code);
        }
      }
    });

    mDialpadButton = (ToggleButton) findViewById(R.id.toggle_button_dialpad);
    mDialpadButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          mInteractive.setChecked(!isChecked);
        }
        mCameraPanel.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        mDialpadPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
      }
    });

    mRatingScreen = (LinearLayout) findViewById(R.id.rating_screen);
    mRateOne = (ToggleButton) findViewById(R.id.toggle_button_rate_one);
    mRateOne.setOnCheckedChangeListener(mCommonToggleButtonListener);
    mRateTwo = (ToggleButton) findViewById(R.id.toggle_button_rate_two);
    mRateTwo.setOnCheckedChangeListener(mCommonToggleButtonListener);
    mRateThree = (ToggleButton) findViewById(R.id.toggle_button_rate_three);
    mRateThree.setOnCheckedChangeListener(mCommonToggleButtonListener);
    mRateFour = (ToggleButton) findViewById(R.id.toggle_button_rate_four);
    mRateFour.setOnCheckedChangeListener(mCommonToggleButtonListener);
    mRateFive = (ToggleButton) findViewById(R.id.toggle_button_rate_five);
    mRateFive.setOnCheckedChangeListener(mCommonToggleButtonListener);

    Button button_estimate = (Button) findViewById(R.id.button_estimate);
    // Rating counts checked stars only as an unbroken run from star one, matching the prefix rule
    // of the toggle handler; zero shows a warning toast and keeps the screen open.
    button_estimate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int rate = 0;
        if (mRateOne.isChecked()) {
          rate++;
          if (mRateTwo.isChecked()) {
            rate++;
            if (mRateThree.isChecked()) {
              rate++;
              if (mRateFour.isChecked()) {
                rate++;
                if (mRateFive.isChecked()) {
                  rate++;
                }
              }
            }
          }
        }
        if (rate == 0) {
          ShowToast(getString(R.string.catalog_str_toast_estimate_set), 1);
        } else {
          // A rating of one to five is sent, a thank-you toast is shown, and the activity
          // finishes.
          mTransport.SendRate(rate);
          ShowToast(getString(R.string.catalog_str_toast_estimate_thank_you), 0);
          finish();
        }
      }
    });

    Button button_skip = (Button) findViewById(R.id.button_skip);
    button_skip.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Both video message buttons start the same hand-off; they are made visible only when session
    // settings allow video messages.
    mButtonVideoMessageCS = (Button) findViewById(R.id.button_video_message_cs);
    mButtonVideoMessageCS.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StartVMS();
      }
    });

    mButtonVideoMessageFS = (Button) findViewById(R.id.button_video_message_fs);
    mButtonVideoMessageFS.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StartVMS();
      }
    });

    // Opening the session is the last step of onCreate, after all views and listeners it may touch
    // are ready.
    CreateSession();
  }

  /**
   * Communication mode and speakerphone are applied on every resume and normal mode is restored on
   * pause, so the audio routing lasts only while the screen is in front.
   */
  @Override
  public void onResume() {
    super.onResume();
    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
  }

  @Override
  public void onPause() {
    super.onPause();
    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
  }

  /**
   * Back steps out of nested views first: scenario list to timeline, then timeline to closing the
   * panel; only when neither is shown does it end the session and leave.
   */
  @Override
  public void onBackPressed() {

    if (mInteractivePanel.isShown()) {
      if (mScenario.isShown()) {
        mScenario.setVisibility(View.GONE);
        mTimeline.setVisibility(View.VISIBLE);
        return;
      } else if (mTimeline.isShown()) {
        mInteractive.setChecked(false);
        return;
      }
    }

    // Bye is sent and the peer connection is disposed here directly, since the activity may finish
    // before any onClosed event arrives.
    CloseSession();
    ClosePeerConnection();
    super.onBackPressed();
  }

  /**
   * Takes the AnimationDrawable from the connect logo; setVisible with restart set to true starts
   * it from its first frame.
   */
  public void StartConnectioAnimation() {
    ImageView connection = (ImageView) findViewById(R.id.connect_logo);
    mConnectionAnimation = (AnimationDrawable) connection.getDrawable();
    mConnectionAnimation.setCallback(connection);
    mConnectionAnimation.setVisible(true, true);
  }

  /**
   * Null-safe and idempotent: after the first call the field is null, so later calls do nothing.
   */
  public void StopConnectioAnimation() {
    if (mConnectionAnimation != null) {
      mConnectionAnimation.stop();
      mConnectionAnimation.setCallback(null);
      mConnectionAnimation = null;
    }
  }

  /**
   * Shows the connecting screen and opens the Transport; called from onCreate on the UI thread,
   * where runOnUiThread runs the Open call immediately.
   */
  public void CreateSession() {

    StartConnectioAnimation();

    mConnectionScreen.setVisibility(View.VISIBLE);

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mTransport.Open();
      }
    });
  }

  /**
   * Only asks the Transport to end the session; media teardown is done separately by
   * ClosePeerConnection or by onClosed.
   */
  public void CloseSession() {

    Log.e(TAG, "CloseSession()");

    if (mTransport != null) {
      mTransport.Bye();
    }
  }

  /**
   * Builds the peer connection for the given chat type, adds a local stream with one audio track
   * and, for video chats only, one camera track, then creates an offer whose result goes to
   * SDPObserver.onCreateSuccess.
   */
  public void CreatePeerConnection(String chat_type) {
    // A fresh empty buffer means remote candidates that arrive before the remote description is
    // set are held instead of being added too early.
    mRemoteIceCandidate = new ArrayList<IceCandidate>();
    LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302", "", ""));
    mPeerConnectionFactory = new PeerConnectionFactory();
    mPeerConnection = mPeerConnectionFactory.createPeerConnection(iceServers, new MediaConstraints(), mPcObserver);

    // Camera capture is limited to at most 320 by 240 pixels and 10 frames per second, and is
    // created only for a video chat.
    if (chat_type.equals("video_chat_start")) {
      mCapturer = getVideoCapturer();
      MediaConstraints video_constraints = new MediaConstraints();

      video_constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "320"));
      video_constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "240"));
      video_constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "10"));

      mVideoSource = mPeerConnectionFactory.createVideoSource(mCapturer, video_constraints);
    }

    mMediaStream = mPeerConnectionFactory.createLocalMediaStream("ARDAMS");

    AudioTrack audioTrack = mPeerConnectionFactory.createAudioTrack("ARDAMSa0");
    if (chat_type.equals("video_chat_start")) {
      VideoTrack videoTrack = mPeerConnectionFactory.createVideoTrack("ARDAMSv0", mVideoSource);
      // Local frames are drawn into the small local view through VideoCallbacks.
      VideoCallbacks pipRenderer = new VideoCallbacks(mLocalVSV);
      videoTrack.addRenderer(new VideoRenderer(pipRenderer));
      mMediaStream.addTrack(videoTrack);
    }

    mMediaStream.addTrack(audioTrack);

    MediaConstraints audio_constraints = new MediaConstraints();
    mPeerConnection.addStream(mMediaStream, audio_constraints);

    // The offer asks to receive audio always and video only for non-audio chats, so an audio
    // chat's offer declines remote video.
    MediaConstraints constraints = new MediaConstraints();
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    if (chat_type.equals("audio_chat_start")) {
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
    } else {
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    mPeerConnection.createOffer(mSdpObserver, constraints);

    // Local view is attached only for video chats; onForward empties the local frame so a later
    // call can attach the same view again.
    if (chat_type.equals("video_chat_start")) {
      mLocalCamera.addView(mLocalVSV);
    }

    // Screen switches from connecting to the call screen as soon as the offer is requested,
    // without waiting for the answer.
    mConnectionScreen.setVisibility(View.GONE);
    mCallScreen.setVisibility(View.VISIBLE);
    StopConnectioAnimation();
  }

  /**
   * Tries 16 device names in a fixed order, front before back, index 0 before 1 and orientations 0
   * to 270, and returns the first one VideoCapturer.create accepts; if none is accepted it throws,
   * ending CreatePeerConnection.
   */
  private VideoCapturer getVideoCapturer() {
    String[] cameraFacing = {"front", "back"};
    int[] cameraIndex = {0, 1};
    int[] cameraOrientation = {0, 90, 180, 270};
    for (String facing : cameraFacing) {
      for (int index : cameraIndex) {
        for (int orientation : cameraOrientation) {
          String name = "Camera " + index + ", Facing " + facing + ", Orientation " + orientation;
          VideoCapturer capturer = VideoCapturer.create(name);
          if (capturer != null) {
            Log.e(TAG, "Using camera: " + name);
            return capturer;
          }
        }
      }
    }
    throw new RuntimeException("Failed to open capturer");
  }

  /**
   * Stops the duration timer and disposes the connection, capturer, source and factory in that
   * order, nulling each so repeated calls from back press, onClosed, onForward and StartVMS do
   * nothing further.
   */
  public void ClosePeerConnection() {
    mHandler.removeCallbacks(mDuration);
    if (mPeerConnection != null) {
      mPeerConnection.dispose();
      mPeerConnection = null;
    }
    if (mCapturer != null) {
      mCapturer.dispose();
      mCapturer = null;
    }
    if (mVideoSource != null) {
      mVideoSource.dispose();
      mVideoSource = null;
    }
    if (mPeerConnectionFactory != null) {
      mPeerConnectionFactory.dispose();
      mPeerConnectionFactory = null;
    }
  }


  /**
   * Moves the ISAC/16000 payload type to the front of the m=audio line.
   */
  private String preferISAC(String sdpDescription) {
    // Example: for the line "m=audio 9 RTP/SAVPF 111 103" and "a=rtpmap:103 ISAC/16000", the
    // result line is "m=audio 9 RTP/SAVPF 103 111 " with 103 moved after the first three fields.
    String[] lines = sdpDescription.split("\n");
    int mLineIndex = -1;
    String isac16kRtpMap = null;
    Pattern isac16kPattern = Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");
    // Scan stops as soon as both an m=audio line and an ISAC/16000 rtpmap have been seen; the
    // pattern accepts an optional trailing carriage return because lines are split on newline
    // only.
    for (int i = 0; (i < lines.length) && (mLineIndex == -1 || isac16kRtpMap == null); ++i) {
      if (lines[i].startsWith("m=audio ")) {
        mLineIndex = i;
      } else {
        Matcher isac16kMatcher = isac16kPattern.matcher(lines[i]);
        if (isac16kMatcher.matches()) {
          isac16kRtpMap = isac16kMatcher.group(1);
        }
      }
    }
    if (mLineIndex == -1) {
      Log.d(TAG, "No m=audio line, so can't prefer iSAC");
      return sdpDescription;
    }
    if (isac16kRtpMap == null) {
      Log.d(TAG, "No ISAC/16000 line, so can't prefer iSAC");
      return sdpDescription;
    }
    // The first three fields (media, port, protocol) are copied as they are, then the ISAC
    // payload, then the remaining payloads with the ISAC one skipped, so it appears exactly once.
    String[] origMLineParts = lines[mLineIndex].split(" ");
    StringBuilder newMLine = new StringBuilder();
    int origPartIndex = 0;
    newMLine.append(origMLineParts[origPartIndex++]).append(" ");
    newMLine.append(origMLineParts[origPartIndex++]).append(" ");
    newMLine.append(origMLineParts[origPartIndex++]).append(" ");
    newMLine.append(isac16kRtpMap).append(" ");
    for (; origPartIndex < origMLineParts.length; ++origPartIndex) {
      if (!origMLineParts[origPartIndex].equals(isac16kRtpMap)) {
        newMLine.append(origMLineParts[origPartIndex]).append(" ");
      }
    }
    lines[mLineIndex] = newMLine.toString();
    // Every line, including the last, is rejoined with a newline, so the returned text always ends
    // with one.
    StringBuilder newSdpDescription = new StringBuilder();
    for (String line : lines) {
      newSdpDescription.append(line).append("\n");
    }
    return newSdpDescription.toString();
  }

  /**
   * Receives Transport session events; most handlers move their work onto the UI thread because
   * views, the database adapter and the peer connection are touched there.
   */
  private class VCSObserver implements Transport.Observer {

    @Override
    public void onOpened(Transport.SessionSettings ss) {
      Log.w(TAG, "Transport.onOpened");
      // Rating permission is stored directly on the calling thread; only the button visibility
      // change is posted to the UI thread.
      mAllowRate = ss.allow_rate == 1;
      if (ss.allow_video_message == 1) {
        // Example: a max duration of 30000 is kept, while 0 or a negative value falls back to
        // 60000.
        mVideoMessageMaxDuration = ss.video_message_max_duration > 0 ? ss.video_message_max_duration : 60000;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mButtonVideoMessageCS.setVisibility(View.VISIBLE);
            mButtonVideoMessageFS.setVisibility(View.VISIBLE);
          }
        });


      }


    }

    /**
     * On session end the media is torn down; rating is offered only if the server allowed it and
     * the duration timer has ticked, meaning an operator joined, otherwise the screen closes.
     */
    @Override
    public void onClosed() {
      Log.w(TAG, "Transport.onClosed");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ClosePeerConnection();
          if (mAllowRate && mStartTime != -1L) {
            mCallScreen.setVisibility(View.GONE);
            mRatingScreen.setVisibility(View.VISIBLE);
          } else {
            finish();
          }
        }
      });
    }

    /**
     * Operator join resets the start time and starts the once-a-second duration timer, whose first
     * tick sets the real start time.
     */
    @Override
    public void onJoined(final String operator_id, final String operator_name) {
      Log.w(TAG, "Transport.onJoined");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mOperatorName = operator_name;
          mStartTime = -1L;
          mHandler.post(mDuration);
        }
      });
    }

    /**
     * Chat type is stored before the layouts switch, so the duration timer then writes to the
     * matching labels; the peer connection is built right after.
     */
    @Override
    public void onChatStart(final String chat_type) {
      Log.w(TAG, "Transport.onChatStart");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mChatType = chat_type;
          if (mChatType.equals("video_chat_start")) {
            mAudioChat.setVisibility(View.GONE);
            mVideoChat.setVisibility(View.VISIBLE);
          }
          if (mChatType.equals("audio_chat_start")) {
            mAudioChat.setVisibility(View.VISIBLE);
            mVideoChat.setVisibility(View.GONE);
          }
          CreatePeerConnection(chat_type);
        }
      });
    }

    /**
     * Forwarding to another operator tears down media and returns to the connecting screen with
     * the remote stub restored, then reapplies rating and video message settings from the new
     * session settings.
     */
    @Override
    public void onForward(final Transport.SessionSettings ss) {
      Log.w(TAG, "Transport.onForward");

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ClosePeerConnection();
          StartConnectioAnimation();
          mConnectionScreen.setVisibility(View.VISIBLE);
          mCallScreen.setVisibility(View.GONE);
          mLocalCamera.removeAllViews();
          mRemoteCamera.removeAllViews();
          mRemoteCamera.addView(mRemoteStub);

          mAllowRate = ss.allow_rate == 1;

          if (ss.allow_video_message == 1) {
            mVideoMessageMaxDuration = ss.video_message_max_duration > 0 ? ss.video_message_max_duration : 60000;
            mButtonVideoMessageCS.setVisibility(View.VISIBLE);
            mButtonVideoMessageFS.setVisibility(View.VISIBLE);
          }

        }
      });
    }

    /**
     * An answer arriving without a live peer connection is dropped.
     */
    @Override
    public void onSessionDescription(final SessionDescription sdp) {
      Log.w(TAG, "Transport.onSessionDescription");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mPeerConnection != null) {
            mPeerConnection.setRemoteDescription(mSdpObserver, sdp);
          }
        }
      });
    }

    /**
     * Candidates go into the buffer while it exists; once SDPObserver has drained it and set it to
     * null, they are added straight to the peer connection.
     */
    @Override
    public void onIceCandidate(final IceCandidate ice) {
      Log.w(TAG, "Transport.onIceCandidate");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mRemoteIceCandidate != null) {
            mRemoteIceCandidate.add(ice);
          } else {
            Log.w(TAG, "ADD ICE Candidate:\n" + ice.toString());
            if (mPeerConnection != null) {
              mPeerConnection.addIceCandidate(ice);
            }
          }
        }
      });
    }

    /**
     * Remote mute only hides or shows the remote video view; the stream itself is left running.
     */
    @Override
    public void onMuteVideo(final boolean mute) {
      Log.w(TAG, "Transport.onMuteVideo: " + mute);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mute) {
            mRemoteVSV.setVisibility(View.GONE);
          } else {
            mRemoteVSV.setVisibility(View.VISIBLE);
          }
        }
      });
    }

    @Override
    public void onInfoQueue(final int queue) {
      Log.w(TAG, "Transport.onInfoQueue: your queue " + queue);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ShowInfoQueue(queue);
        }
      });
    }

    @Override
    public void onError(final Transport.ErrorConnection error, final Transport.SessionSettings ss) {
      Log.w(TAG, "Transport.onError: " + error.toString());
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setError(error, ss);
        }
      });
    }

    /**
     * A request with the flag set, or when no dialog has been shown yet, is stored as a new data
     * item and timeline row and opens the entry dialog; otherwise it dismisses the last dialog.
     * The random id lies in 0 to 999999.
     */
    @Override
    public void onGetData(final String name_of_get_data, final boolean flag) {
      Log.w(TAG, "Transport.onGetData");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (flag || mDialog == null) {
            long time = System.currentTimeMillis();
            String data_id = String.valueOf((long) (Math.random() * 1000000));
            mDbAdapter.UpdateDataItem(data_id, name_of_get_data, "", time);
            mDbAdapter.AddTimelineItem(data_id, String.valueOf(mId), DbAdapter.DATA);
            ShowData(data_id, name_of_get_data);
          } else {
            mDialog.dismiss();
          }
        }
      });
    }

    /**
     * Images and texts are stored with random ids, linked to this call's timeline and then shown;
     * image ids lie in 0 to 99999 and text ids in 0 to 999999, and other data types are ignored.
     */
    @Override
    public void onSendData(final Transport.TypeData type, final String content) {
      Log.w(TAG, "Transport.onSendData: TypeData: " + type + " :" + content);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (type == Transport.TypeData.IMAGE) {
            long time = System.currentTimeMillis();
            long image_id = (long) (Math.random() * 100000);
            mDbAdapter.AddImageItem(String.valueOf(image_id), content, time);
            mDbAdapter.AddTimelineItem(String.valueOf(image_id), String.valueOf(mId), DbAdapter.IMAGE);
            ShowImage(content);
          }
          if (type == Transport.TypeData.TEXT) {
            long time = System.currentTimeMillis();
            long text_id = (long) (Math.random() * 1000000);
            mDbAdapter.AddTextItem(String.valueOf(text_id), content, time);
            mDbAdapter.AddTimelineItem(String.valueOf(text_id), String.valueOf(mId), DbAdapter.TEXT);
            ShowText(content);
          }
        }
      });
    }

    /**
     * Scenario setup events only store data; nothing is shown until onOpenScenario, onOpenStep or
     * onNewValue.
     */
    @Override
    public void onInitScenario(final String scenario_id, final String scenario_name) {
      Log.d(TAG, "Transport.onInitScenario: scenario_id: " + scenario_id + " scenario_name: " + scenario_name);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          long time = System.currentTimeMillis();
          mDbAdapter.AddTimelineItem(scenario_id, String.valueOf(mId), DbAdapter.SCENARIO);
          mDbAdapter.AddScenarioItem(scenario_id, scenario_name, time);
        }
      });
    }

    @Override
    public void onInitStep(final String scenario_id,
                           final String step_id,
                           final String step_name) {
      Log.d(TAG, "Transport.onInitStep: scenario_id: " + scenario_id + " step_id: " + step_id + " step_name: " + step_name);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          long time = System.currentTimeMillis();
          mDbAdapter.AddStepItem(scenario_id, step_id, step_name, time);
        }
      });
    }

    @Override
    public void onInitElement(final String scenario_id,
                              final String step_id,
                              final String element_id,
                              final String element_name,
                              final String element_value) {
      Log.d(TAG, "Transport.onInitStep: scenario_id: " + scenario_id + " step_id: " + step_id + " element_id: " + element_id + " element_name: " + element_name + " element_value: " + element_value);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          long time = System.currentTimeMillis();
          mDbAdapter.AddElementItem(scenario_id, step_id, element_id, element_name, element_value, time);
        }
      });
    }

    /**
     * Clearing the cursor first drops the previously shown scenario before ShowScenario decides
     * between refreshing the timeline and requerying this scenario.
     */
    @Override
    public void onOpenScenario(final String scenario_id) {
      Log.d(TAG, "Transport.onOpenScenario: scenario_id: " + scenario_id);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mScenarioAdapter.changeCursor(null);
          ShowScenario(scenario_id);
        }
      });
    }

    /**
     * Marks the step filled with value 1 and the current time, then refreshes the view.
     */
    @Override
    public void onOpenStep(final String scenario_id, final String step_id) {
      Log.d(TAG, "Transport.onOpenStep: scenario_id: " + scenario_id + " step_id: " + step_id);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          long time = System.currentTimeMillis();
          mDbAdapter.SetStepFill(scenario_id, step_id, time, 1);
          ShowScenario(scenario_id);
        }
      });
    }

    @Override
    public void onNewValue(final String scenario_id, final String element_id, final String element_name, final String element_value) {
      Log.d(TAG, "Transport.onNewValue: element_id: " + element_id + " element_name: " + element_name + " element_value: " + element_value);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          long time = System.currentTimeMillis();
          mDbAdapter.AddElementItem(scenario_id, element_id, element_name, element_value, time);
          ShowScenario(scenario_id);
        }
      });
    }

    /**
     * Four fields are joined with ';' for the entry dialog, leaving the current value out; for
     * example scenario "7", element "3", name "age" and type "number" give "7;3;age;number".
     */
    @Override
    public void onEditValue(final String scenario_id,
                            final String element_id,
                            final String element_name,
                            final String element_value,
                            final String element_type) {
      Log.d(TAG, "Transport.onEditValue: scenario_id: " + scenario_id + " element_id: " + element_id + " element_name: " + element_name + " element_value: " + element_value + " element_type: " + element_type);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          String params = scenario_id + ";" + element_id + ";" + element_name + ";" + element_type;
          showEnterParamDialog(params);
        }
      });

    }

    /**
     * Clearing the cursor and unchecking mInteractive closes the panel, whose listener shows the
     * cameras again and resumes both video views.
     */
    @Override
    public void onCloseScenario() {
      Log.d(TAG, "Transport.onCloseScenario");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mScenarioAdapter.changeCursor(null);
          mInteractive.setChecked(false);
        }
      });
    }

    @Override
    public void onSupportDTMF(final boolean support) {
      Log.d(TAG, "Transport.onSupportDTMF: " + support);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          findViewById(R.id.cell_dialpad).setVisibility(support ? View.VISIBLE : View.GONE);
        }
      });
    }
  }

  /**
   * Handles results of createOffer and of both description sets; all handlers run on the UI thread
   * and failures are only logged.
   */
  private class SDPObserver implements SdpObserver {

    @Override
    public void onCreateFailure(final String error) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.e(TAG, "SDP create error: " + error);
        }
      });

    }

    @Override
    public void onCreateSuccess(final SessionDescription origSdp) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.i(TAG, "Set and send local SessionDescription");
          // Local SDP is rewritten to prefer ISAC, sent to the operator and only then set locally,
          // so the operator receives the same text this side applies.
          SessionDescription sdp = new SessionDescription(origSdp.type, preferISAC(origSdp.description));

          mTransport.SendSdp(sdp);

          mPeerConnection.setLocalDescription(mSdpObserver, sdp);
        }
      });
    }

    @Override
    public void onSetFailure(final String error) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.e(TAG, "SDP set error: " + error);
        }
      });
    }

    /**
     * The first success follows setLocalDescription, when no remote description exists yet and the
     * buffer is kept; a later success after the answer applies every queued candidate and sets the
     * buffer to null.
     */
    @Override
    public void onSetSuccess() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mPeerConnection.getRemoteDescription() != null) {
            Log.w(TAG, "onSuccess");
            for (IceCandidate candidate : mRemoteIceCandidate) {
              Log.w(TAG, "ADD ICE Candidate:\n" + candidate.toString());
              mPeerConnection.addIceCandidate(candidate);
            }
            mRemoteIceCandidate = null;
          }
        }
      });
    }
  }

  /**
   * Peer connection events: local candidates go to the Transport, remote video is attached, and
   * state changes are only logged.
   */
  private class PCObserver implements PeerConnection.Observer {
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.i(TAG, "Send Ice Candidate");
          mTransport.SendIce(candidate);
        }
      });
    }

    @Override
    public void onError() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.e(TAG, "PeerConnection error!");
        }
      });
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
      Log.w(TAG, "onSignalingChange: " + newState.toString());
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
      Log.w(TAG, "onIceConnectionChange: " + newState.toString());
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
      Log.w(TAG, "onIceGatheringChange: " + newState.toString());
    }

    /**
     * Only a stream with exactly one audio and one video track gets a renderer and is placed in
     * the remote frame; an audio-only stream leaves the stub showing.
     */
    @Override
    public void onAddStream(final MediaStream stream) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.i(TAG, String.format("Add new stream: stream.audioTrack: %s, stream.videoTracks: %s", String.valueOf(stream.audioTracks.size()), String.valueOf(stream.videoTracks.size())));
          if (stream.audioTracks.size() == 1 && stream.videoTracks.size() == 1) {
            stream.videoTracks.get(0).addRenderer(new VideoRenderer(new VideoCallbacks(mRemoteVSV)));
            mRemoteCamera.addView(mRemoteVSV);
          }
        }
      });
    }

    @Override
    public void onRemoveStream(final MediaStream stream) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // an audio-only stream has no video track to dispose
          if (!stream.videoTracks.isEmpty()) {
            stream.videoTracks.get(0).dispose();
          }
        }
      });
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }
  }

  /**
   * Bridges WebRTC renderer callbacks to a VideoStreamsView: size changes go through the view's
   * event queue and frames are handed straight to it, with both methods synchronized on this
   * callbacks object.
   */
  private class VideoCallbacks implements VideoRenderer.Callbacks {
    private final VideoStreamsView view;

    public VideoCallbacks(VideoStreamsView view) {
      this.view = view;
    }

    @Override
    public synchronized void setSize(final int width, final int height) {
      view.queueEvent(new Runnable() {
        @Override
        public void run() {
          view.setSize(width, height);
        }
      });
    }

    @Override
    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
      view.queueFrame(frame);
    }
  }

  /**
   * Throws a RuntimeException with the message when the condition is false, so a failed setup step
   * stops the caller at once.
   */
  private static void abortUnless(boolean condition, String msg) {
    if (!condition) {
      throw new RuntimeException(msg);
    }
  }

  /**
   * Shows the failure screen with text and icon chosen by the error kind; any other error value
   * keeps the layout's default text and icon. It runs on the UI thread via onError, so the posted
   * button update runs immediately.
   */
  private void setError(Transport.ErrorConnection err, Transport.SessionSettings ss) {
    if(ss != null && ss.allow_video_message == 1) {
      mVideoMessageMaxDuration = ss.video_message_max_duration > 0 ? ss.video_message_max_duration : 60000;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mButtonVideoMessageCS.setVisibility(View.VISIBLE);
          mButtonVideoMessageFS.setVisibility(View.VISIBLE);
        }
      });
    }

    TextView error = (TextView) findViewById(R.id.failure);
    ImageView logo = (ImageView) findViewById(R.id.logo);

    if (err == Transport.ErrorConnection.NO_ANSWER) {
      error.setText(getString(R.string.catalog_str_callscreen_operator_busy));
      logo.setBackgroundResource(R.drawable.catalog_icon_operator);
    }

    if (err == Transport.ErrorConnection.NO_ONLINE_OPERATORS) {
      error.setText(getString(R.string.catalog_str_callscreen_operator_unavailable));
      logo.setBackgroundResource(R.drawable.catalog_icon_operator);
    }

    if (err == Transport.ErrorConnection.NO_INTERNET_CONNECTION) {
      error.setText(getString(R.string.catalog_str_callscreen_internet_connection_error));
      logo.setBackgroundResource(R.drawable.catalog_icon_wifi);
    }

    mConnectionScreen.setVisibility(View.GONE);
    mFailureScreen.setVisibility(View.VISIBLE);
  }

  /**
   * Example: a queue position of 3 shows the queue label followed by " 3".
   */
  private void ShowInfoQueue(int queue) {

    TextView q = (TextView) findViewById(R.id.queue);
    q.setText(getString(R.string.catalog_str_callscreen_queue) + " " + String.valueOf(queue));
    q.setVisibility(View.VISIBLE);

  }

  /**
   * Keeps the dialog in mDialog so a later data event without the flag can dismiss it.
   */
  public void showGetDataDialog(String data_id, String name_of_get_data) {

    mDialog = new FragmentGetData();
    Bundle args = new Bundle();
    args.putString("data_id", data_id);
    args.putString("data_name", name_of_get_data);
    mDialog.setArguments(args);
    mDialog.show(getFragmentManager(), "get_data");
  }

  /**
   * Opens the interactive panel on a fresh timeline cursor for this call; checking mInteractive
   * also unchecks the dialpad and pauses both video views.
   */
  private void ShowImage(String url) {

    mScenario.setVisibility(View.GONE);

    ToggleButton button_new_message = (ToggleButton) findViewById(R.id.button_message);
    button_new_message.setEnabled(true);
    mTimelineAdapter.changeCursor(mDbAdapter.GetTimelineItems(String.valueOf(mId)));

    mTimeline.setVisibility(View.VISIBLE);

    mInteractive.setChecked(true);


  }

  private void ShowText(String text) {

    mImage.setVisibility(View.GONE);

    mScenario.setVisibility(View.GONE);

    ToggleButton button_new_message = (ToggleButton) findViewById(R.id.button_message);
    button_new_message.setEnabled(true);
    mTimelineAdapter.changeCursor(mDbAdapter.GetTimelineItems(String.valueOf(mId)));

    mTimeline.setVisibility(View.VISIBLE);

    mInteractive.setChecked(true);


  }

  /**
   * Same timeline refresh as ShowText, then opens the entry dialog for the new data item.
   */
  private void ShowData(String data_id, String data_name) {

    mImage.setVisibility(View.GONE);

    mScenario.setVisibility(View.GONE);

    ToggleButton button_new_message = (ToggleButton) findViewById(R.id.button_message);
    button_new_message.setEnabled(true);
    mTimelineAdapter.changeCursor(mDbAdapter.GetTimelineItems(String.valueOf(mId)));

    mTimeline.setVisibility(View.VISIBLE);

    mInteractive.setChecked(true);
    showGetDataDialog(data_id, data_name);
  }

  /**
   * isShown is false when the list or any ancestor is hidden, so with the panel closed the
   * timeline branch runs and only the timeline is refreshed; with the scenario list in view, that
   * scenario is requeried instead.
   */
  private void ShowScenario(String scenario_id) {

    if (!mScenario.isShown()) {

      mImage.setVisibility(View.GONE);

      mScenario.setVisibility(View.GONE);
      mTimelineAdapter.changeCursor(mDbAdapter.GetTimelineItems(String.valueOf(mId)));
      mTimeline.setVisibility(View.VISIBLE);

    } else {

      mImage.setVisibility(View.GONE);

      mTimeline.setVisibility(View.GONE);
      mScenarioAdapter.changeCursor(mDbAdapter.GetScenarioItem(scenario_id));
      mScenario.setVisibility(View.VISIBLE);
    }

    ToggleButton button_new_message = (ToggleButton) findViewById(R.id.button_message);
    button_new_message.setEnabled(true);

    mInteractive.setChecked(true);
  }

  public void showEnterParamDialog(String params) {
    DialogFragment dialog = new FragmentRequest();
    Bundle args = new Bundle();
    args.putString("params", params);
    dialog.setArguments(args);
    dialog.show(getFragmentManager(), "enter_params");
  }

  /**
   * Sends the entered value to the operator, stores it on the data item and refreshes the
   * timeline.
   */
  public void onGetData(String data_id, String data_name, String data_value) {

    if (mTransport != null) {
      mTransport.SendAnswerForGetData(data_name, data_value);
    }

    long time = System.currentTimeMillis();
    mDbAdapter.UpdateDataItem(data_id, data_name, data_value, time);

    mTimelineAdapter.changeCursor(mDbAdapter.GetTimelineItems(String.valueOf(mId)));

  }

  /**
   * Sends the value with the action "new_value", stores it as an element item and refreshes the
   * scenario view.
   */
  public void onSendParam(String scenario_id, String element_id, String element_name, String element_value) {
    if (mTransport != null) {
      mTransport.SendAnswerForScenario(scenario_id, element_id, element_value, "new_value");
    }

    long time = System.currentTimeMillis();
    mDbAdapter.AddElementItem(scenario_id, element_id, element_name, element_value, time);
    ShowScenario(scenario_id);
  }

  /**
   * Returns a copy of the logo with a one-pixel white frame; with the square size by size bitmaps
   * used in onCreate, a 48 by 48 logo gives a 50 by 50 image with the logo drawn at offset (1, 1).
   */
  private Bitmap getBitmap(Bitmap logo) {    
	    
	    Paint paint = new Paint();
	    paint.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	    
	    Bitmap output = Bitmap.createBitmap(
	    		logo.getHeight()+2, 
	    		logo.getWidth()+2, Bitmap.Config.ARGB_8888);
	      
	    Canvas canvas = new Canvas(output);
	    canvas.drawBitmap(logo, 1, 1, paint);
	    
	    paint.setColor(getResources().getColor(R.color.white));				
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);
	    canvas.drawRect(new RectF(0.0f, 0.0f, logo.getHeight()+2, logo.getWidth() + 2),paint);
	    
	    return output;
	  
	}


    

  /**
   * Ends the call and its media, finishes this screen and opens ActivityMain with the company,
   * link, servers and max duration; finish only schedules closing, so startActivity below still
   * runs.
   */
  private void StartVMS() {

    CloseSession();
    ClosePeerConnection();
    StopConnectioAnimation();
    finish();

    Intent intent = new Intent(this, ActivityMain.class);
    Bundle bundle = new Bundle();
    bundle.putLong("company_id", mCompanyId);
    bundle.putString("link_id", mCallLinkId);
    bundle.putString("company_name", mCompany);
    bundle.putString("cl_server", mCLServer);
    bundle.putString("cs_server", mCSServer);
    bundle.putString("op_server", mOPServer);
    bundle.putInt("video_message_max_duration", mVideoMessageMaxDuration);
    intent.putExtras(bundle);
    startActivity(intent);
  }
  /**
   * Builds one reusable toast with a custom layout, centered vertically and shown for the long
   * duration; ShowToast only changes its text and icon.
   */
  private void initToast() {

    View toast = getLayoutInflater().inflate(R.layout.catalog_toast, null);
    mToastMessage = (TextView) toast.findViewById(R.id.message);
    mToastWarning = new Toast(this);
    mToastWarning.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    mToastWarning.setDuration(Toast.LENGTH_LONG);
    mToastWarning.setView(toast);

  }

  /**
   * @param type 0 - information, 1 - warning
   */
  public void ShowToast(String message, int type) {
    // Type 0 removes the icon and type 1 puts the warning icon above the text; any other type
    // keeps whatever icon was set before.
    mToastMessage.setText(message);
    if (type == 0) {
      mToastMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
    if (type == 1) {
      mToastMessage.setCompoundDrawablesWithIntrinsicBounds(null,
          getResources().getDrawable(R.drawable.catalog_warn_icon), null, null);
    }
    // While the toast is still on screen it is not shown again, so a new message replaces the text
    // in place instead of queuing another toast.
    if (!mToastWarning.getView().isShown()) {
      mToastWarning.show();
    }

  }

}
