// Stand-in for the native WebRTC engine (libjingle), which can't be had here: SDP from its own
// tracks, loopback ICE candidates, no media.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
	public static class I420Frame {
		public int width;
		public int height;
		public int[] yuvStrides;
		public ByteBuffer[] yuvPlanes;
	}

	public interface Callbacks {
		void setSize(int width, int height);

		void renderFrame(I420Frame frame);
	}

	/**
	 * Callbacks are dropped; no size or frame ever reaches them.
	 */
	public VideoRenderer(Callbacks callbacks) {
	}
}
