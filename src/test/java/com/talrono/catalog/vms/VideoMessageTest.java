package com.talrono.catalog.vms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.talrono.DeviceRecorder;
import com.talrono.Host;
import com.talrono.R;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.service.FileUploadInfo;
import com.talrono.catalog.service.FileUploadService;
import com.talrono.catalog.utils.Consts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceRecorder.class)
public class VideoMessageTest {

	private static final String API = "api.vc.service.example";

	private ActivityMain mActivity;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		Host.catalogue();
	}

	/** Records, previews and sends a video message to Corner Shop's vtw link; returns the file's SHA-1. */
	private String recordAndSend() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)
				.putExtra("company_id", 301L).putExtra("link_id", "vtw:301")
				.putExtra("cl_server", Consts.CL_SERVER + "/ajax.php").putExtra("cs_server", Consts.CS_SERVER)
				.putExtra("op_server", Consts.CL_SERVER + "/webrtcproxy").putExtra("video_message_max_duration", 30000);
		mActivity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
		mActivity.findViewById(R.id.button_vms_record).performClick();
		mActivity.findViewById(R.id.button_vms_record).performClick();
		shadowOf(mActivity.getMainLooper()).idle();
		mActivity.findViewById(R.id.button_vms_send).performClick();
		shadowOf(mActivity.getMainLooper()).idle();
		String sha1 = sha1(mActivity.getExternalFilesDir(null).listFiles()[0]);
		((EditText) mActivity.findViewById(R.id.name)).setText("Ivan");
		((EditText) mActivity.findViewById(R.id.number)).setText("+79160000009");
		((EditText) mActivity.findViewById(R.id.comment)).setText("Please call me back");
		mActivity.findViewById(R.id.button_vms_send).performClick();
		return sha1;
	}

	private static String sha1(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		byte[] buffer = new byte[65536];
		try (FileInputStream in = new FileInputStream(file)) {
			for (int n; (n = in.read(buffer)) > 0;) {
				digest.update(buffer, 0, n);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static JSONObject uploaded(final String sha1) throws Exception {
		Host.waitFor(() -> Host.standIn(API, "records").contains(sha1));
		JSONArray records = new JSONArray(Host.standIn(API, "records"));
		return records.getJSONObject(records.length() - 1);
	}

	@Test
	public void recordsPreviewsAndSendsInChunks() throws Exception {
		String sha1 = recordAndSend();
		assertTrue(mActivity.isFinishing());
		Cursor history = DbAdapter.getDbAdapter(mActivity).GetHistoryAllItems();
		assertEquals("video_message", history.getString(history.getColumnIndex("history_call_type")));
		history.close();

		JSONObject record = uploaded(sha1);
		assertEquals(DeviceRecorder.RECORDED_BYTES, record.getInt("length"));
		assertEquals("vtw", record.getString("upload"));
		JSONObject form = record.getJSONObject("form");
		assertEquals("+79160000009", form.getString("phone"));
		assertEquals("Ivan", form.getString("name"));
		assertEquals("301", form.getString("l"));
		assertTrue(form.getBoolean("public"));
		// the chunk requests of this upload that the server answered
		assertEquals(3, Host.logged(API, ".*" + record.getString("id") + ".*"));
	}

	@Test
	public void aBrokenChunkResumesFromTheServersRange() throws Exception {
		// the upload sessions that the server has opened
		final String init = "POST /vtw/upload/v1\\?uploadType=resumable \\d+";
		int sessions = Host.logged(API, init);
		Host.standIn(API, "drop-next");
		JSONObject record = uploaded(recordAndSend());
		assertEquals(DeviceRecorder.RECORDED_BYTES, record.getInt("length"));
		// one session: the chunk whose answer was lost is sent again, the server answers with its
		// Range, and the next chunk starts right after that range
		assertEquals(sessions + 1, Host.logged(API, init));
		assertEquals("[0,0,262144,524288]", record.getJSONArray("starts").toString());
	}

	@Test
	public void aQueuedFileThatIsGoneLeavesTheQueue() throws Exception {
		FileUploadService uploads = FileUploadService.getInstance(RuntimeEnvironment.getApplication());
		FileUploadInfo gone = new FileUploadInfo();
		gone.link_id = "vtw:301";
		gone.local_file_path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.3gp").getPath();
		uploads.upload(gone);
		// the file queued after it is not held up behind it
		File next = new File(RuntimeEnvironment.getApplication().getCacheDir(), "next.3gp");
		Files.write(next.toPath(), "a short video".getBytes());
		FileUploadInfo info = new FileUploadInfo();
		info.link_id = "vtw:301";
		info.local_file_path = next.getPath();
		uploads.upload(info);
		assertEquals(13, uploaded(sha1(next)).getInt("length"));
	}
}
