package com.talrono.catalog.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.talrono.R;
import com.talrono.catalog.data.DbAdapter;

/**
 * A list of regions, each a Switch whose state is read from and written to region_switch.
 */
public class AdapterChoiceRegions extends CursorAdapter {
    private DbAdapter mDbAdapter;
    private Typeface mTypefaceLight;

    public AdapterChoiceRegions(final Context context, Cursor c) {
        super(context, c, 0);
        mDbAdapter = DbAdapter.getDbAdapter(context);
        // Loaded once per adapter instead of once per row.
        mTypefaceLight = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.helvetica_light));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Switch region = (Switch)view.findViewById(R.id.region);
        region.setTypeface(mTypefaceLight);
        region.setText(cursor.getString(cursor.getColumnIndex("region_name")));
        int region_switch = cursor.getInt(cursor.getColumnIndex("region_switch"));
        // Only the value 1 counts as on. Any other stored value shows as off. The recycled row's
        // listener is dropped first, so it does not write this row's state to its old region.
        region.setOnCheckedChangeListener(null);
        region.setChecked(region_switch == 1);
        final String region_tag = cursor.getString(cursor.getColumnIndex("region_tag"));
        // A new listener is attached on each bind, so a toggle writes to the region_tag of the row
        // now shown.
        region.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes 1 or 0, the same encoding that bindView reads.
                mDbAdapter.SetRegionSwitch(region_tag, isChecked ? 1 : 0);
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.catalog_item_choice_region, parent, false);
    }
}
