/*
 * Runs one voice/video call screen, either outgoing or incoming, chosen by the launching intent's
 * action and kept in mAction. onCreate holds a screen wake lock and takes the WebRTC connection
 * from the XMPP connection. It registers itself for call status callbacks, sends an invite when
 * the call is outgoing, starts a looping tone and then calls initUI. initUI builds the ringing
 * panel and the in-call panel and passes the views, tone player and camera containers to the base
 * class setters. onPause posts an ongoing notification that reopens this screen, and onResume and
 * onDestroy clear it.
 */
package com.talrono.main.activity;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talrono.R;
import com.talrono.sdk.intent.TalroNo_Intent;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.widget.TalroNo_BaseCallActivity;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.sdk.xmpp.webrtc.TalroNo_WebRTCConnect;
import com.talrono.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Call status callbacks from TalroNo_WebRTCConnect arrive through OnCallStatus and are posted to
 * the UI thread before they touch views or finish the activity.
 */
public class ActivityCall extends TalroNo_BaseCallActivity implements TalroNo_WebRTCConnect.OnCallStatus {

    private static final String TAG = "ActivityCall";
    /**
     * Only gates the focus-change log line.
     */
    private static final boolean DEBUG = true;

    private TextView mDuration;
    private TextView mOperator;
    private Button mButtonAnswer;
    private Button mButtonReject;
    private ImageButton mButtonBye;
    private ProgressBar mProgressBar;
    private View mItemCallInOutPanel;
    private View mItemCallPanel;
    private TalroNo_WebRTCConnect mWebRTCConnect;
    private TalroNo_XMPPConnect mXMPPConnect;
    /**
     * Acquired in onCreate and released in onDestroy, so the screen stays on for the whole life of
     * the call screen.
     */
    private PowerManager.WakeLock mTempWakeLock;
    /**
     * Looping tone: a calling tone for outgoing calls and a ring for incoming ones, handed to the
     * base class through setMediaPlayer.
     */
    private MediaPlayer mMp;
    private String mUser;
    private String mTo;
    private String mUserName;
    /**
     * True while the in-call controls, name and duration are visible; flipped by each tap on the
     * call panel.
     */
    private boolean mShowControl = true;
    /**
     * Set only for outgoing calls and cleared by onCallAccept, so a decline shows the busy toast
     * only before the callee has accepted.
     */
    private boolean mShowBusyToast = false;
    /**
     * Intent action compared against ACTION_OUT_CALL throughout; any other action takes the
     * incoming branch, except the answer button, which needs ACTION_IN_CALL.
     */
    private String mAction;
    private NotificationManager mNotificationManager;
    /**
     * Placeholder contact picture, cropped to the button size and shown until a contact photo
     * loads.
     */
    private Bitmap mStub;
    /**
     * The same id is used on every pause, so repeated pauses replace one notification instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    protected void onPause() {
        // Tapping the notification brings the user back to this call screen.
        Intent backToApp = new Intent(this, ActivityCall.class);
        PendingIntent pendBackToApp = PendingIntent.getActivity(this, 0,
                backToApp, PendingIntent.FLAG_IMMUTABLE);

        String title = (mAction.equals(TalroNo_Intent.ACTION_OUT_CALL))? getString(R.string.str_out_call_from) : getString(R.string.str_in_call_from);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Ongoing keeps the notification from being swiped away while the call screen is in the
        // background.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.button_call)
                        .setContentTitle(title)
                        .setContentText(mUserName).setOngoing(true).setAutoCancel(true);
        mBuilder.setContentIntent(pendBackToApp);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID, notification);
        super.onPause();
    }

    @Override
    protected void onResume() {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only NOTIFICATION_ID.
        mNotificationManager.cancelAll();
        // Fetches the XMPP connection again on every resume.
        mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Same teardown order as the reject and bye buttons: tell the peer, close the peer
        // connection, then finish.
        mWebRTCConnect.sendDecline(mUser);
        closePC();
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        // Balances the single acquire in onCreate.
        mTempWakeLock.release();
        // Unregisters so later decline or accept callbacks no longer reach a destroyed activity.
        mWebRTCConnect.removeOnCallStatus(this);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (DEBUG) Log.d(TAG, "Focus changed !");
        // Keep the call screen in front and dismiss system dialogs when focus is lost
        if (!hasFocus) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_call);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns it on when the call
        // screen opens over a sleeping device, and ON_AFTER_RELEASE keeps it lit a little longer
        // after release.
        mTempWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TempWakeLock");
        mTempWakeLock.acquire();
        mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);
        mWebRTCConnect = mXMPPConnect.getXMPPWebRTCConnection();
        // The listener is registered before sendInvite, so a quick accept or decline from the peer
        // is not missed.
        mWebRTCConnect.setOnCallStatus(this);
        mAction = getIntent().getAction();
        // The launching intent must carry extras with a "user" entry; with no extras, getExtras
        // returns null and this line throws.
        mUser = getIntent().getExtras().getString("user");
        mUserName = mXMPPConnect.getContactName(mUser);
        // Outgoing calls send the invite here, but incoming calls wait for the answer button to
        // send sendAccept.
        if (mAction.equals(TalroNo_Intent.ACTION_OUT_CALL)) {
            mShowBusyToast = true;
            mWebRTCConnect.sendInvite(mUser);
            mMp = MediaPlayer.create(this, R.raw.waiting_tone_calling);
            mMp.setLooping(true);
            mMp.start();
        } else {
            mMp = MediaPlayer.create(this, R.raw.call);
            mMp.setLooping(true);
            mMp.start();
        }
        // Runs last, because initUI reads mAction, mUser, mUserName and mMp.
        initUI();
    }

    private void initUI() {
        Typeface t = Typeface.createFromAsset(getAssets(), getString(R.string.helvetica_light));
        // The image loader is a process-wide singleton, so it is configured only the first time
        // any screen needs it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPoolSize(5)
                    .threadPriority(Thread.MAX_PRIORITY)
                    .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
                    .build();
            ImageLoader.getInstance().init(config);
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        // Contact picture size from screen width: at 1080 px, an outgoing call gives 1080 / 5 - 5
        // = 211 and an incoming call gives 1080 / 2 - 5 = 535.
        int call_button_sizes = 0;
        if(mAction.equals(TalroNo_Intent.ACTION_OUT_CALL))
            call_button_sizes = displaySize.x / 5 - 5;
        else
            call_button_sizes = displaySize.x / 2 - 5;
        // Loaded synchronously on the UI thread, so the stub exists before the contact label is
        // drawn.
        mStub = ImageLoader.getInstance().loadImageSync("drawable://2130837861");
        mStub = Utils.getCroppedBitmap(mStub, call_button_sizes);
        mItemCallInOutPanel = (mAction.equals(TalroNo_Intent.ACTION_OUT_CALL)) ? findViewById(R.id.item_call_out) : findViewById(R.id.item_call_in);
        mItemCallInOutPanel.setVisibility(View.VISIBLE);
        if(mAction.equals(TalroNo_Intent.ACTION_OUT_CALL)) {
            // The security icon is shown only when the stored subscription end value is positive.
            long till_date = TalroNo_Settings.getSubscriptionTillDate(this);
            mItemCallInOutPanel.findViewById(R.id.security_icon).setVisibility((till_date > 0)? View.VISIBLE : View.GONE);
        }
        mItemCallPanel = findViewById(R.id.item_call);
        // INVISIBLE rather than GONE keeps the call panel laid out while the ringing panel is on
        // top.
        mItemCallPanel.setVisibility(View.INVISIBLE);
        // The contact label comes from whichever ringing panel is active; outgoing puts the
        // picture left of the name and incoming puts it above.
        final TextView contact = (TextView)((mAction.equals(TalroNo_Intent.ACTION_OUT_CALL)) ? findViewById(R.id.item_call_out).findViewById(R.id.contact) : findViewById(R.id.item_call_in).findViewById(R.id.contact));
        contact.setTypeface(t);
        contact.setText(mUserName);
        if(mAction.equals(TalroNo_Intent.ACTION_OUT_CALL)) {
            contact.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), mStub), null, null, null);
        } else {
            contact.setCompoundDrawablesWithIntrinsicBounds(null , new BitmapDrawable(getResources(), mStub), null, null);
        }
        // The photo loads asynchronously; if there is no URI or loading fails, the cropped stub
        // stays.
        String photo_uri = mXMPPConnect.getContactPhotoUri(mUser);
        if(photo_uri != null) {
            // Final copy so the listener crops the loaded photo to the same size as the stub.
            final int photoRadius = call_button_sizes;
            ImageLoader.getInstance().loadImage(photo_uri, options, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String s, View view) {
                    // Puts the stub back while the download runs, in the same position the
                    // outgoing or incoming layout uses.
                    if(mAction.equals(TalroNo_Intent.ACTION_OUT_CALL)) {
                        contact.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), mStub), null, null, null);
                    } else {
                        contact.setCompoundDrawablesWithIntrinsicBounds(null , new BitmapDrawable(getResources(), mStub), null, null);
                    }
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                    // A null bitmap leaves whatever drawable is already set.
                    if(loadedImage != null) {
                        if(mAction.equals(TalroNo_Intent.ACTION_OUT_CALL)) {
                            contact.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Utils.getCroppedBitmap(loadedImage, photoRadius)), null, null, null);
                        } else {
                            contact.setCompoundDrawablesWithIntrinsicBounds(null , new BitmapDrawable(getResources(), Utils.getCroppedBitmap(loadedImage, photoRadius)), null, null);
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
        mOperator = (TextView) mItemCallPanel.findViewById(R.id.operator);
        mOperator.setTypeface(t);
        mOperator.setText(mUserName);
        mDuration = (TextView) mItemCallPanel.findViewById(R.id.duration);
        mDuration.setTypeface(t);
        Point local_camera_size = new Point();
        local_camera_size.x = displaySize.x / 3;
        // Local preview is a 3:4 portrait box a third of the screen wide: at 1080 px wide, x = 360
        // and y = (int)(360 * 1.33f) = 478. The division is integer and happens before the
        // multiply.
        local_camera_size.y = (int) ((displaySize.x / 3) * 1.33f);
        Point remote_camera_size = new Point();
        remote_camera_size.y = displaySize.y;
        // Remote view fills the height with 3:4 width: a 1920 px tall screen gives 1440 px width,
        // which can be wider than the screen.
        remote_camera_size.x = (int) (displaySize.y * 0.75f);
        RelativeLayout container_local_camera = (RelativeLayout) findViewById(R.id.container_local_camera);
        ViewGroup.LayoutParams params = container_local_camera.getLayoutParams();
        params.height = local_camera_size.y;
        params.width = local_camera_size.x;
        RelativeLayout container_remote_camera = (RelativeLayout) findViewById(R.id.container_remote_camera);
        params = container_remote_camera.getLayoutParams();
        params.height = remote_camera_size.y;
        params.width = remote_camera_size.x;
        // The resized containers are given to the base class, which places the camera views in
        // them.
        setPreviewLocalCamera(container_local_camera, local_camera_size);
        setPreviewRemoteCamera(container_remote_camera, remote_camera_size);
        ToggleButton video = (ToggleButton) mItemCallPanel.findViewById(R.id.item_buttons_control).findViewById(R.id.button_video);
        video.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state of the video toggle is passed straight to the base class.
                setVideoStreamVisible(isChecked);
            }
        });
        ToggleButton mic = (ToggleButton) mItemCallPanel.findViewById(R.id.item_buttons_control).findViewById(R.id.button_mic);
        mic.setTypeface(t);
        mic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAudioStreamVisible(isChecked);
            }
        });
        ToggleButton speaker = (ToggleButton) mItemCallPanel.findViewById(R.id.item_buttons_control).findViewById(R.id.button_speaker);
        speaker.setTypeface(t);
        speaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AudioManager audioManager = (AudioManager) ActivityCall.this.getSystemService(AUDIO_SERVICE);
                // Speaker routing is changed directly on the system AudioManager.
                audioManager.setSpeakerphoneOn(isChecked);
            }
        });
        mButtonReject = (Button) mItemCallInOutPanel.findViewById(R.id.button_reject);
        mButtonReject.setTypeface(t);
        mButtonReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejecting from the ringing panel sends a decline even for an outgoing call that
                // is still ringing.
                mWebRTCConnect.sendDecline(mUser);
                closePC();
                finish();
            }
        });
        mButtonBye = (ImageButton)mItemCallPanel.findViewById(R.id.item_buttons_control).findViewById(R.id.button_bye);
        mButtonBye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebRTCConnect.sendDecline(mUser);
                closePC();
                finish();
            }
        });
        // Only incoming calls wire the answer button.
        if (mAction.equals(TalroNo_Intent.ACTION_IN_CALL)) {
            mButtonAnswer = (Button) mItemCallInOutPanel.findViewById(R.id.button_answer);
            mButtonAnswer.setTypeface(t);
            mButtonAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Answering swaps to the call panel and shows the progress bar, then sends the
                    // accept. mProgressBar is assigned below, but a tap can only come after initUI
                    // has returned.
                    mItemCallInOutPanel.setVisibility(View.GONE);
                    mItemCallPanel.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mWebRTCConnect.sendAccept(mUser);
                }
            });
        }
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        // Tapping the call panel toggles the controls, name and duration together. The first tap
        // hides them, because mShowControl starts true, meaning they are shown.
        mItemCallPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemCallPanel.findViewById(R.id.item_buttons_control).setVisibility(((mShowControl) ? View.GONE : View.VISIBLE));
                mItemCallPanel.findViewById(R.id.operator).setVisibility(((mShowControl) ? View.GONE : View.VISIBLE));
                mItemCallPanel.findViewById(R.id.duration).setVisibility(((mShowControl) ? View.GONE : View.VISIBLE));
                mShowControl = !mShowControl;
            }
        });
        // The views and player go to the base class last, after every listener and view reference
        // is in place.
        setMediaPlayer(mMp);
        setDurationLabel(mDuration);
        setCallingPanel(mItemCallInOutPanel, mItemCallPanel);
        setProgressBar(mProgressBar);
    }

    @Override
    public void onCallDecline() {
        // The callback may come from the connection's thread, so the toast and finish run on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mShowBusyToast) {
                    Toast.makeText(ActivityCall.this, getString(R.string.str_user_busy), Toast.LENGTH_SHORT).show();
                    mShowBusyToast = true;
                }
                // Closing the peer connection before finish matches the user-initiated teardown
                // paths.
                closePC();
                finish();
            }
        });
    }

    @Override
    public void onCallAccept() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After this, a later decline is treated as a hang-up, not a busy reply, so no
                // toast appears.
                mShowBusyToast = false;
            }
        });
    }

}
