package com.talrono.catalog.widgets;

import java.nio.ByteBuffer;

import org.webrtc.VideoRenderer.I420Frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Shows one video stream: each I420 frame is turned into a picture and drawn over the view.
 */
public class VideoStreamsView extends View {

	private Bitmap mFrame;
	private boolean mPaused;

	public VideoStreamsView(Context context, Point size) {
		super(context);
		setLayoutParams(new RelativeLayout.LayoutParams(size.x, size.y));
	}

	/** Runs the event on the view's thread. */
	public void queueEvent(Runnable event) {
		// post() runs the event on the UI thread.
		post(event);
	}

	public void onPause() {
		mPaused = true;
	}

	public void onResume() {
		mPaused = false;
	}

	/** The size of the frames to come. */
	public void setSize(int width, int height) {
		// The view shows a blank picture of this size until the next frame replaces it.
		mFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** Takes a frame from any thread; its luma is shown on the next draw. */
	public void queueFrame(I420Frame frame) {
		// Frames that arrive while paused are dropped, not kept.
		if (mPaused) {
			return;
		}
		// Only the Y plane is read, so the picture is grey. Each luma byte fills R, G and B at
		// full alpha: 0x80 gives 0xff808080.
		int[] pixels = new int[frame.width * frame.height];
		ByteBuffer y = frame.yuvPlanes[0];
		for (int row = 0; row < frame.height; row++) {
			for (int col = 0; col < frame.width; col++) {
				// The row stride can exceed the width; the bytes past the width are skipped.
				int l = y.get(row * frame.yuvStrides[0] + col) & 0xff;
				pixels[row * frame.width + col] = 0xff000000 | (l << 16) | (l << 8) | l;
			}
		}
		final Bitmap bitmap = Bitmap.createBitmap(pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888);
		post(new Runnable() {
			@Override
			public void run() {
				// The bitmap is swapped on the UI thread, so onDraw only ever sees a finished
				// frame.
				mFrame = bitmap;
				invalidate();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFrame != null) {
			// Scaled to fill the whole view; the aspect ratio is not kept.
			canvas.drawBitmap(mFrame, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
