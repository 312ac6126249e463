/*
 * Plays back a recorded video from the path in the fragment arguments, with a media controller and
 * the video's mini thumbnail as the background. The rewrite button sends the host activity back to
 * recording, with recording started at once, and deletes the file on a background thread. The send
 * button hands the same path to the send step. The controller is padded, faded and shown once the
 * video view's surface exists. That happens through the SurfaceHolder callback this fragment
 * registers in onResume.
 */
package com.talrono.catalog.vms.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.talrono.R;
import com.talrono.catalog.vms.ActivityMain;
import com.talrono.catalog.vms.utils.Consts;
import com.talrono.catalog.vms.widget.VideoViewCustom;

import java.io.File;

public class FragmentVideoPreview extends Fragment implements SurfaceHolder.Callback {

	/**
	 * Always true, so every Log call below runs.
	 */
	private final boolean DEBUG = true;
	private final String  TAG = "FragmentVideoPreview";
	
	private VideoViewCustom mVideoView;
	private MediaController mMediaController;
	private BitmapDrawable mFirstFrame; 
	private Button mButtonRewrite;
	private Button mButtonSend;
	private LinearLayout mControl;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (DEBUG) Log.i(TAG, "onCreateView FragmentVideoPreview");
		
		View v = inflater.inflate(R.layout.catalog_vms_fragment_video_preview, null);
        v.startAnimation(showViewAnimation(v));
        mControl = (LinearLayout) v.findViewById(R.id.media_control);
        //Получем путь к файлу
        final String video_file_path = getArguments().getString("video_file_path");
		mVideoView = (VideoViewCustom) v.findViewById(R.id.preview_video_view);
		//Установка пути к видео
		mVideoView.setVideoPath(video_file_path);
		mMediaController = new MediaController(getActivity());
		mMediaController.setMediaPlayer(mVideoView);
		mMediaController.setAnchorView(mVideoView);
		mVideoView.setMediaController(mMediaController);
		
		//Отображение первого фрейма в качества фона
		mFirstFrame = new BitmapDrawable(ThumbnailUtils.createVideoThumbnail(video_file_path, Thumbnails.MINI_KIND));
		mVideoView.setBackgroundDrawable(mFirstFrame);
		
		mButtonRewrite = (Button) v.findViewById(R.id.button_vms_rewrite);
		mButtonRewrite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getActivity is null once the fragment is detached, so a late click does nothing.
				if (FragmentVideoPreview.this.getActivity() != null) {
					((ActivityMain) FragmentVideoPreview.this.getActivity()).selectItem(Consts.FRAGMENT_VIDEO_RECORD, "start_video_record");
					Thread thread = new Thread(new Runnable(){
						@Override
						public void run() {
							File f = new File(video_file_path);
							f.delete();
						}
					});
					thread.start();
				}
			}
		});
		
		mButtonSend = (Button) v.findViewById(R.id.button_vms_send);
		mButtonSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//Выбор вкладки с отправкой сообщения
				if (FragmentVideoPreview.this.getActivity() != null)
					((ActivityMain) FragmentVideoPreview.this.getActivity()).selectItem(Consts.FRAGMENT_VIDEO_SEND, video_file_path);	
			}
		});

		// Returns false, so the touch only logs and the click listener above still fires.
		mButtonSend.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (DEBUG) Log.i(TAG, "onCreateView FragmentVideoPreview");
				return false;
			}
		});
		
		// Consumes every touch on the controller and hides it.
		mMediaController.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mMediaController.hide();
				return true;
			}
		});
		
		v.startAnimation(showViewAnimation(v));
        
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registering here lets surfaceCreated show the controller when the video surface is
		// created.
		mVideoView.getHolder().addCallback(this);
	}
	
    /**
     * Fades the view from fully transparent to opaque over 1000 ms at a constant rate, with no
     * repeat, and marks the view VISIBLE when it ends.
     */
    private Animation showViewAnimation(View v) {
    	
    	Animation anim = new AlphaAnimation(0.0f, 1.0f);
    	    	
    	anim.setDuration(1000);
    	anim.setInterpolator(new LinearInterpolator());
    	anim.setRepeatCount(0);
    	anim.setRepeatMode(0);
    	anim.setAnimationListener(new AlphaAnimation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
    	});
    	
    	return anim;
    }
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (DEBUG) Log.e(TAG, "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Bottom padding equal to the button bar's height keeps the controller above the rewrite
		// and send buttons; alpha 0.53 leaves the video visible behind it.
		mMediaController.setPadding(0, 0, 0, mControl.getHeight());
		mMediaController.setAlpha(0.53f);
		mMediaController.show();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
}
