/*
 * Shows the catalog's category grid. onCreateView copies the tags of the selected regions into a
 * list, asks DbAdapter for the categories that match those tags and gives that cursor to
 * AdapterCatalog. Tapping a cell reads the category _id at that position from the same cursor and
 * opens FragmentCompanies through the parent FragmentBaseContainer. The history button opens
 * FragmentHistory in the same way. onResume sets the shared title view's text and typeface.
 */
package com.talrono.catalog.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.analytics.AnalyticsModule;
import com.talrono.analytics.GA;
import com.talrono.catalog.adapters.AdapterCatalog;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.main.fragment.FragmentBaseContainer;

import java.util.ArrayList;

public class FragmentCatalog extends Fragment {

    private final boolean DEBUG = true;
    private final String TAG = "FragmentCatalog";

    private Typeface mTypeface;

    private GridView mGrid;
    private AdapterCatalog mAdapter;
    private DbAdapter mDbAdapter;

    @Override
    public void onResume() {
        super.onResume();
        // The title is only updated while the fragment is attached to an activity.
        if (getActivity() != null) {
            ((TextView) getView().findViewById(R.id.title)).setText(getString(R.string.str_tab_talrono));
            ((TextView) getView().findViewById(R.id.title)).setTypeface(mTypeface);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView " + TAG);

        AnalyticsModule.sendScreen(getActivity(), GA.SCREEN_CATALOG);

        View v = inflater.inflate(R.layout.catalog_layout_grid, null);
        // The typeface is loaded from the asset path held in the helvetica_light string; onResume
        // reads this field, and onCreateView runs before onResume in the fragment lifecycle.
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));
        mDbAdapter = DbAdapter.getDbAdapter(getActivity());
        Cursor region_tag = mDbAdapter.GetSelectRegions();
        ArrayList<String> tags = new ArrayList<String>();

        // With no selected regions the loop is skipped and the tag list stays empty; otherwise the
        // values are read starting from the cursor's current position.
        if (region_tag.getCount() > 0) {
            do {
                tags.add(region_tag.getString(region_tag.getColumnIndex("region_tag")));
            } while (region_tag.moveToNext());
        }

        // The region cursor is closed once its tags are copied; the categories cursor c stays open
        // because the adapter and the click listener keep reading it.
        region_tag.close();

        Cursor c = mDbAdapter.GetCategories(tags);

        View history = v.findViewById(R.id.button_history);
        history.setVisibility(View.VISIBLE);
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FragmentBaseContainer) getParentFragment()).replaceFragment(new FragmentHistory(), true);
            }
        });

        mGrid = (GridView) v.findViewById(R.id.grid);
        mAdapter = new AdapterCatalog(getActivity(), c);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // Grid positions map one to one onto cursor rows, so moving the shared cursor to
                // the clicked position gives that cell's category.
                c.moveToPosition(position);
                long category_id = c.getLong(c.getColumnIndex("_id"));

                Bundle args = new Bundle();
                Fragment fragment = new FragmentCompanies();

                // FragmentCompanies reads the category id back from this "id" key in its
                // onCreateView.
                args.putLong("id", category_id);
                fragment.setArguments(args);

                ((FragmentBaseContainer) getParentFragment()).replaceFragment(fragment, true);
            }
        });
        return v;
    }
}
