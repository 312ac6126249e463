package com.talrono.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import com.talrono.Host;
import com.talrono.R;
import com.talrono.main.activity.ActivityChangeVCard;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

	private TalroNo_XMPPConnect mXmpp;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
	}

	@After
	public void tearDown() {
		mXmpp.disconnect();
	}

	@Test
	public void aGalleryPictureBecomesTheAvatarInTheVCard() throws Exception {
		Host.registered("+79161110001");
		final ActivityChangeVCard activity = Robolectric.buildActivity(ActivityChangeVCard.class).setup().get();
		mXmpp = TalroNo_XMPPConnect.getXMPPConnect(activity);
		Host.waitFor(() -> activity.findViewById(R.id.change_avatar).isShown());

		File picture = new File(activity.getExternalFilesDir(null), "cat.png");
		byte[] content = Files.readAllBytes(new File("src/main/res/drawable/ic_no_avatar.png").toPath());
		Files.write(picture.toPath(), content);
		activity.findViewById(R.id.button_change_avatar).performClick();
		ListView choice = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		choice.performItemClick(null, 0, 0);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Host.gallery(picture)));

		Host.waitFor(() -> new JSONArray(Host.standIn("storage.example", "files")).toString().contains("cat.png"));
		Host.waitFor(() -> mXmpp.getUserAvatar() != null && mXmpp.getUserAvatar().contains("cat.png"));
		try (InputStream in = new URL(mXmpp.getUserAvatar()).openStream()) {
			assertArrayEquals(content, in.readAllBytes());
		}
		assertTrue(mXmpp.getUserAvatar().startsWith("https://storage.example/files/"));
	}

	@Test
	public void aCameraPhotoArrivingAfterTheScreenWasRecreatedBecomesTheAvatar() throws Exception {
		Host.registered("+79161110001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<ActivityChangeVCard> controller = Robolectric.buildActivity(ActivityChangeVCard.class).setup();
		mXmpp = TalroNo_XMPPConnect.getXMPPConnect(controller.get());
		controller.get().findViewById(R.id.button_change_avatar).performClick();
		ListView choice = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		choice.performItemClick(null, 1, 1);
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

		// the system recreates the screen while the camera app is open, which then writes the photo
		controller.recreate();
		Files.write(photo.toPath(), Files.readAllBytes(new File("src/main/res/drawable/ic_no_avatar.png").toPath()));
		shadowOf(controller.get()).callOnActivityResult(1001, Activity.RESULT_OK, null);
		assertEquals("file://" + photo.getPath(), TalroNo_Settings.getUserAvatar(controller.get()));
	}
}
