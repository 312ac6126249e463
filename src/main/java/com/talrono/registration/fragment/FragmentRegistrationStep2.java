/*
 * Second registration step: creating the view asks the shared TalroNo_Registration instance to
 * send a code to the stored country code plus phone number. A progress dialog stays up until a
 * callback arrives. The user enters the code and confirms from the keyboard or the button, which
 * submits it with the device id. This fragment is the registration observer, and its three
 * callbacks hide the dialog on the UI thread. The info callback also stores jid, salt, pin and a
 * link taken from the jid, then starts the main activity and closes registration.
 */
package com.talrono.registration.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.analytics.AnalyticsModule;
import com.talrono.analytics.GA;
import com.talrono.dialog.DialogProgress;
import com.talrono.main.activity.ActivityMain;
import com.talrono.registration.activity.ActivityRegistration;
import com.talrono.sdk.registration.TalroNo_Registration;
import com.talrono.sdk.settings.TalroNo_Settings;

public class FragmentRegistrationStep2 extends Fragment implements TalroNo_Registration.OnRegistration {

	private Typeface mTypeface;
	private Button mGetCode;
	private EditText mCode;
	private Button mDone;
	
	/**
	 * Obtained from a static accessor when the fragment is constructed; setObserver later routes
	 * results to this fragment.
	 */
	private TalroNo_Registration mRegistration = TalroNo_Registration.getRegistration();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_registration_step_2, null);

		AnalyticsModule.sendScreen(getActivity(), GA.SCREEN_REGISTRATION_2);
		
		// The observer is set before the request is sent, so the reply reaches this fragment.
		mRegistration.setObserver(this);
		mRegistration.getRegistrationCode(new StringBuilder().append(TalroNo_Settings.getCountryCode(getActivity())).append(TalroNo_Settings.getPhoneNumber(getActivity())).toString(), 
				TalroNo_Settings.getUserName(getActivity()),TalroNo_Settings.getDeviceId(getActivity()));
		DialogProgress.show(getActivity());
		
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));

		((TextView) v.findViewById(R.id.notice)).setTypeface(mTypeface);
		((TextView) v.findViewById(R.id.title)).setTypeface(mTypeface);
		((TextView) v.findViewById(R.id.info)).setTypeface(mTypeface);
		
		((TextView) v.findViewById(R.id.info)).setText(String.format(getString(R.string.str_message_send_code),new StringBuilder().append(TalroNo_Settings.getCountryCode(getActivity())).append(TalroNo_Settings.getPhoneNumber(getActivity())).toString()));
		
		mCode = (EditText) v.findViewById(R.id.code);
		mCode.setTypeface(mTypeface);
		mCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (mCode.getText().toString().length() > 0) {
						DialogProgress.show(getActivity());
						mRegistration.setRegistrationCode(TalroNo_Settings.getDeviceId(getActivity()), mCode.getText().toString());
					}	
				}
				// Returning false leaves the keyboard's own done handling in place.
				return false;
			}
		});

		mGetCode = (Button) v.findViewById(R.id.button_get_code);
		mGetCode.setTypeface(mTypeface);
		mGetCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsModule.sendButtonGetCode(getActivity(), GA.SCREEN_REGISTRATION_2);
				// Resends using the same number, name and device id as the initial request.
				mRegistration.getRegistrationCode(new StringBuilder().append(TalroNo_Settings.getCountryCode(getActivity())).append(TalroNo_Settings.getPhoneNumber(getActivity())).toString(), 
						TalroNo_Settings.getUserName(getActivity()),TalroNo_Settings.getDeviceId(getActivity()));
				DialogProgress.show(getActivity());
			}
		});
		
		
		mDone = (Button) v.findViewById(R.id.button_enter);
		mDone.setTypeface(mTypeface);
		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty code is ignored and no request is sent.
				if (mCode.getText().toString().length() > 0) {
					mRegistration.setRegistrationCode(TalroNo_Settings.getDeviceId(getActivity()), mCode.getText().toString());
					AnalyticsModule.sendButtonContinue(getActivity(), GA.SCREEN_REGISTRATION_2);
				}
			}
		});
		
		v.setOnTouchListener(mHideKeyboard);
		return v;
	};
	
	private View.OnTouchListener mHideKeyboard = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			v.onTouchEvent(event);
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return true;
		}
	};

	@Override
	public void onRegistrationError(String error) {
		// Nothing is done once the fragment has no activity; otherwise the dialog is hidden on the
		// UI thread, whichever thread called back.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogProgress.hide();
				}
			});
		}
	}

	@Override
	public void onRegistrationCode() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogProgress.hide();
				}
			});
		}
	}

	@Override
	public void onRegistrationInfo(final String salt, final String jid) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogProgress.hide();
					TalroNo_Settings.setUserJid(getActivity(), jid);
					TalroNo_Settings.setSalt(getActivity(), salt);
					// The pin saved is whatever is in the code field at the moment the reply is
					// handled.
					TalroNo_Settings.setPin(getActivity(), mCode.getText().toString());
					String link = jid.split("@")[1].split("\\.")[0];
					TalroNo_Settings.setLink(getActivity(), link);
					// Starts the main screen and then finishes the host activity, ending
					// registration.
					startActivity(new Intent(getActivity(), ActivityMain.class));
					((ActivityRegistration) getActivity()).finish();
				}
			});
		}
	}
}
