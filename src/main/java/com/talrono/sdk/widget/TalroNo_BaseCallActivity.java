/*
 * Runs the call screen for a WebRTC audio or video call whose signalling goes through an XMPP
 * connection. onCreate registers the activity as observer of that connection; when the connection
 * reports that an offer or answer is needed, createPC builds the peer connection, the local tracks
 * and the SDP. onAddStream then shows the remote video and starts a one-second duration timer.
 * closePC tears everything down. The host must call the setter methods before a call starts,
 * because a set local preview decides whether the call is video or audio.
 */
package com.talrono.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.sdk.xmpp.webrtc.TalroNo_WebRTCCallType;
import com.talrono.sdk.xmpp.webrtc.TalroNo_WebRTCConnect;
import com.talrono.sdk.xmpp.webrtc.TalroNo_WebRTCObserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class TalroNo_BaseCallActivity extends Activity implements TalroNo_WebRTCObserver,View.OnTouchListener,TalroNo_WebRTCConnect.OnSessionStatus {
	private static final String TAG = "XMPPWebRtcLib_BaseCallActivity";
	private static final boolean DEBUG = true;
		
	private TalroNo_XMPPConnect mXMPPConnect;
	private TalroNo_WebRTCConnect mWebRTCConnect;
	
	private ViewGroup mContainerLocalCamera;
	private ViewGroup mContainerRemoteCamera;
	private TextView mDurationText;

	
	private TalroNo_VideoStreamsView mPreviewLocalCamera;
	private TalroNo_VideoStreamsView mPreviewRemoteCamera;

	private Point mSizeLocalCamera;
	private Point mSizeRemoteCamera;

	private PeerConnectionFactory mPeerConnectionFactory;
	private VideoCapturer mCapturer;
	private MediaStream mMediaStream;
	private PeerConnection mPeerConnection;
	private VideoSource mVideoSource;
	private MediaPlayer mMp;
	

	//local camera touch/move
	private int _xDelta;
	private int _yDelta;

	//duration call
	private static long mStartTime = -1;
	private Handler mHandler = new Handler();

    /**
     * Formats a span of milliseconds as a clock time in GMT, so the local offset is not added;
     * 3723000 ms gives "01:02:03", and spans of 24 hours or more wrap, so 90000000 ms gives
     * "01:00:00".
     */
    public String GetDuration(long date)
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
       
        Date dateStart = new Date(date);
        
    	return sdf.format(dateStart);
    }

	/**
	 * Ticks once a second on mHandler and writes the elapsed time into mDurationText, which must
	 * have been set through setDurationLabel.
	 */
	private Runnable mDuration = new Runnable() {
        public void run () {
        	// Reposting before the work keeps the loop alive; only removeCallbacks in closePC
        	// stops it.
        	mHandler.postDelayed(mDuration, 1000);
        	if (mStartTime == -1){
      		  mStartTime = System.currentTimeMillis();
      	  }
              long now = System.currentTimeMillis();
              long duration = now - mStartTime;
              String str_duration = GetDuration(duration);
              mDurationText.setText(str_duration);
          }
      };
		
	@Override
    protected void onDestroy()
    {
		Log.e(TAG, "onDestroy");
		
			// Undoes the setOnSessionStatus registration made in onCreate.
			mWebRTCConnect.removeOnSessionStatus(this);
		
    	super.onDestroy();
    }

	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		 super.onCreate(savedInstanceState);
		 
		 // permitAll turns off StrictMode's thread checks, so blocking calls made on the main
		 // thread are not flagged.
		 if (android.os.Build.VERSION.SDK_INT > 9) {
			  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			  StrictMode.setThreadPolicy(policy);
			}
		 
		 // The observer set here is cleared again in closePC.
		 mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);
		 mWebRTCConnect = mXMPPConnect.getXMPPWebRTCConnection();
		 mWebRTCConnect.setObserver(this);
		 mWebRTCConnect.setOnSessionStatus(this);
	}

	public void setDurationLabel(TextView tv)
	{
		mDurationText = tv;
	}

	/**
	 * The view is only created here; createPC attaches it to the container in video calls, and a
	 * non-null mPreviewLocalCamera is what makes onCreateSdpAnswer and onCreateSdpOffer choose a
	 * video call.
	 */
	public void setPreviewLocalCamera(ViewGroup container,Point size){
		mContainerLocalCamera = container;
		mSizeLocalCamera = size;
		mPreviewLocalCamera = new TalroNo_VideoStreamsView(this, mSizeLocalCamera);
		mPreviewLocalCamera.setBackgroundColor(0x0);
	}
	/**
	 * Attached to its container only in onAddStream, once a remote stream with video arrives.
	 */
	public void setPreviewRemoteCamera(ViewGroup container,Point size){
		mContainerRemoteCamera = container;
		mSizeRemoteCamera = size;
		mPreviewRemoteCamera = new TalroNo_VideoStreamsView(this, mSizeRemoteCamera);
		mPreviewRemoteCamera.setBackgroundColor(0x0);
	}
	
	private View mCallingPanel;
	private View mCallPanel;
	public void setCallingPanel(View callingPanel, View callPanel)
	{
		mCallingPanel = callingPanel;
		mCallPanel = callPanel;
	}
	  /**
	   * Swaps the ringing panel for the in-call panel; either one may be unset.
	   */
	  private void hideCallingPanel() {
		    if (mCallingPanel != null) {
		      mCallingPanel.setVisibility(View.GONE);
		    }
		    if (mCallPanel != null) {
		      mCallPanel.setVisibility(View.VISIBLE);
		    }
		  }
	  private ProgressBar mProgressBar;

	  public void setProgressBar(ProgressBar pb) {
		    mProgressBar = pb;
		  }

		  private void showProgressBar() {
		    if (mProgressBar != null) {
		      mProgressBar.setVisibility(View.VISIBLE);
		    }
		  }

		  private void hideProgressBar() {
		    if (mProgressBar != null) {
		      mProgressBar.setVisibility(View.GONE);
		    }
		  }
	
	public void setMediaPlayer(MediaPlayer mp){
		mMp = mp;
	}
	
	private void createOfferPC(TalroNo_WebRTCCallType type){
		createPC(type, SessionDescription.Type.OFFER);
	}
	
	private void createAnswerPC(TalroNo_WebRTCCallType type){
		createPC(type, SessionDescription.Type.ANSWER);
	}

	/**
	 * Releases resources in reverse order of creation in createPC: the peer connection, then the
	 * capturer, the source and the factory last. It then restores normal audio mode, undoing the
	 * mode set in createPC.
	 */
	public void closePC(){
		mHandler.removeCallbacks(mDuration);
		if (mMp != null ){
			mMp.stop();
			mMp.reset();
			mMp.release();
			mMp = null;
		}
		if (mPeerConnection != null) {
            mPeerConnection.dispose();
            mPeerConnection = null;
        }
        if (mCapturer != null){
            mCapturer.dispose();
            mCapturer = null;
        }
        if (mVideoSource != null){
            mVideoSource.dispose();
            mVideoSource = null;
        }
        if (mPeerConnectionFactory != null){
            mPeerConnectionFactory.dispose();
            mPeerConnectionFactory = null;
        }
        mWebRTCConnect.setObserver(null);
        ((AudioManager)getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
	}
	
	  @Override
	  public void onAddStream(final MediaStream stream) {
	    runOnUiThread(new Runnable() {
	      @Override
	      public void run() {
	    	  Log.i(TAG, String.format("Add new stream: stream.audioTrack: %s, stream.videoTracks: %s",
              String.valueOf(stream.audioTracks.size()),
              String.valueOf(stream.videoTracks.size())));
	        // Only a stream with exactly one audio and one video track is rendered; other streams
	        // still hide the progress bar and start the timer below.
	        if ((stream.audioTracks.size() == 1) && (stream.videoTracks.size() == 1)) {
	          stream.videoTracks.get(0).addRenderer(new VideoRenderer(new VideoCallbacks(mPreviewRemoteCamera)));
	          // The remote container stays invisible for 2000 ms after the view is added, and is
	          // then shown with a transparent background.
	          mContainerRemoteCamera.setVisibility(View.INVISIBLE);
	          mContainerRemoteCamera.addView(mPreviewRemoteCamera);
	          Handler h = new Handler();
	      	  h.postDelayed(new Runnable() {
	      	    public void run() {
	      	    	mContainerRemoteCamera.setVisibility(View.VISIBLE);
	      	    	mPreviewRemoteCamera.setBackgroundColor(0x0);
	      	    }
	      	  }, 2000);
	          
	        }
	        hideProgressBar();
	        // Resetting to -1 makes the first tick of mDuration take the current time as the call
	        // start.
	        mStartTime = -1;
	        mHandler.post(mDuration);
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
	  public void onMuteVideo(final boolean mute) {
	    runOnUiThread(new Runnable() {
	      @Override
	      public void run() {
	        // Called when the remote side mutes or unmutes its video; only the remote preview is
	        // hidden, and the stream keeps running.
	        mPreviewRemoteCamera.setVisibility(mute
	        		? View.INVISIBLE
					: View.VISIBLE);
	      }
	    });
	  }
	  
	  /**
	   * Precondition: createPC has run for a video call, otherwise mMediaStream is null or has no
	   * video track and get(0) throws. The peer is told about the mute, and the local track and
	   * preview are turned off.
	   */
	  public void setVideoStreamVisible(boolean mute)
	  {
		  mXMPPConnect.getXMPPWebRTCConnection().sendMute(mute);
		  mMediaStream.videoTracks.get(0).setEnabled(!mute);
    	  mPreviewLocalCamera.setVisibility(mute?View.INVISIBLE:View.VISIBLE);
	  }
	  
	  public void setAudioStreamVisible(boolean mute) {

    	  // createPC always adds exactly one audio track, so index 0 exists once createPC has run.
    	  mMediaStream.audioTracks.get(0).setEnabled(!mute);
	  }
	  
	  private void createPC(TalroNo_WebRTCCallType chat_type, SessionDescription.Type sdp_type){
		    PeerConnectionFactory.initializeAndroidGlobals(this);
		    AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
		    // With a wired headset the mode is MODE_IN_CALL and the speaker is off; otherwise the
		    // mode is MODE_IN_COMMUNICATION with the speakerphone on.
		    boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
		    audioManager.setMode(isWiredHeadsetOn ?
		    		AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION);
		    audioManager.setSpeakerphoneOn(!isWiredHeadsetOn);

		    LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
		    iceServers.add(new PeerConnection.IceServer("turn:203.0.113.10:3478", "TURN_USERNAME", "TURN_PASSWORD"));
		    mPeerConnectionFactory = new PeerConnectionFactory();

		    //create PeerConnection
		    mPeerConnection = mPeerConnectionFactory.createPeerConnection(iceServers, new MediaConstraints(), mWebRTCConnect);
		    if (sdp_type == SessionDescription.Type.ANSWER){
		    	mWebRTCConnect.setAnswerPeerConnection(mPeerConnection);
		    }
		    if (sdp_type == SessionDescription.Type.OFFER){
		    	mWebRTCConnect.setOfferPeerConnection(mPeerConnection);
		    }

		    if (chat_type == TalroNo_WebRTCCallType.VIDEO){
			    // create a video source
			    mCapturer = getVideoCapturer();
			    MediaConstraints videoConstraints = new MediaConstraints();
			    // Caps local capture at 320x240 and 10 frames per second.
			    videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "320"));
			    videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "240"));
			    videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "10"));
			    mVideoSource = mPeerConnectionFactory.createVideoSource(mCapturer, videoConstraints);
		    }
		    //create MediaStream
		    mMediaStream = mPeerConnectionFactory.createLocalMediaStream("ARDAMS");
		    AudioTrack audioTrack = mPeerConnectionFactory.createAudioTrack("ARDAMSa0");
		    
		    //add VideoTrack and AudioTrack to MediaStream
		    if (chat_type == TalroNo_WebRTCCallType.VIDEO){
		    	// The local track feeds the local preview directly, so the user sees their own
		    	// camera as captured.
		    	VideoTrack videoTrack = mPeerConnectionFactory.createVideoTrack("ARDAMSv0", mVideoSource);
		    	videoTrack.addRenderer(new VideoRenderer(new VideoCallbacks(mPreviewLocalCamera)));
		    	mMediaStream.addTrack(videoTrack);
		    }

		    mMediaStream.addTrack(audioTrack);
		    mPeerConnection.addStream(mMediaStream, new MediaConstraints());

		    //create SDP
		    MediaConstraints sdpConstraints = new MediaConstraints();
		    sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		    // Audio is always requested from the peer; video only in video calls.
		    sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", (chat_type == TalroNo_WebRTCCallType.VIDEO ? "true" : "false")));
		    
		    if (sdp_type == SessionDescription.Type.ANSWER){
		    	// mWebRTCConnect is also the SDP callback, so the created description goes back
		    	// through it for signalling.
		    	mPeerConnection.createAnswer(mWebRTCConnect, sdpConstraints);
		    }
		    if (sdp_type == SessionDescription.Type.OFFER){
		    	mPeerConnection.createOffer(mWebRTCConnect, sdpConstraints);
		    }
		    
		    
		    if (chat_type == TalroNo_WebRTCCallType.VIDEO) {
		    	// The touch listener goes on the container, so dragging moves the whole local
		    	// preview box.
		    	mContainerLocalCamera.addView(mPreviewLocalCamera);
		    	mContainerLocalCamera.setOnTouchListener(this);		    	
	        }
		  }
	  
	  // tries every facing/index/orientation combination until a capturer opens
	  private VideoCapturer getVideoCapturer() {
		    // Tries 2 facings x 2 indexes x 4 orientations = 16 device names, front cameras first,
		    // and returns the first one that opens; if none opens it throws, which aborts
		    // createPC.
		    String[] cameraFacing = { "front", "back" };
		    int[] cameraIndex = { 0, 1 };
		    int[] cameraOrientation = { 0, 90, 180, 270 };
		    for (String facing : cameraFacing) {
		      for (int index : cameraIndex) {
		        for (int orientation : cameraOrientation) {
		          String name = "Camera " + index + ", Facing " + facing +", Orientation " + orientation;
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
	  
	  @SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Raw screen coordinates stay stable while the view moves under the finger.
			final int X = (int) event.getRawX();
			final int Y = (int) event.getRawY();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Assumes the dragged view sits in a RelativeLayout; other layout params make this
				// cast throw.
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				// Stores the offset between finger and margin, so the view does not jump to the
				// finger; with leftMargin 40 and finger X 100 the delta is 60, and a move to X 150
				// gives leftMargin 90.
				_xDelta = X - lParams.leftMargin;
				_yDelta = Y - lParams.topMargin;
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.leftMargin = X - _xDelta;
				layoutParams.topMargin = Y - _yDelta;
				view.setLayoutParams(layoutParams);
				break;
			}
			// Consuming every event, including DOWN, keeps the MOVE events coming to this
			// listener.
			return true;
		}
	  
	  /**
	   * Bridges WebRTC's render callbacks to a TalroNo_VideoStreamsView: size changes go onto the
	   * view's event queue and frames are handed over through queueFrame.
	   */
	  class VideoCallbacks implements VideoRenderer.Callbacks {
		    private final TalroNo_VideoStreamsView mView;

		    public VideoCallbacks(TalroNo_VideoStreamsView view) {
		      mView = view;
		    }

		    @Override
		    public synchronized void setSize(final int width, final int height) {
		      mView.queueEvent(new Runnable() {
		        public void run() {
		          mView.setSize(width, height);
		        }
		      });
		    }

		    @Override
		    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
		      mView.queueFrame(frame);
		    }
		  }

		@Override
		public void onCreateSdpAnswer() {
	  	  runOnUiThread(new Runnable() {
		      @Override
		      public void run() {
		    	  // Stops and releases the ringing player before media starts; the field is
		    	  // cleared whether or not one was set.
		    	  if (mMp != null){
		    		  mMp.stop();
		    		  mMp.reset();
		    		  mMp.release();
		    		  
		    	  }
		    	    mMp = null;

		          showProgressBar();
		          hideCallingPanel();
		          // The call type follows whether setPreviewLocalCamera was called, not what the
		          // remote side offered.
		          createAnswerPC(mPreviewLocalCamera==null?TalroNo_WebRTCCallType.AUDIO:TalroNo_WebRTCCallType.VIDEO);
		      }
		    }); 
		}

		@Override
		public void onCreateSdpOffer() {
	  	  runOnUiThread(new Runnable() {
		      @Override
		      public void run() {
		    	  if (mMp != null){
		    		  mMp.stop();
		    		  mMp.reset();
		    		  mMp.release();
		    		  
		    	  }
		    	    mMp = null;

				    showProgressBar();
				    hideCallingPanel();
				    
				    // Same choice as in onCreateSdpAnswer; the offer side builds its peer
				    // connection and sends an offer instead of an answer.
				    createOfferPC(mPreviewLocalCamera==null?TalroNo_WebRTCCallType.AUDIO:TalroNo_WebRTCCallType.VIDEO);
		      }
		    });
		}

}
