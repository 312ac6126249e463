package com.talrono.catalog.vms.fragments;

import java.io.File;
import java.io.IOException;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.talrono.R;
import com.talrono.catalog.vms.ActivityMain;
import com.talrono.catalog.vms.utils.Consts;

/**
 * Records the video message with the camera into a 3GPP file, up to the maximum duration, then
 * goes on to the preview.
 */
public class FragmentVideoRecord extends Fragment {

	private final String TAG = "FragmentVideoRecord";

	private Camera mCamera;
	private MediaRecorder mRecorder;
	private SurfaceView mPreview;
	private ToggleButton mRecord;
	private String mPath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.catalog_vms_fragment_video_record, null);
		mPreview = (SurfaceView) v.findViewById(R.id.record_video_view);
		mRecord = (ToggleButton) v.findViewById(R.id.button_vms_record);
		mRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRecord.isChecked()) {
					startRecord();
				} else {
					stopRecord();
				}
			}
		});
		// Arguments are required. start_video_record and video_message_max_duration are read from
		// them.
		if (getArguments().getBoolean("start_video_record")) {
			mRecord.setChecked(true);
			startRecord();
		}
		return v;
	}

	private void startRecord() {
		// The current time in the name gives each recording a new file in the app's external files
		// directory.
		mPath = new File(getActivity().getExternalFilesDir(null), "talrono_vms_" + System.currentTimeMillis() + ".3gp").getPath();
		mCamera = Camera.open();
		// Unlocking hands the camera to MediaRecorder and must come before setCamera. release()
		// locks it again.
		mCamera.unlock();
		mRecorder = new MediaRecorder();
		mRecorder.setCamera(mCamera);
		// MediaRecorder demands this order: sources, then output format, then encoders and output
		// file, then prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// The duration is in milliseconds. A missing argument gives 0, which MediaRecorder treats
		// as no limit.
		mRecorder.setMaxDuration(getArguments().getInt("video_message_max_duration"));
		mRecorder.setOutputFile(mPath);
		mRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					// setChecked does not fire the click listener, so stopRecord is called here
					// directly.
					mRecord.setChecked(false);
					stopRecord();
				}
			}
		});
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			Log.e(TAG, "Can't start the recorder: " + e);
			mRecord.setChecked(false);
			release();
		}
	}

	private void stopRecord() {
		// mRecorder is null after a failed start or after onPause. A click on the toggle that is
		// still checked then only unchecks it.
		if (mRecorder == null) {
			return;
		}
		mRecorder.stop();
		release();
		((ActivityMain) getActivity()).selectItem(Consts.FRAGMENT_VIDEO_PREVIEW, mPath);
	}

	private void release() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mCamera != null) {
			mCamera.lock();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen frees the camera and recorder without stopping and without going to
		// the preview.
		release();
	}
}
