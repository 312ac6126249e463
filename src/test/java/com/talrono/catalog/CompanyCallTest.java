package com.talrono.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrono.Host;
import com.talrono.R;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.fragments.FragmentTimeline;
import com.talrono.dialog.DialogCatalogProfileCompany;
import com.talrono.main.activity.ActivityMain;
import com.talrono.main.fragment.FragmentBaseContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CompanyCallTest {

	private static final String CENTRE = "cl.vc.service.example";

	private ActivityMain mMain;
	private TalroNoCall mCall;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		Host.catalogue();
		mMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		Host.standIn(CENTRE, "operators?online=1&answer=1");
	}

	/**
	 * Calls North Bank from its dialog, as the catalogue does; the call is audio here, on a
	 * connected network that is not yet the active one.
	 */
	private void call() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		DialogCatalogProfileCompany dialog = new DialogCatalogProfileCompany();
		Bundle args = new Bundle();
		args.putLong("id", 101);
		dialog.setArguments(args);
		dialog.show(mMain.getSupportFragmentManager(), "company_id");
		shadowOf(mMain.getMainLooper()).idle();
		ViewGroup actions = (ViewGroup) dialog.getDialog().findViewById(R.id.company_profile);
		actions.getChildAt(1).findViewById(R.id.button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(mMain.getMainLooper()).idle();
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		mCall = Robolectric.buildActivity(TalroNoCall.class, intent).setup().get();
	}

	private void waitShown(final int id) throws Exception {
		Host.waitFor(() -> mCall.findViewById(id).isShown());
	}

	private JSONObject lastCall() throws Exception {
		JSONArray calls = new JSONArray(Host.standIn(CENTRE, "calls"));
		return calls.getJSONObject(calls.length() - 1);
	}

	private static void push(String event) throws Exception {
		Host.standIn(CENTRE, "push", event);
	}

	@Test
	public void callsTheOperatorsThenRates() throws Exception {
		call();
		waitShown(R.id.call_screen);
		Host.waitFor(() -> lastCall().getInt("candidates") > 0);
		assertTrue(lastCall().getString("offer").contains("m=audio"));
		assertEquals("audio_chat_start", lastCall().getString("chat_type"));
		assertEquals("calllink:101".split(":")[1], lastCall().getString("link"));

		waitShown(R.id.cell_dialpad);
		ViewGroup pad = (ViewGroup) mCall.findViewById(R.id.pad);
		pad.getChildAt(4).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1100);
		shadowOf(mCall.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(((TextView) mCall.findViewById(R.id.audio_chat_operator)).getText().toString().endsWith("Anna"));

		mCall.findViewById(R.id.button_stop_call).performClick();
		waitShown(R.id.rating_screen);
		mCall.findViewById(R.id.toggle_button_rate_one).performClick();
		mCall.findViewById(R.id.toggle_button_rate_two).performClick();
		mCall.findViewById(R.id.toggle_button_rate_three).performClick();
		mCall.findViewById(R.id.button_estimate).performClick();
		assertTrue(mCall.isFinishing());
		Host.waitFor(() -> lastCall().getJSONArray("commands").length() == 3);

		JSONArray commands = lastCall().getJSONArray("commands");
		assertEquals("dtmf", commands.getJSONObject(0).getString("action"));
		assertEquals("5", commands.getJSONObject(0).getString("tone"));
		assertEquals("bye", commands.getJSONObject(1).getString("action"));
		assertEquals("3", commands.getJSONObject(2).getString("rate"));
		Cursor history = DbAdapter.getDbAdapter(mMain).GetHistoryAllItems();
		assertEquals("out_call", history.getString(history.getColumnIndex("history_call_type")));
		assertTrue(history.getLong(history.getColumnIndex("history_duration")) > 0);
		history.close();
	}

	@Test
	public void answersTheOperatorsDataRequest() throws Exception {
		call();
		waitShown(R.id.call_screen);
		push("{\"event\":\"get_data\",\"name\":\"Contract number\",\"flag\":true}");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Contract number".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("A-1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> lastCall().getJSONArray("commands").length() == 1);
		JSONObject answer = lastCall().getJSONArray("commands").getJSONObject(0);
		assertEquals("get_data", answer.getString("action"));
		assertEquals("Contract number", answer.getString("name"));
		assertEquals("A-1234", answer.getString("value"));
	}

	@Test
	public void noOperatorsOnlineShowsTheFailureScreenWithoutRating() throws Exception {
		Host.standIn(CENTRE, "operators?online=0");
		call();
		waitShown(R.id.failure_screen);
		assertEquals("No operators are online", ((TextView) mCall.findViewById(R.id.failure)).getText().toString());
		assertTrue(mCall.findViewById(R.id.button_video_message_fs).isShown());
		assertFalse(mCall.findViewById(R.id.rating_screen).isShown());
	}

	@Test
	public void theHistoryTimelineListsTheCallsPushedItems() throws Exception {
		// an earlier call to a company that the catalogue no longer has
		DbAdapter.getDbAdapter(mMain).AddHistoryItem(999, "calllink:999", "Closed Shop", 0, "", "", "", "out_call");
		call();
		waitShown(R.id.call_screen);
		push("{\"event\":\"send_data\",\"type\":\"TEXT\",\"content\":\"Your contract is ready\"}");
		push("{\"event\":\"send_data\",\"type\":\"IMAGE\",\"content\":\"https://api.vc.service.example/icons/contract.png\"}");
		final ListView timeline = (ListView) mCall.findViewById(R.id.list_timeline);
		Host.waitFor(() -> timeline.getAdapter().getCount() == 2);
		mCall.findViewById(R.id.button_stop_call).performClick();
		Host.waitFor(() -> mCall.isFinishing() || mCall.findViewById(R.id.rating_screen).isShown());

		// catalogue tab: history, the company, its call
		mMain.findViewById(R.id.button_history).performClick();
		FragmentBaseContainer tab = (FragmentBaseContainer) mMain.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAB_TALRONO);
		for (int step = 0; step < 2; step++) {
			ListView list = (ListView) tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout).getView().findViewById(R.id.list);
			if (step == 0) {
				assertNotNull(list.getAdapter().getView(1, null, list));
			}
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		}
		View shown = tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout).getView();
		assertTrue(tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout) instanceof FragmentTimeline);
		assertEquals(2, ((ListView) shown.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void aLongHistoryIsReadToItsEnd() throws Exception {
		DbAdapter db = DbAdapter.getDbAdapter(mMain);
		// more than one cursor window of history
		String label = new String(new char[256 * 1024]).replace('\0', 'x');
		for (int i = 0; i < 16; i++) {
			db.AddHistoryItem(101, "calllink:101", label + i, i, "", "", "", "out_call");
		}
		Cursor history = db.GetHistoryAllItems();
		int rows = 1;
		while (history.moveToNext()) {
			rows++;
		}
		history.close();
		assertEquals(16, rows);
	}
}
