/*
 * Lists the regions returned by the catalog database through AdapterChoiceRegions, under a title
 * set in the light font loaded from the assets.
 */
package com.talrono.main.fragment;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.adapters.AdapterChoiceRegions;
import com.talrono.catalog.data.DbAdapter;

public class FragmentChoiceRegions extends Fragment {
	
	private Typeface				mTypefaceLight;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.catalog_fragment_choice_region, null);
		

		mTypefaceLight = Typeface.createFromAsset(getActivity().getAssets(), this.getString(R.string.helvetica_light));

	    ((TextView) v.findViewById(R.id.title)).setTypeface(mTypefaceLight);
	    
	    DbAdapter mDbAdapter = DbAdapter.getDbAdapter(getActivity());
	    
	    // The region cursor goes straight to the adapter, which supplies the list rows from it;
	    // this method does not close it.
	    Cursor c = mDbAdapter.GetRegions();
	    
	 // create the adapter
	 	AdapterChoiceRegions adapter = new AdapterChoiceRegions(getActivity(), c);
	 	
		ListView list = (ListView) v.findViewById(R.id.list);
	    list.setAdapter(adapter);
		return v;
	}
	
}
