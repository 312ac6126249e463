/*
 * Shows the stored details of the scenario behind one timeline entry as a list. The timeline id
 * argument is mapped to a scenario id, whose rows are loaded into AdapterScenario. The action bar
 * is visible only while this page is resumed.
 */
package com.talrono.catalog.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrono.R;
import com.talrono.catalog.adapters.AdapterScenario;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.main.activity.ActivityMain;

/**
 * Show some scenario's characteristics
 *
 */
public class FragmentTimelineDetails extends Fragment {

    @Override
    public void onResume() {
        super.onResume();

        // Shown here and hidden again in onPause, so the action bar appears only while this page
        // is in front.
        if (getActivity() != null) {
            ((ActivityMain) getActivity()).getActionBar().show();
            ((ActivityMain) getActivity()).setTitle(getString(R.string.catalog_str_timeline));
        }
    }

    @Override
    public void onPause() {
        if (getActivity() != null)
            ((ActivityMain) getActivity()).getActionBar().hide();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only a default case exists, so any menu item returns to the previous page.
        switch (item.getItemId()) {
            default:
                break;
        }

        if (getActivity() != null)
            ((ActivityMain) getActivity()).onBackPressed();

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.catalog_fragment_timeline_details,
                null);
        setHasOptionsMenu(true);

        long timeline_id = getArguments().getLong("timeline_id");
        // Two lookups: the timeline entry first gives its scenario id, then that id selects the
        // scenario rows for the list.
        String scenario_id = DbAdapter.getDbAdapter(getActivity())
                .GetTimelineItemId(timeline_id);

        Cursor c = DbAdapter.getDbAdapter(getActivity()).GetScenarioItem(
                scenario_id);
        AdapterScenario adapter = new AdapterScenario(getActivity(), c);
        ListView list = (ListView) v.findViewById(R.id.list);
        list.setAdapter(adapter);

        return v;
    }

}
