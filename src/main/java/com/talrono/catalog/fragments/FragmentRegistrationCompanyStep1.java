/*
 * Sets a label on each of seven included rows and wires its value view. Country, employees and
 * operators open Utils selection dialogs, and the text fields clear their error mark when touched.
 * Next runs all seven checks; only when none fail does it store the joined values in mParam and
 * ask the parent FragmentBaseContainer to show step two with them. When the fragment resumes after
 * mParam has been set, the fields are refilled from it.
 */
package com.talrono.catalog.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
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
import com.talrono.catalog.utils.Consts;
import com.talrono.catalog.utils.Utils;
import com.talrono.main.fragment.FragmentBaseContainer;

/**
 * First registration step: collects seven company fields, checks them, and passes them joined by
 * Consts.PARAM_SEPARATOR to step two.
 */
public class FragmentRegistrationCompanyStep1 extends Fragment {

	/**
	 * Null until Next passes validation; onResume treats null as nothing to restore.
	 */
	private StringBuilder mParam;

	private TextView mCompanyCountry;
	private EditText mCompanyCity;
	private EditText mCompanyName;
	private EditText mCompanyCategory;
	private EditText mCompanyWeb;
	private TextView mCompanyEmployees;
	private TextView mCompanyOperators;
	
	private Typeface mTypeface;
	
	/**
	 * Returning true consumes the touch, so the event is first passed to the view's own
	 * onTouchEvent; without that step the Next button would stop registering clicks. The keyboard
	 * is then hidden for the touched view's window.
	 */
	private View.OnTouchListener mHideKeyboard = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.onTouchEvent(event);
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
  };
  
  /**
   * Returns false so the touch still reaches the field, which can then take focus and open the
   * keyboard once its error mark is cleared.
   */
  private View.OnTouchListener mClearError = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Utils.resetError(getActivity(), v);
            return false;
        }
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.catalog_fragment_registration_company_step1, null);
		
		// Loaded once from assets and used only for the title in onResume.
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));
		
		// Each row is an included layout holding a name label and a value view, so every lookup
		// goes through the row id before the shared name or value id.
		TextView company_country = (TextView)v.findViewById(R.id.company_country).findViewById(R.id.name);
		company_country.setText(getString(R.string.catalog_str_company_country));

		TextView company_city = (TextView)v.findViewById(R.id.company_city).findViewById(R.id.name);
		company_city.setText(getString(R.string.catalog_str_company_city));
		
		TextView company_name = (TextView)v.findViewById(R.id.company_name).findViewById(R.id.name);
		company_name.setText(getString(R.string.catalog_str_company_name));

		TextView company_category = (TextView)v.findViewById(R.id.company_category).findViewById(R.id.name);
		company_category.setText(getString(R.string.catalog_str_company_category));
	
		TextView company_web = (TextView)v.findViewById(R.id.company_web).findViewById(R.id.name);
		company_web.setText(getString(R.string.catalog_str_company_web));
			
		TextView company_employees = (TextView)v.findViewById(R.id.company_employees).findViewById(R.id.name);
		company_employees.setText(getString(R.string.catalog_str_company_employees));
		
		TextView company_operators = (TextView)v.findViewById(R.id.company_operators).findViewById(R.id.name);
		company_operators.setText(getString(R.string.catalog_str_company_operators));
		
		mCompanyCountry = (TextView)v.findViewById(R.id.company_country).findViewById(R.id.value);
		// Country is not typed: a click hands mCompanyCountry to the Utils country dialog.
		mCompanyCountry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Utils.showDialogCountrySelect(getActivity(), mCompanyCountry, false);
			}
		});
		

		mCompanyCity = (EditText)v.findViewById(R.id.company_city).findViewById(R.id.value);
		mCompanyCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mCompanyCity.setOnTouchListener(mClearError);
		
		mCompanyName = (EditText)v.findViewById(R.id.company_name).findViewById(R.id.value);
		mCompanyName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Only the name field asks for a Done key; the other fields keep the keyboard's default
		// action.
		mCompanyName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mCompanyName.setOnTouchListener(mClearError);

		mCompanyCategory = (EditText)v.findViewById(R.id.company_category).findViewById(R.id.value);
		mCompanyCategory.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mCompanyCategory.setHint(R.string.catalog_str_hint_company_category);
		
		mCompanyWeb = (EditText)v.findViewById(R.id.company_web).findViewById(R.id.value);
		// The URI variation gives a keyboard suited to web addresses; isUrlValid checks the text
		// on Next.
		mCompanyWeb.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		mCompanyWeb.setHint(R.string.catalog_str_hint_company_web);
		mCompanyWeb.setOnTouchListener(mClearError);
		
		mCompanyEmployees = (TextView)v.findViewById(R.id.company_employees).findViewById(R.id.value);
		mCompanyEmployees.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Utils.showDialogSelectRange(getActivity(), mCompanyEmployees, false);
			}
		});
		
		// Employees and operators use the same range dialog and differ only in its last argument,
		// false for employees and true here.
		mCompanyOperators = (TextView)v.findViewById(R.id.company_operators).findViewById(R.id.value);
		mCompanyOperators.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Utils.showDialogSelectRange(getActivity(), mCompanyOperators, true);
			}
		});
		
		Button button_next = (Button)v.findViewById(R.id.button_next);
		button_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every check runs with no early exit, so each invalid field is marked in one
				// pass; error only counts the failures, and any non-zero count stops here.
				int error = 0;
				
				if (!Utils.isTextViewValid(getActivity(), mCompanyCountry, 3))
					error++;
				
				if (!Utils.isEditTextValid(getActivity(), mCompanyCity, 1))
					error++;
				
				if (!Utils.isEditTextValid(getActivity(), mCompanyName, 2))
					error++;
				
				
				if (!Utils.isEditTextValid(getActivity(), mCompanyCategory, 1))
					error++;
				
				if (!Utils.isUrlValid(getActivity(), mCompanyWeb))
					error++;
				
				if (!Utils.isTextViewValid(getActivity(), mCompanyEmployees, 1))
					error++;
				
				if (!Utils.isTextViewValid(getActivity(), mCompanyOperators, 1))
					error++;
				
				if (error == 0) {
					// Fields are joined with a separator that no field holds, so a '?' typed into a
					// field, as in a web address, stays in its own field.
					mParam = new StringBuilder(mCompanyCountry.getText().toString())
										.append(Consts.PARAM_SEPARATOR)
										.append(mCompanyCity.getText().toString())
										.append(Consts.PARAM_SEPARATOR)
										.append(mCompanyName.getText().toString())
										.append(Consts.PARAM_SEPARATOR)
										.append(mCompanyCategory.getText().toString())
										.append(Consts.PARAM_SEPARATOR)
										.append(mCompanyWeb.getText().toString())
										.append(Consts.PARAM_SEPARATOR)
										.append(mCompanyEmployees.getText().toString())
										.append(Consts.PARAM_SEPARATOR)
										.append(mCompanyOperators.getText().toString());
					
					// The parent fragment must be a FragmentBaseContainer or the cast throws; step
					// two receives the joined string under the "param" key.
					if (getActivity() != null) {
						Bundle args = new Bundle();
						Fragment fragment = new FragmentRegistrationCompanyStep2();
						args.putString("param", mParam.toString());
						fragment.setArguments(args);
						
						((FragmentBaseContainer)getParentFragment()).replaceFragment(fragment, true);
					}
					
				}
			}
		});
		
		// Both the button and the root view hide the keyboard on touch, so tapping Next or empty
		// space dismisses it.
		button_next.setOnTouchListener(mHideKeyboard);
		
		v.setOnTouchListener(mHideKeyboard);
		
		return v;
	}
	
	/**
	 * getView is non-null here because onCreateView returned the root. The title is looked up in
	 * it on every resume and given the light typeface.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (getActivity() != null)  {
			((TextView)getView().findViewById(R.id.title)).setText(getString(R.string.catalog_str_fragment_company_registartion));
			((TextView)getView().findViewById(R.id.title)).setTypeface(mTypeface);
			
			// Values go back in the order they were joined, from country at index 0 to operators
			// at index 6.
			if (mParam != null) {
				// Example: "A|B|C|D|E|F|G", | standing for the separator, splits into seven parts,
				// index 0 to 6; trailing empty parts are dropped by split, so an empty last field
				// makes index 6 throw.
				mCompanyCountry.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[0]);
				mCompanyCity.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[1]);
				mCompanyName.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[2]);
				mCompanyCategory.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[3]);
				mCompanyWeb.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[4]);
				mCompanyEmployees.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[5]);
				mCompanyOperators.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[6]);
			}
			
		}
	}

}
