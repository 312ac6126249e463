/*
 * First registration step: the user picks a country from a dialog and types a phone number into a
 * field prefilled with that country's code. Country name, code and typed text are kept in
 * TalroNo_Settings. They are written on focus loss, on pause and on country pick, and read back
 * into the views on resume and on focus. Continue, from the button or the keyboard's done action,
 * moves the activity to step 2 only when the field is longer than the code plus six characters.
 */
package com.talrono.registration.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.analytics.AnalyticsModule;
import com.talrono.analytics.GA;
import com.talrono.catalog.adapters.AdapterCountry;
import com.talrono.catalog.utils.Country;
import com.talrono.catalog.utils.Utils;
import com.talrono.registration.activity.ActivityRegistration;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.settings.Consts;

import java.util.ArrayList;

public class FragmentRegistrationStep1 extends Fragment {

	private Typeface mTypeface;
	private TextView mCountry;
	private EditText mPhone;
	private Button mDone;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_registration_step_1, null);

		AnalyticsModule.sendScreen(getActivity(), GA.SCREEN_REGISTRATION_1);

		mTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));

		((TextView) v.findViewById(R.id.title)).setTypeface(mTypeface);
		((TextView) v.findViewById(R.id.info)).setTypeface(mTypeface);

		mCountry = ((TextView) v.findViewById(R.id.country));
		mCountry.setTypeface(mTypeface);
		mCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogCountrySelect(getActivity(), mCountry, mPhone);
			}
		});

		mPhone = ((EditText) v.findViewById(R.id.phone));
		mPhone.setTypeface(mTypeface);
		mPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// On focus the field is refilled from settings and the watcher is attached, so
					// the watcher only guards edits while the field has focus.
					mPhone.setText(new StringBuilder().append(TalroNo_Settings.getCountryCode(getActivity())).append(TalroNo_Settings.getPhoneNumber(getActivity())).toString());
					mPhone.setSelection(mPhone.getText().toString().length());
					mPhone.addTextChangedListener(mTextWatcher);
				} else {
					mPhone.removeTextChangedListener(mTextWatcher);
					// kept, as onPause keeps it, so the refill on the next focus shows what was typed
					if (getActivity() != null)
						TalroNo_Settings.setPhoneNumber(getActivity(), mPhone.getText().toString());
				}
			}
		});
		mPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Example: code "+7" gives len 8, so at least nine characters, the code plus
					// seven more, are needed to continue.
					int len = TalroNo_Settings.getCountryCode(getActivity()).length() + 6;
					if (mPhone.getText().toString().length() > len) {
						((ActivityRegistration) getActivity()).selectItem(Consts.FRAGMENT_REGISTRATION_STEP_2);
					}
				} 
				// Returns true for every action, so the keyboard's own handling of done does not
				// run.
				return true;
			}
		});

		mDone = (Button) v.findViewById(R.id.button_continue);
		mDone.setTypeface(mTypeface);
		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int len = TalroNo_Settings.getCountryCode(getActivity()).length() + 6;
				if (mPhone.getText().toString().length() > len) {
					AnalyticsModule.sendButtonContinue(getActivity(), GA.SCREEN_REGISTRATION_1);
					((ActivityRegistration) getActivity()).selectItem(Consts.FRAGMENT_REGISTRATION_STEP_2);
				}

			}
		});

		// Touching empty space in the layout hides the keyboard.
		v.setOnTouchListener(mHideKeyboard);

		return v;
	};

	private View.OnTouchListener mHideKeyboard = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// The event goes to the view's own handler first, and true is returned so the touch is
			// always consumed.
			v.onTouchEvent(event);
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return true;
		}
	};

	@Override
	public void onPause() {
		super.onPause();

		if (getActivity() != null) {
			// Stores the field's text as it stands, so it survives leaving the screen for step 2.
			TalroNo_Settings.setPhoneNumber(getActivity(), mPhone.getText().toString());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			mCountry.setText(TalroNo_Settings.getCountryName(getActivity()));

			// The country code and the stored number are joined into the field, and the cursor is
			// placed at the end.
			mPhone.setText(new StringBuilder().append(TalroNo_Settings.getCountryCode(getActivity())).append(TalroNo_Settings.getPhoneNumber(getActivity())).toString());
			mPhone.setSelection(mPhone.getText().toString().length());
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int len = s.length();
			int c_len = TalroNo_Settings.getCountryCode(getActivity()).length();
			// Example: with code "+44" (3 chars), deleting one character from "+44" leaves "+4",
			// whose length 2 is below 3, so the field is reset to "+44" with the cursor at the
			// end; digits typed after the code are not touched.
			if (len < c_len && before == 1) {
				mPhone.setText(TalroNo_Settings.getCountryCode(getActivity()));
				mPhone.setSelection(mPhone.getText().toString().length());
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Builds a list dialog of countries; picking one shows its name, puts its code alone into the
	 * phone field, saves both to settings and closes the dialog.
	 */
	private void showDialogCountrySelect(final Context context, final View countryView, final View phoneView) {
		final ListView list = new ListView(context);
		list.setFastScrollAlwaysVisible(true);
		// load country list
		final ArrayList<Country> countries = Utils.LoadCountryCodes(context, true);
		AdapterCountry<Country> adapter = new AdapterCountry<Country>(context, android.R.layout.simple_list_item_1, android.R.id.text1, countries);

		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.str_dialog_title_select_code_country).setView(list);

		final AlertDialog dialog = builder.create();

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Country c = countries.get(position);
				((TextView) countryView).setText(c.getCountryName());
				((EditText) phoneView).setText(c.getCountryCode());
				((EditText) phoneView).setSelection(mPhone.getText().toString().length());
				// Saved immediately, so the length check for continuing uses the new code's
				// length.
				TalroNo_Settings.setCountryName(context, c.getCountryName());
				TalroNo_Settings.setCountryCode(context, c.getCountryCode());
				dialog.cancel();
			}
		});

		dialog.show();
	}
}
