/*
 * Fills a grid of catalogue categories from a cursor, with one square cell per row. The
 * constructor works out the cell side from the screen width. bindView sizes each cell to it,
 * paints a solid background of that size in the category's color, sets the title and loads the
 * category icon through the shared ImageLoader, with a stub shown while it loads.
 */
package com.talrono.catalog.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrono.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class AdapterCatalog extends CursorAdapter {
    private LayoutInflater mInflater;
    private int mSize;
    private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

    public AdapterCatalog(Context context, Cursor c) {
        super(context, c, 0);
        mInflater = LayoutInflater.from(context);
        Point display_size = new Point();
        // Casts the context, so the adapter must be built with an Activity.
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        // Display.getSize exists only from API 13, so older devices read the width and height
        // separately.
        if (Build.VERSION.SDK_INT < 13) {
            display_size.set(display.getWidth(), display.getHeight());
        } else {
            display.getSize(display_size);
        }
        // Three columns with 8 px held back for spacing. Integer division drops the remainder, so
        // a width of 1080 gives (1080 - 8) / 3 = 357.
        mSize = (display_size.x - 8) / 3;
    }

    public Bitmap getBitmap(Context context, int color) {
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        Bitmap bitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A radius of 0 makes a plain rectangle. It runs from 1 to mSize - 2, which leaves a
        // transparent strip of 1 px on the top and left and 2 px on the right and bottom.
        canvas.drawRoundRect(new RectF(1, 1, mSize - 2, mSize - 2), 0, 0, paint);
        return bitmap;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // newView inflates without a parent, so the item has no layout params of its own. Setting
        // them here keeps every cell, new or recycled, mSize square.
        view.setLayoutParams(new AbsListView.LayoutParams(mSize, mSize));
        String icon_path = cursor.getString(cursor.getColumnIndex("category_icon"));
        final int size = context.getResources().getDimensionPixelSize(R.dimen.catalog_fragment_history_company_logo_size);
        ImageView cataloge_logo = (ImageView)view.findViewById(R.id.image);
        // The view handed to each callback is the ImageView given to displayImage, so the casts
        // hold. On failure or cancel nothing is set, and the stub stays in place.
        ImageLoader.getInstance().displayImage(icon_path, cataloge_logo, mOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Bitmap stub = BitmapFactory.decodeResource(context.getResources(), R.drawable.catalog_stub_catalog);
                stub = Bitmap.createScaledBitmap(stub, size, size, true);
                ((ImageView)view).setImageBitmap(stub);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The loaded image is scaled to the same dimension as the stub, which does not
                // depend on mSize.
                Bitmap bitmap = Bitmap.createScaledBitmap(loadedImage, size, size, true);
                ((ImageView)view).setImageBitmap(bitmap);
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) { }
        });
        TextView title = (TextView)view.findViewById(R.id.text);
        // Column index 1 is read by position, so the query must return the title as its second
        // column.
        title.setText(cursor.getString(1));
        String str_color = cursor.getString(cursor.getColumnIndex("category_color"));
        // An empty color falls back to opaque near-black. Any other value must be in a format
        // Color.parseColor accepts, such as #RRGGBB.
        if (str_color.length() == 0) str_color = "#FF0F0F0F";
        int color = Color.parseColor(str_color);
        view.setBackgroundDrawable(new BitmapDrawable(getBitmap(context, color)));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return mInflater.inflate(R.layout.catalog_layout_item_grid, null);
    }
}
