/*
 * Shows scenarios, steps and elements from one flat cursor, choosing a layout for each row from
 * its scenario_type_item value. getView builds every row itself and inflates a fresh view each
 * time without reusing the convertView. It never calls the base getView, so the logging newView
 * and bindView are not reached from it. A null cursor, an unknown type or an element with an empty
 * value gives a null view.
 */
package com.talrono.catalog.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.data.DbAdapter;

public class AdapterScenario extends CursorAdapter {

    private LayoutInflater mInflater;
    /**
     * Always true, so every call to getView, bindView or newView logs at error level under TAG.
     */
    private final boolean DEBUG = true;
    private final String TAG = "ScenarioAdapter";

    public AdapterScenario(Context context, Cursor c) {
        super(context, c, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (DEBUG) Log.e(TAG, "getView " + TAG);
        View view = null;
        if (getCursor() == null) {
            view = null;
        } else {
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            String type = cursor.getString(cursor.getColumnIndex("scenario_type_item"));

            if (type.equals(DbAdapter.SCENARIO)) {
                view = mInflater.inflate(R.layout.catalog_header_scenario, parent, false);
                String str_scenario = cursor.getString(cursor.getColumnIndex("scenario_name"));
                TextView scenario = (TextView) view.findViewById(R.id.scenario);
                scenario.setText(str_scenario);
            }
            else if (type.equals(DbAdapter.STEP)) {
                view = mInflater.inflate(R.layout.catalog_header_step, parent, false);
                String str_step = cursor.getString(cursor.getColumnIndex("scenario_step_name"));
                TextView step = (TextView) view.findViewById(R.id.step);
                step.setText(str_step);
            }
            else if (type.equals(DbAdapter.ELEMENT)) {
                 String str_element_name = cursor.getString(cursor.getColumnIndex("scenario_element_name"));
                 String str_element_value = cursor.getString(cursor.getColumnIndex("scenario_element_value"));

                // A value of exactly one space marks the element as a header row that shows its
                // name only. Any other non-empty value makes a name-value item.
                if (str_element_value.equals(" ")) {
                    view = mInflater.inflate(R.layout.catalog_header_element, parent, false);
                    TextView element_name = (TextView) view.findViewById(R.id.header);
                    element_name.setText(str_element_name);
                }
                else if (str_element_value.length() > 0) {
                    view = mInflater.inflate(R.layout.catalog_item_element, parent, false);
                    TextView element_name = (TextView) view.findViewById(R.id.name);
                    element_name.setText(str_element_name);
                    TextView element_value = (TextView) view.findViewById(R.id.value);

                    element_value.setText(str_element_value);
                    // Show the divider only when the next row is another element
                    if (position + 1 < cursor.getCount()) {
                        // This leaves the cursor on the next row. That does no harm here, because
                        // getView moves it to position before reading anything.
                        cursor.moveToPosition(position + 1);
                        String next_type = cursor.getString(cursor.getColumnIndex("scenario_type_item"));

                        if (next_type.equals(DbAdapter.ELEMENT)) {
                            View line = view.findViewById(R.id.divider);
                            // The divider is only ever turned on here. That is enough because each
                            // row is inflated fresh, so no earlier visibility carries over.
                            line.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (DEBUG) Log.e(TAG, "bindView " + TAG);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (DEBUG) Log.e(TAG, "newView " + TAG);
        return null;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // The base class throws on a null observer through Android's Observable. This check turns
        // a null into a no-op.
        if (observer != null) super.unregisterDataSetObserver(observer);
    }
}
