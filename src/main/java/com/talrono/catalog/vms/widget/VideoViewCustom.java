package com.talrono.catalog.vms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view of the video message preview.
 */
public class VideoViewCustom extends VideoView {

	/**
	 * The two-argument constructor lets the view be inflated from a layout.
	 */
	public VideoViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
