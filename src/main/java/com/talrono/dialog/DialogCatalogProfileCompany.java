/*
 * A full-screen, untitled, translucent dialog fragment showing one company's profile. It reads the
 * company id from its arguments and adds the company title from DbAdapter. It then adds one button
 * for each action row whose type is call, link or vtw; rows of any other type add nothing. A call
 * button checks the network and starts TalroNoCall for video or audio. A link button opens its
 * target with ACTION_VIEW. A vtw button starts ActivityMain. Each button closes the dialog after
 * it acts.
 */
package com.talrono.dialog;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.TalroNoCall;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.utils.Consts;
import com.talrono.catalog.utils.Utils;
import com.talrono.catalog.vms.ActivityMain;

public class DialogCatalogProfileCompany extends DialogFragment {

	private DbAdapter mDbAdapter;
	/**
	 * Stays 0 when the fragment has no arguments, and Bundle.getLong also returns 0 when "id" is
	 * absent.
	 */
	private long mCompanyId = 0;
	private String mCompanyName;
	private Typeface mTypefaceLight;
	private Typeface mTypefaceBold;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE,	android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.catalog_profile_company_dialog, null);
		LinearLayout company_profile = (LinearLayout) v.findViewById(R.id.company_profile);

		// The font asset paths come from string resources, and the typefaces are loaded again on
		// every view creation.
		mTypefaceLight = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));
		mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_bold));

		Bundle bundle = getArguments();
		if (null != bundle) {
			mCompanyId = bundle.getLong("id");
		}

		mDbAdapter = DbAdapter.getDbAdapter(getActivity());

		Cursor cursor = mDbAdapter.GetCompanyDetails(mCompanyId);

		TextView company_name = new TextView(getActivity());
		mCompanyName = cursor.getString(cursor.getColumnIndex("company_title"));
		// setPadding takes pixels, so this is 50 px above and below the title.
		company_name.setPadding(0, 50, 0, 50);
		// CENTER_HORIZONTAL (1) plus CENTER_VERTICAL (16) gives 17, the same as Gravity.CENTER,
		// because the two flags share no bits.
		company_name.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
		company_name.setText(mCompanyName);
		company_name.setTypeface(mTypefaceLight);
		company_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		company_name.setTextColor(getResources().getColor(R.color.black));
		company_profile.addView(company_name);
		// Closed right after the title is read, before the variable is reused for the actions
		// query.
		cursor.close();

		cursor = mDbAdapter.GetActions(mCompanyId);
		// With a null actions cursor, the dialog shows only the title and the cancel button.
		if (null != cursor) {
			for (int i = 0; i < cursor.getCount(); ++i) {
				cursor.moveToPosition(i);
				// Column 3 is read by position into a final local, so each click listener keeps
				// its own row's value. The listeners run after the cursor is closed at the end of
				// the loop.
				final String action = cursor.getString(3);
				if ("call".equals(cursor.getString(cursor.getColumnIndex("action_type")))) {
					View call = inflater.inflate(R.layout.catalog_item_button, null);
					Button button_call = (Button) call.findViewById(R.id.button);

					button_call.setTypeface(mTypefaceLight);
					button_call.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					button_call.setText(cursor.getString(cursor.getColumnIndex("action_title")));

					button_call.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Without a network, only the connection error dialog is shown and the
							// profile dialog stays open.
							if (Utils.checkNetwork(getActivity())) {
								// start call
								Intent intent = new Intent(getActivity(),
										TalroNoCall.class);
								// bundle data for the call activity
								Bundle bundle = new Bundle();
								bundle.putLong("company_id", mCompanyId);
								bundle.putString("call_link_id", action);

								bundle.putString("cl_server", Consts.CL_SERVER + Consts.AJAX_REQUEST);
								bundle.putString("cs_server", Consts.CS_SERVER);
								bundle.putString("op_server", Consts.CL_SERVER + Consts.WEBRTCPROXY_REQUEST);
								// When Utils.getNetworkClass returns true, the video chat activity
								// is started directly. Otherwise the audio-chat intent is handed
								// to Utils.showDilogWithoutVideo instead of being started here.
								if (Utils.getNetworkClass(getActivity())) {
									// start video chat
									bundle.putString("chat_type", "video_chat_start");
									intent.putExtras(bundle);
									startActivity(intent);
								} else {
									// start audio chat
									bundle.putString("chat_type", "audio_chat_start");
									intent.putExtras(bundle);
									Utils.showDilogWithoutVideo(getActivity(), intent);
								}
								// Runs in both chat branches once the intent has been dispatched.
								getDialog().cancel();
							} else {
								Utils.showDialogConnectionError(getActivity());
							}
						}
					});

					company_profile.addView(call);
				} else if ("link".equals(cursor.getString(cursor.getColumnIndex("action_type")))) {
					View link = inflater.inflate(R.layout.catalog_item_button, null);
					Button button_link = (Button) link.findViewById(R.id.button);

					button_link.setTypeface(mTypefaceLight);
					button_link.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					button_link.setText(cursor.getString(cursor.getColumnIndex("action_title")));

					button_link.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
							startActivity(browserIntent);
							// dismiss closes the dialog without firing a cancel listener, unlike
							// cancel, which the call and vtw buttons use.
							getDialog().dismiss();
						}
					});

					company_profile.addView(link);
				} else if ("vtw".equals(cursor.getString(cursor.getColumnIndex("action_type")))) {
					View vtw = inflater.inflate(R.layout.catalog_item_button, null);
					Button button_link = (Button) vtw.findViewById(R.id.button);

					button_link.setTypeface(mTypefaceLight);
					button_link.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					button_link.setText(cursor.getString(cursor.getColumnIndex("action_title")));

					button_link.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sends the same server keys as the call button, but uses "link_id" in
							// place of "call_link_id", adds the video message duration limit, and
							// has no network check.
							Intent intent = new Intent(getActivity(), ActivityMain.class);
							Bundle bundle = new Bundle();
							bundle.putLong("company_id", mCompanyId);
							bundle.putString("link_id", action);
							bundle.putString("cl_server", Consts.CL_SERVER + Consts.AJAX_REQUEST);
							bundle.putString("cs_server", Consts.CS_SERVER);
							bundle.putString("op_server", Consts.CL_SERVER + Consts.WEBRTCPROXY_REQUEST);
							bundle.putInt("video_message_max_duration", Utils.getVtwMaxDuration(getActivity()));
							intent.putExtras(bundle);
							startActivity(intent);
							getDialog().cancel();
						}
					});

					company_profile.addView(vtw);
				}
			}
			cursor.close();
		}

		// The cancel button comes from the inflated layout, not from the action rows, so it is
		// present even when there are no actions.
		Button button_cancel = (Button) v.findViewById(R.id.button_cancel);
		button_cancel.setTypeface(mTypefaceBold);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().cancel();
			}
		});

		return v;
	}

}
