package com.talrono;

import java.io.FileOutputStream;
import java.io.IOException;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The host's part: the recorder leaves a file of recorded content behind, as a device's camera would. */
@Implements(MediaRecorder.class)
public class DeviceRecorder extends ShadowMediaRecorder {

	public static final int RECORDED_BYTES = 600000;

	@Implementation
	@Override
	protected void stop() {
		// The file is written after the shadow's own stop, at the path the app gave to the
		// recorder.
		super.stop();
		// The same 600000 bytes on every run, so tests can compare sizes.
		byte[] content = new byte[RECORDED_BYTES];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 31 + i / 7);
		}
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write(content);
		} catch (IOException e) {
			// stop() declares no checked exception, so a write failure is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
