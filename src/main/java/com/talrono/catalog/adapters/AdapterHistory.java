/*
 * Shows call history rows from a cursor in one of two modes. getView does all the work: it
 * positions the cursor, reuses or inflates the row, looks up the company logo and loads it with a
 * stub, then fills the text and icons according to mType. It ends by passing the built view to the
 * base getView, which then only runs the empty bindView. newView is never reached from there,
 * because the view passed in is never null.
 */
package com.talrono.catalog.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class AdapterHistory extends CursorAdapter {

    /**
     * MULTI shows one call per row with its date, duration and call-type icon. SINGLE shows a
     * label's call count and last call date, with both icons hidden.
     */
    public enum Type {
        SINGLE, MULTI
    }
    private Context mContext;
    private Type mType = Type.MULTI;
    private DbAdapter mDbAdapter;
    private LayoutInflater mInflater;

    public AdapterHistory(Context context, Cursor cursor) {
        // FLAG_AUTO_REQUERY makes the adapter requery its cursor when the data behind it reports a
        // change, so the list follows new history entries.
        super(context, cursor, FLAG_AUTO_REQUERY);
        mContext = context;

        mInflater = LayoutInflater.from(context);
        mDbAdapter = DbAdapter.getDbAdapter(context);
    }

    /**
     * Affects only rows bound after the call. Rows already on screen keep their text until getView
     * runs for them again.
     */
    public void setType(Type type) {
        mType = type;
    }

    public Bitmap getBitmap(Bitmap overlay) {
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Pads the overlay by 1 px on each side. A 48 x 48 logo gives a 50 x 50 bitmap, with the
        // logo drawn at (1, 1) and a 1 px grey frame stroked around it.
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth() + 2, overlay.getHeight() + 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(overlay, 1, 1, paint);
        paint.setColor(mContext.getResources().getColor(R.color.grey));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRect(new RectF(0, 1, overlay.getWidth() + 2, overlay.getHeight()+ 1), paint);
        return bitmap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor = getCursor();
        // The base getView moves the cursor as well, but the lookups below need it on this row
        // first.
        cursor.moveToPosition(position);

        View v = convertView;
        if (v == null){
            v = mInflater.inflate(R.layout.catalog_item_history, parent, false);
        }

        // Fetches the company row for each item only to read its logo path. The cursor is closed
        // straight after; a company no longer in the catalogue has no logo.
        Cursor c = mDbAdapter.GetCompanyDetails(
                cursor.getString(cursor.getColumnIndex("history_call_link_id")));
        String icon_path = null;
        if (c != null) {
            if (c.getCount() > 0) icon_path = c.getString(c.getColumnIndex("company_logo"));
            c.close();
        }

        // Decoded again on every getView call and shown while the logo loads. On failure or cancel
        // the stub stays.
        Bitmap stub = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.catalog_stub_company);
        ImageView company_logo = (ImageView)v.findViewById(R.id.history_company_logo);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        ImageLoader.getInstance().displayImage(icon_path, company_logo, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((ImageView) view).setImageBitmap(stub);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((ImageView) view).setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });

        String label =  cursor.getString(cursor.getColumnIndex("history_label"));
        TextView labelView = (TextView) v.findViewById(R.id.history_label);
        labelView.setText(label);

        TextView timeView = (TextView) v.findViewById(R.id.history_call_time);
        if (mType == Type.MULTI) {
            String str_time = Utils.GetFullDateRu(cursor.getLong(cursor.getColumnIndex("history_last_time")));
            timeView.setText(str_time);
        }
        if (mType == Type.SINGLE) {
            // Counts calls by the row's label, not by its id, so rows that share a label report
            // the same total.
            int count_call = mDbAdapter.GetCountCall(cursor.getString(cursor.getColumnIndex("history_label")));
            String str_count_call = String.format(mContext.getString(R.string.catalog_str_history_count_call), count_call);
            timeView.setText(str_count_call);
        }

        TextView durationView = (TextView) v.findViewById(R.id.history_call_duration);
        if (mType == Type.MULTI) {
            String str_duration = Utils.GetDuration(cursor.getLong(cursor.getColumnIndex("history_duration")));
            durationView.setText(str_duration);
        }
        if (mType == Type.SINGLE) {
            String str_time = Utils.GetFullDateRu(cursor.getLong(cursor.getColumnIndex("history_last_time")));
            durationView.setText(String.format(mContext.getString(R.string.catalog_str_history_last_call), str_time));
        }

        ImageView history_type_call = (ImageView)v.findViewById(R.id.history_type_call);
        ImageView history_data = (ImageView)v.findViewById(R.id.history_data);
        if (mType == Type.MULTI) {
            String call_type = cursor.getString(cursor.getColumnIndex("history_call_type"));
            // These are three separate checks. A type that matches none of the constants leaves
            // the icon as the view showed it before.
            if (call_type.equals(DbAdapter.IN_CALL))
                history_type_call.setImageDrawable(mContext.getResources().getDrawable(R.drawable.catalog_icon_income));
            if (call_type.equals(DbAdapter.OUT_CALL))
                history_type_call.setImageDrawable(mContext.getResources().getDrawable(R.drawable.catalog_icon_outcome));
            if (call_type.equals(DbAdapter.VIDEO_MESSAGE))
                history_type_call.setImageDrawable(mContext.getResources().getDrawable(R.drawable.catalog_icon_vms));

            int history_id = cursor.getInt(cursor.getColumnIndex("_id"));
            // Reuses c for the timeline lookup. The data icon shows only when this history id has
            // at least one timeline item, and the cursor is closed either way.
            c = mDbAdapter.GetTimelineItems(String.valueOf(history_id));
            if (c != null && c.getCount() > 0) history_data.setVisibility(View.VISIBLE);
            else history_data.setVisibility(View.GONE);
            if (c != null) c.close();
            history_type_call.setVisibility(View.VISIBLE);
        }
        if (mType == Type.SINGLE) {
            history_data.setVisibility(View.GONE);
            history_type_call.setVisibility(View.GONE);
        }
        // Given a non-null view, the base class only checks that the cursor is valid, moves it to
        // position and calls the empty bindView, then returns the same view.
        v = super.getView(position, v, parent);
        return v;
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
    }
}
