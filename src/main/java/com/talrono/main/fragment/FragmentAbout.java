package com.talrono.main.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.utils.Utils;

/**
 * About fragment
 *
 */
public class FragmentAbout extends Fragment {
	
	private Typeface mTypefaceLight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.catalog_fragment_about, null);
		
		// Created from the asset on every onCreateView, so each new view gets its own typeface
		// instance.
		mTypefaceLight = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setTypeface(mTypefaceLight);
		TextView version = (TextView) view.findViewById(R.id.version);
		version.setTypeface(mTypefaceLight);
		((TextView) view.findViewById(R.id.version)).setText(getString(R.string.catalog_str_about_version) + " " + Utils.getVersion(getActivity()));
		TextView user_agreement = (TextView) view.findViewById(R.id.user_agreement);
		user_agreement.setTypeface(mTypefaceLight);
		((TextView) view.findViewById(R.id.user_agreement)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A click can arrive after the fragment has been detached, when getActivity()
				// returns null.
				if (getActivity() != null) {
					Utils.showDialogUserAgreements(getActivity(), null);
				}
			}
		});
		TextView copyrights = (TextView) view.findViewById(R.id.copyrights);
		copyrights.setTypeface(mTypefaceLight);
		
		return view;
	}
	
}
