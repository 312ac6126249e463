package com.talrono.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.talrono.Host;
import com.talrono.R;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.fragments.FragmentCatalog;
import com.talrono.catalog.fragments.FragmentCompanies;
import com.talrono.catalog.fragments.FragmentRegistrationCompanyStep1;
import com.talrono.main.activity.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	private ActivityController<ActivityMain> mController;
	private ActivityMain mMain;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		Host.catalogue();
		mController = Robolectric.buildActivity(ActivityMain.class).setup();
		mMain = mController.get();
	}

	private Fragment shown() {
		shadowOf(mMain.getMainLooper()).idle();
		Fragment tab = mMain.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAB_TALRONO);
		return tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
	}

	private GridView grid() {
		return (GridView) shown().getView().findViewById(R.id.grid);
	}

	private static void set(View row, String value) {
		((TextView) row.findViewById(R.id.value)).setText(value);
	}

	/** Opens the category at this position of the catalogue grid. */
	private void openCategory(int position) {
		grid().performItemClick(null, position, 0);
	}

	@Test
	public void browsesTheChosenRegionsDownToACompanysActions() throws Exception {
		DbAdapter.getDbAdapter(mMain).SetRegionSwitch("spb", 0);
		mController.recreate();
		mMain = mController.get();
		openCategory(0);
		assertTrue(shown() instanceof FragmentCompanies);
		// the "add company" tile and North Bank; River Bank is in spb only
		assertEquals(2, grid().getAdapter().getCount());

		View tile = grid().getAdapter().getView(1, null, grid());
		tile.findViewById(R.id.image).performClick();
		shadowOf(mMain.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("company_id");
		ViewGroup actions = (ViewGroup) dialog.getDialog().findViewById(R.id.company_profile);
		assertEquals("North Bank", ((TextView) actions.getChildAt(0)).getText().toString());
		assertEquals(4, actions.getChildCount());
		Button link = (Button) actions.getChildAt(2).findViewById(R.id.button);
		assertEquals("Web site", link.getText().toString());
		link.performClick();
		Intent view = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://api.vc.service.example/companies/101.html", view.getDataString());
	}

	@Test
	public void backPopsInsideTheTabBeforeLeaving() {
		openCategory(1);
		assertTrue(shown() instanceof FragmentCompanies);
		mMain.onBackPressed();
		assertTrue(shown() instanceof FragmentCatalog);
		assertTrue(!mMain.isFinishing());
		mMain.onBackPressed();
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void registersACompanyInThreeSteps() throws Exception {
		openCategory(0);
		grid().getAdapter().getView(0, null, grid()).performClick();
		View step = shown().getView();
		assertTrue(shown() instanceof FragmentRegistrationCompanyStep1);

		set(step.findViewById(R.id.company_country), "Russia");
		set(step.findViewById(R.id.company_name), "Sunrise");
		set(step.findViewById(R.id.company_category), "Bakery");
		set(step.findViewById(R.id.company_web), "sunrise.example/?from=app");
		set(step.findViewById(R.id.company_employees), "11 - 50");
		set(step.findViewById(R.id.company_operators), "1 - 5");
		step.findViewById(R.id.button_next).performClick();
		// the city is missing: the step stays with the field marked
		assertTrue(shown() instanceof FragmentRegistrationCompanyStep1);
		EditText city = (EditText) step.findViewById(R.id.company_city).findViewById(R.id.value);
		assertEquals(R.drawable.catalog_edit_pink_type_1, shadowOf(city.getBackground()).getCreatedFromResId());
		city.setText("Moscow");
		step.findViewById(R.id.button_next).performClick();

		step = shown().getView();
		set(step.findViewById(R.id.contact_family_name), "Petrova");
		set(step.findViewById(R.id.contact_given_name), "Olga");
		set(step.findViewById(R.id.contact_position), "Manager");
		set(step.findViewById(R.id.contact_work_phone), "+74951234567");
		set(step.findViewById(R.id.contact_mobile_phone), "+79161234567");
		set(step.findViewById(R.id.contact_email), "olga@sunrise.com");
		step.findViewById(R.id.button_next).performClick();

		step = shown().getView();
		for (int row : new int[] {R.id.test_computer, R.id.test_webcam, R.id.test_headset}) {
			((CheckBox) step.findViewById(row).findViewById(R.id.button_yes)).setChecked(true);
		}
		((CheckBox) step.findViewById(R.id.test_connection).findViewById(R.id.button_no)).setChecked(true);
		set(step.findViewById(R.id.test_date), "15.01.2027");
		((CheckBox) step.findViewById(R.id.checkbox_agreement)).setChecked(true);
		step.findViewById(R.id.button_send).performClick();

		Host.waitFor(() -> shown() instanceof FragmentCatalog);
		JSONArray records = new JSONArray(Host.standIn("api.vc.service.example", "records"));
		JSONObject form = records.getJSONObject(records.length() - 1).getJSONObject("company_registration");
		assertEquals(19, form.length());
		assertEquals("Sunrise", form.getString("company"));
		// a '?' in a field stays in that field
		assertEquals("sunrise.example/?from=app", form.getString("website"));
		assertEquals("11 - 50", form.getString("employees_count"));
		assertEquals("olga@sunrise.com", form.getString("email"));
		assertEquals("0", form.getString("have_2mbs_internet"));
		assertEquals("15.01.2027", form.getString("trial_start_date"));
	}
}
