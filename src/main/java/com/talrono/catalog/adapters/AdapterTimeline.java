/*
 * Binds timeline rows to list items, where each row carries only an id and a type. bindView uses
 * the type to fetch the full record through the shared DbAdapter and fills the item from it.
 * newView inflates one layout for every type, so bindView first hides the optional views and then
 * shows only the ones that type fills. Images load asynchronously through Universal Image Loader.
 * The FLAG_AUTO_REQUERY flag makes the base CursorAdapter requery when its cursor reports a
 * content change.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class AdapterTimeline extends CursorAdapter {

    private final boolean DEBUG = true;
    private final String TAG = "ScenarioAdapter";

    private LayoutInflater mInflater;
    /**
     * Shared helper from DbAdapter.getDbAdapter, used for one lookup per bound row by the row's
     * id.
     */
    private DbAdapter mDbAdapter;

    public AdapterTimeline(Context context, Cursor c) {
        super(context, c, FLAG_AUTO_REQUERY);
        mInflater = LayoutInflater.from(context);
        mDbAdapter = DbAdapter.getDbAdapter(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Log.e(TAG, "bindView " + TAG);

        String id = cursor.getString(cursor.getColumnIndex("timeline_id"));
        String type = cursor.getString(cursor.getColumnIndex("timeline_type"));

        TextView time = (TextView) view.findViewById(R.id.time);
        TextView title = (TextView) view.findViewById(R.id.title);
        // Every optional view is hidden first because a recycled item may still show views set for
        // a row of another type; each type block below turns back on only what it fills.
        title.setVisibility(View.GONE);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setVisibility(View.GONE);
        TextView scenario = (TextView) view.findViewById(R.id.scenario);
        scenario.setVisibility(View.GONE);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        image.setVisibility(View.GONE);

        // The type checks are separate ifs on the same value; a type matching none of them leaves
        // every optional view hidden.
        if (type.equals(DbAdapter.SCENARIO)) {
            Cursor c = mDbAdapter.GetScenarioItem(id);
            long t = c.getLong(c.getColumnIndex("scenario_time"));
            c.moveToFirst();
            String name = c.getString(c.getColumnIndex("scenario_name"));
            time.setText(Utils.GetFullDateRu(t));
            // The label is the scenario string resource, a space, then the scenario name.
            scenario.setText(context.getString(R.string.catalog_str_scenario) + " " + name);
            scenario.setVisibility(View.VISIBLE);
            c.close();
        }
        if (type.equals(DbAdapter.TEXT)) {
            Cursor c = mDbAdapter.GetTextItem(id);

            long t = c.getLong(c.getColumnIndex("text_time"));
            String str_name = c.getString(c.getColumnIndex("text_ilne"));
            time.setText(Utils.GetFullDateRu(t));
            text.setText(str_name);
            title.setText(context.getString(R.string.catalog_str_text));
            title.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            c.close();
        }

        if (type.equals(DbAdapter.IMAGE)) {
            Cursor c = mDbAdapter.GetImageItem(id);

            long t = c.getLong(c.getColumnIndex("image_time"));
            String url = c.getString(c.getColumnIndex("image_url"));
            // Loaded images are cached in memory and on disk and decoded with power-of-two
            // subsampling, which keeps memory low for large sources.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

            // displayImage returns at once and puts the bitmap into the view when loading
            // finishes, so the lines after it run before the image appears.
            ImageLoader.getInstance().displayImage(url, image, options);

            time.setText(Utils.GetFullDateRu(t));
            title.setText(context.getString(R.string.catalog_str_image));
            title.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
            c.close();
        }

        if (type.equals(DbAdapter.DATA)) {
            Cursor c = mDbAdapter.GetDataItem(id);

            long t = c.getLong(c.getColumnIndex("data_time"));
            String str_data_name = c.getString(c.getColumnIndex("data_name"));
            String str_data_value = c.getString(c.getColumnIndex("data_value"));
            time.setText(Utils.GetFullDateRu(t));
            // An empty name leaves the value alone; otherwise the name goes on its own line above
            // it, e.g. name "Phone" and value "123" give "Phone\n123".
            if (str_data_name.length() > 0)
                str_data_value = str_data_name + "\n" + str_data_value;
            text.setText(str_data_value);
            title.setText(context.getString(R.string.catalog_str_request));
            title.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            c.close();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Log.e(TAG, "newView " + TAG);

        return mInflater.inflate(R.layout.catalog_item_timeline, parent, false);
    }

    /**
     * Only non-null observers are passed to the base class; a null observer is ignored.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
