/*
 * Builds a settings-style screen that lives inside a parent container fragment. It applies one
 * light typeface, loaded from assets, to its labels. The catalog and about entries open their
 * screens by asking the parent FragmentBaseContainer to swap in a new fragment. A switch mirrors
 * the stored vibration preference and writes every change straight back to Settings.
 */
package com.talrono.main.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.settings.Settings;

public class FragmentOtherTariff extends Fragment {

	private Typeface mTypefaceLight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with a null root, so the layout's root parameters are not resolved against
		// container; the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.fragment_other, null);

		mTypefaceLight = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));

		((TextView) v.findViewById(R.id.title)).setTypeface(mTypefaceLight);
		((TextView) v.findViewById(R.id.catalog)).setTypeface(mTypefaceLight);
		((TextView) v.findViewById(R.id.catalog_info)).setTypeface(mTypefaceLight);
		((TextView) v.findViewById(R.id.catalog)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FragmentBaseContainer) getParentFragment()).replaceFragment(new FragmentChoiceRegions(), true);
			}
		});

		((Switch) v.findViewById(R.id.vibration)).setChecked(Settings.getVibration(getActivity()));
		((Switch) v.findViewById(R.id.vibration)).setTypeface(mTypefaceLight);
		((TextView) v.findViewById(R.id.vibro_info)).setTypeface(mTypefaceLight);
		((Switch) v.findViewById(R.id.vibration)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved on each toggle; GcmIntentService reads the same setting when deciding
				// whether a chat notification vibrates.
				Settings.setVibration(getActivity(), isChecked);
			}
		});

		((TextView) v.findViewById(R.id.about)).setTypeface(mTypefaceLight);
		((TextView) v.findViewById(R.id.about)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FragmentBaseContainer) getParentFragment()).replaceFragment(new FragmentAbout(), true);
			}
		});

		return v;
	};
}
