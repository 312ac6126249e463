/*
 * Shows the companies of one category as a three-column grid of square tiles. onCreateView takes
 * the category id from the "id" argument, collects the selected region tags, queries the matching
 * companies, and caches the category's colour and name for the adapter. CompaniesAdapter draws
 * each company tile into a bitmap of side mSize: a logo or stub image, a translucent bottom band,
 * a frame, and the company name. The row with company id 1000000 instead becomes an "add company"
 * tile tinted with the category colour, which starts registration. Companies with a positive state
 * open a profile dialog when tapped; the others are dimmed.
 */
package com.talrono.catalog.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.utils.Utils;
import com.talrono.catalog.widgets.TextRect;
import com.talrono.dialog.DialogCatalogProfileCompany;
import com.talrono.main.fragment.FragmentBaseContainer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class FragmentCompanies extends Fragment {

    private Typeface mTypeface;

    /**
     * Set from the arguments in onCreateView; onResume uses it to look up the title.
     */
    private long mCategoryId;

    private DbAdapter mDbAdapter;

    /**
     * mColor is the category colour string parsed for the add-company tile; mActivity is the
     * category name saved when registration starts.
     */
    private String mColor;
    private String mActivity;

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // When no name is found for the id, the title view is left unchanged.
            String category = mDbAdapter.GetCategoryNameById(mCategoryId);
            if (category != null) {
                ((TextView) getView().findViewById(R.id.title)).setText(category);
                ((TextView) getView().findViewById(R.id.title)).setTypeface(mTypeface);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.catalog_layout_grid, null);
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));

        mCategoryId = this.getArguments().getLong("id");
        mDbAdapter = DbAdapter.getDbAdapter(getActivity());

        Cursor region_tag = mDbAdapter.GetSelectRegions();
        ArrayList<String> tags = new ArrayList<String>();
        if (region_tag.getCount() > 0) {
            do {
                tags.add(region_tag.getString(region_tag.getColumnIndex("region_tag")));
            } while (region_tag.moveToNext());
        }
        region_tag.close();

        // The adapter is created with flag 0, so this cursor is not requeried automatically.
        Cursor cursor = mDbAdapter.GetCompanies(tags, mCategoryId);

        mColor = mDbAdapter.GetCategoryColorById(mCategoryId);
        mActivity = mDbAdapter.GetCategoryNameById(mCategoryId);

        GridView grid = (GridView) v.findViewById(R.id.grid);

        CompaniesAdapter adapter = new CompaniesAdapter(getActivity(), cursor);

        grid.setAdapter(adapter);
        return v;
    }

    public class CompaniesAdapter extends CursorAdapter {

        private LayoutInflater mInflater;
        /**
         * Tile images use scale type EXACTLY and are cached in memory and on disk.
         */
        private DisplayImageOptions mOptions;

        /**
         * mStub is the placeholder logo scaled to the tile size; mBase is a blank ARGB tile that
         * each drawing copies, so it is never drawn on itself.
         */
        private Bitmap mStub;
        private Bitmap mBase;

        private int mSize;

        public CompaniesAdapter(Context context, Cursor c) {
            super(context, c, 0);
            mInflater = LayoutInflater.from(context);

            mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).
                    build();

            WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            winManager.getDefaultDisplay().getMetrics(metrics);
            // px is 10 dp converted to pixels for this display.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

            // One third of the screen width after two 10 dp gaps: a 1080 px wide screen at density
            // 3 gives px 30 and mSize (1080 − 60) / 3 = 340.
            mSize = (winManager.getDefaultDisplay().getWidth() - (int) (2 * px)) / 3;

            mStub = BitmapFactory.decodeResource(context.getResources(), R.drawable.catalog_stub_company);
            mStub = Bitmap.createScaledBitmap(mStub, mSize, mSize, true);
            mBase = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
        }

        /**
         * Draws an anti-aliased rounded rectangle with corner radius 6 in the given colour onto a
         * fresh copy of mBase, inset 8 px on the left, right and bottom and 10 px at the top.
         */
        public Bitmap getBitmap(Context context, int color) {
            Bitmap bitmap = mBase.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawRoundRect(new RectF(8, 10, mSize - 8, mSize - 8), 6, 6, paint);
            return bitmap;
        }

        /**
         * Composes a company tile on a fresh copy of mBase: the logo, or mStub when icon is null,
         * then a half-transparent black band, the frames, and the name in white.
         */
        public Bitmap getBitmap(Context context, Bitmap icon, String text) {
            Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            Bitmap bitmap = mBase.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap loaded = icon;
            if(icon != null) {
                // The loaded logo is rescaled to the tile size and that scaled copy is recycled
                // after drawing, so it must not be used after this method. A logo that already has
                // the tile size comes back as the loader's own bitmap, which is kept.
                icon = Bitmap.createScaledBitmap(icon, mSize, mSize, true);
            }

            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(icon == null ? mStub : icon, 0, 0, paint);

            if(icon != null && icon != loaded) {
                icon.recycle();
            }

            paint.setColor(Color.BLACK);
            paint.setAlpha(127);

            // The band is at most 60 px tall: mSize 340 gives 340 / 3 = 113 > 60, so the band
            // starts at 280; mSize 150 gives 50, so it starts at 100 and is 50 px tall.
            int height = mSize / 3 > 60 ? mSize - 60 : mSize - mSize / 3;
            canvas.drawRect(new RectF(0, height, mSize, mSize), paint);

            // Strokes are centred on their path, so this 10 px rounded frame at inset 5 covers the
            // outer 10 px, and the 20 px square stroke on the tile edge paints the outer 10 px
            // corners that the rounded frame leaves open.
            paint.setStrokeWidth(10);
            paint.setColor(context.getResources().getColor(R.color.companies_background));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(new RectF(5, 5, mSize - 5, mSize - 5), 12, 12, paint);

            paint.setStrokeWidth(20);
            canvas.drawRect(new RectF(0, 0, mSize, mSize), paint);

            // The name is laid out inside the band: x 13 and width mSize − 26 leave a 13 px margin
            // on each side, and the band's top and height are the same as above.
            drawText(canvas, 13, mSize / 3 > 60 ? mSize - 60 : mSize - mSize / 3, mSize - 26, mSize / 3 > 60 ? 60 : mSize / 3, text);
            return bitmap;
        }

        private void drawText(Canvas c, int x, int y, int width, int height, String text) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            // Half the band height minus 8, capped at 25: a 60 px band gives 22, a 50 px band
            // gives 17.
            int text_size = (height / 2) - 8;
            text_size = (text_size > 25) ? 25 : text_size;
            paint.setTextSize(text_size);

            // create TextRect
            TextRect rect = new TextRect(paint);
            rect.prepare(text, width, height);
            rect.draw(c, x, y);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Declared final so the click listener created below can capture it.
            final long company_id = cursor.getLong(cursor.getColumnIndex("company_id"));

            ImageView icon = (ImageView) view.findViewById(R.id.image);
            ImageView background = (ImageView) view.findViewById(R.id.background);
            TextView title = (TextView) view.findViewById(R.id.text);
            TextView add_company = (TextView) view.findViewById(R.id.add_company);
            // a recycled tile loses what the previous company set on it
            icon.setOnClickListener(null);
            icon.setClickable(false);
            icon.setAlpha(255);
            view.setOnClickListener(null);

            // this id marks the "add company" tile
            if (company_id != 1000000L) {
                icon.setVisibility(View.VISIBLE);
                background.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
                add_company.setVisibility(View.GONE);

                final String company_name = cursor.getString(cursor.getColumnIndex("company_title"));

                String icon_path = cursor.getString(cursor.getColumnIndex("company_logo"));

                // When loading starts, the tile shows the stub drawn with the company name; on
                // completion the loaded logo is composed in its place. Failure and cancellation
                // change nothing, so the stub tile stays.
                ImageLoader.getInstance().displayImage(icon_path, icon, mOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        ((ImageView) view).setImageBitmap(getBitmap(context, null, company_name));
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        ((ImageView) view).setImageBitmap(getBitmap(context, bitmap, company_name));
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });

                int company_state = cursor.getInt(cursor.getColumnIndex("company_state"));
                // Only companies with a positive state get a click listener; the others stay
                // non-clickable and are drawn at half opacity.
                if (company_state > 0) {
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogFragment newFragment = new DialogCatalogProfileCompany();

                            Bundle args = new Bundle();
                            args.putLong("id", company_id);

                            newFragment.setArguments(args);
                            // The dialog is shown with the tag "company_id" and reads the company
                            // id from its "id" argument.
                            newFragment.show(getActivity().getSupportFragmentManager(), "company_id");
                        }
                    });
                } else {
                    icon.setAlpha(127);
                }
            } else {
                // mColor must be a colour string that Color.parseColor accepts, such as "#RRGGBB",
                // or this throws IllegalArgumentException.
                int color = Color.parseColor(mColor);

                background.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                add_company.setVisibility(View.VISIBLE);

                background.setImageBitmap(getBitmap(context, color));
                icon.setImageDrawable(getResources().getDrawable(R.drawable.catalog_add_company));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the category name before registration opens, and the new fragment
                        // replaces this one in the parent container.
                        Utils.saveCompanyActivity(getActivity(), mActivity);
                        Fragment fragment = new FragmentRegistrationCompanyStep1();
                        ((FragmentBaseContainer) getParentFragment()).replaceFragment(fragment, true);
                    }
                });
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // The item is inflated with no parent, so the layout_ attributes on the item's root
            // view are not applied.
            return mInflater.inflate(R.layout.catalog_layout_item_grid, null);
        }
    }
}
