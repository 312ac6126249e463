package com.talrono.sdk.widget;

import android.content.Context;
import android.graphics.Point;

import com.talrono.catalog.widgets.VideoStreamsView;

/**
 * The video view of the call screens: the same view as the company call's.
 */
public class TalroNo_VideoStreamsView extends VideoStreamsView {

	/**
	 * The size is passed through unchanged to VideoStreamsView.
	 */
	public TalroNo_VideoStreamsView(Context context, Point size) {
		super(context, size);
	}
}
