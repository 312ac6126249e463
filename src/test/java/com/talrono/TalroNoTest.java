package com.talrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.talrono.analytics.GA;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.registration.activity.ActivityRegistration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TalroNoTest {

	private static final String API = "api.vc.service.example";

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
	}

	private static String savedHash() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("talroNoPrefs", Context.MODE_PRIVATE).getString("hash", null);
	}

	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void firstRunLoadsCatalogueAndAgreementEnablesEnter() throws Exception {
		final TalroNo activity = Robolectric.buildActivity(TalroNo.class).setup().get();
		Host.waitFor(() -> savedHash() != null);

		DbAdapter db = DbAdapter.getDbAdapter(activity);
		assertEquals(2, count(db.GetRegions()));
		assertEquals(3, count(db.GetActions(101)));
		// a company without description, regions and actions
		Cursor night = db.GetCompanyDetails(202);
		assertEquals("Night Cab", night.getString(0));
		assertNull(night.getString(1));
		night.close();

		Button enter = (Button) activity.findViewById(R.id.button_enter);
		assertFalse(enter.isEnabled());
		((CheckBox) activity.findViewById(R.id.checkbox_agreement)).setChecked(true);
		assertTrue(enter.isEnabled());
		enter.performClick();
		assertEquals(ActivityRegistration.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// the Enter button's event reaches the tracker
		Map<String, String> hit = GoogleAnalytics.HITS.get(GoogleAnalytics.HITS.size() - 1);
		assertEquals("Welcome", hit.get("&ec"));
		assertEquals(GA.BUTTON_PRESSED, hit.get("&ea"));
		assertEquals(GA.CONTINUE, hit.get("&el"));
		// the campaign set at the tracker's creation goes with it
		assertTrue(hit.get("&cn").contains("referrer="));
	}

	@Test
	public void unchangedCatalogueIsAnswered304AndKept() throws Exception {
		Robolectric.buildActivity(TalroNo.class).setup();
		Host.waitFor(() -> savedHash() != null);
		final String before = Host.standIn(API, "log");

		final TalroNo second = Robolectric.buildActivity(TalroNo.class).setup().get();
		Host.waitFor(() -> !Host.standIn(API, "log").equals(before));
		assertTrue(Host.standIn(API, "log").endsWith(" 304\"]"));
		Thread.sleep(300);
		shadowOf(second.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, count(DbAdapter.getDbAdapter(second).GetRegions()));
	}

	@Test
	public void errorStatusShowsTheErrorDialogWhoseExitFinishes() throws Exception {
		Host.standIn(API, "next-status?code=500");
		ActivityController<TalroNo> controller = Robolectric.buildActivity(TalroNo.class).setup();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		TalroNo activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.marker_progress).getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
