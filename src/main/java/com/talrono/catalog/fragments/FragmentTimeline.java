/*
 * Lists the timeline entries of one history record and opens a detail page for the tapped entry.
 * The rows come from a DbAdapter cursor for the history id, shown through AdapterTimeline. On
 * click, the same cursor is moved to the tapped row, and its timeline_type chooses the target: a
 * scenario entry opens FragmentTimelineDetails, and an image entry opens FragmentImageView with
 * the image URL. Both are pushed through the parent FragmentBaseContainer.
 */
package com.talrono.catalog.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talrono.R;
import com.talrono.catalog.adapters.AdapterTimeline;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.main.activity.ActivityMain;
import com.talrono.main.fragment.FragmentBaseContainer;

/**
 * Fragment show scenarios history
 *
 */
public class FragmentTimeline extends Fragment {

    private String mHistoryId;
    private ListView mList;
    private AdapterTimeline mAdapter;
    private DbAdapter mDbAdapter;

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null)
            ((ActivityMain) getActivity()).setTitle(getString(R.string.catalog_str_timeline));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The switch has only a default case, so every menu item, the home item included, leads to
        // the back press below.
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
        View v = inflater.inflate(R.layout.catalog_fragment_timeline, null);

        setHasOptionsMenu(true);

        // A missing "history_id" argument reads as 0, so the query then runs for "0".
        mHistoryId = String.valueOf(getArguments().getLong("history_id"));

        mDbAdapter = DbAdapter.getDbAdapter(getActivity());
        // Final because the click listener reads it; row positions match the list because the
        // adapter is built on this same cursor.
        final Cursor cursor = mDbAdapter.GetTimelineItems(mHistoryId);
        mAdapter = new AdapterTimeline(getActivity(), cursor);

        mList = (ListView) v.findViewById(R.id.list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

                cursor.moveToPosition(position);

                String type = cursor.getString(cursor
                        .getColumnIndex("timeline_type"));

                // Scenario entries pass the row's own _id as timeline_id, which
                // FragmentTimelineDetails maps to a scenario.
                if (type.equals(DbAdapter.SCENARIO)) {
                    long timeline_id = cursor.getLong(cursor
                            .getColumnIndex("_id"));
                    Bundle args = new Bundle();
                    Fragment fragment = new FragmentTimelineDetails();
                    args.putLong("timeline_id", timeline_id);
                    fragment.setArguments(args);
                    ((FragmentBaseContainer) getParentFragment()).replaceFragment(fragment, true);
                }

                // Image entries use the timeline_id column instead, look up the image row and pass
                // only its image_url. The lookup cursor is closed once the URL is read, and rows
                // of any other type do nothing.
                if (type.equals(DbAdapter.IMAGE)) {
                    String timeline_id = cursor.getString(cursor
                            .getColumnIndex("timeline_id"));
                    Cursor c = mDbAdapter.GetImageItem(timeline_id);

                    String url = c.getString(c.getColumnIndex("image_url"));

                    c.close();

                    Bundle args = new Bundle();
                    Fragment fragment = new FragmentImageView();
                    args.putString("url", url);
                    fragment.setArguments(args);
                    ((FragmentBaseContainer) getParentFragment()).replaceFragment(fragment, true);
                }

            }
        });
        return v;
    }

}
