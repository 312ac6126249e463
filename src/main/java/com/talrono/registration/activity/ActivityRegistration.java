/*
 * Hosts the two-step registration flow in one container and tracks the visible step in
 * mCurrentFragment. Each step is pushed on the back stack under its step number, so back
 * navigation can restore that value.
 */
package com.talrono.registration.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import com.talrono.R;
import com.talrono.registration.fragment.FragmentRegistrationStep1;
import com.talrono.registration.fragment.FragmentRegistrationStep2;
import com.talrono.settings.Consts;

public class ActivityRegistration extends FragmentActivity {

	/**
	 * -1 until onCreate selects step 1.
	 */
	private int mCurrentFragment = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_registration);

		selectItem(Consts.FRAGMENT_REGISTRATION_STEP_1);
	}

	public void selectItem(final int position) {
		Fragment fragment = null;
		switch (position) {
		case Consts.FRAGMENT_REGISTRATION_STEP_1:
			fragment = new FragmentRegistrationStep1();
			break;
		case Consts.FRAGMENT_REGISTRATION_STEP_2:
			fragment = new FragmentRegistrationStep2();
			break;
		}

		/* Replace fragment */
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.fragment_container, fragment);
		// The entry name is the step number as text; onBackPressed parses it back with
		// Integer.valueOf.
		fTrans.addToBackStack(String.valueOf(position));
		fTrans.commit();

		mCurrentFragment = position;
	}
	
	@Override
	public void onBackPressed() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		}
		
		// On step 1 the activity is finished before the back stack is popped, so back leaves
		// registration.
		if (mCurrentFragment == Consts.FRAGMENT_REGISTRATION_STEP_1) {
			this.finish();
		}
		super.onBackPressed();

		FragmentManager fm = getSupportFragmentManager();
		// Read after the pop, so the top entry is the step now shown; e.g. going back from step 2
		// leaves entry "1" and sets mCurrentFragment to 1.
		int count = fm.getBackStackEntryCount() - 1;

		if (count >= 0) {
			FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(count);
			mCurrentFragment = Integer.valueOf(backEntry.getName());
		}
	}
}
