/*
 * Binds a contact cursor to list rows, with sticky letter headers and a fast-scroll section index
 * built from the first character of each row's "contact" value. Section positions and letters are
 * kept in two parallel arrays that are rebuilt together whenever the cursor is created, swapped or
 * requeried. Each row shows a name, and either an XMPP status and photo looked up by the row's
 * "talrono_jid", or the cursor's own "photo_uri". Photos load asynchronously, are cropped to a
 * circle sized from the screen width, and replace a shared circular stub image.
 */
package com.talrono.main.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.talrono.R;
import com.talrono.main.activity.ActivityMain;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * Adapter for contact list
 *
 */
public class AdapterContactList extends CursorAdapter implements
	StickyListHeadersAdapter, SectionIndexer {

	private Context mContext;
	private final boolean DEBUG = true;
	private TalroNo_XMPPConnect mXMPPConnect;
	/**
	 * Cursor position where each section starts, in ascending order; index i here matches letter i
	 * in mSectionLetters.
	 */
	private int[] mSectionIndices;
	private Character[] mSectionLetters;
	private Typeface mTypeface;
	private final String TAG = "AdapterContactList";
	private final DisplayImageOptions mOptions;
	private Bitmap mStub;
	/**
	 * Target photo size in pixels, derived from the display width in the constructor; mRadius is
	 * the side of the square circle bitmap.
	 */
	private int mHeight = 0;
	private int mWidth = 0;
	private int mRadius = 0;
	
	/**
	 * Constructor
	 */
	public AdapterContactList(Context context, Cursor cursor) {
		// With auto-requery on, content changes requery the cursor and reach onContentChanged,
		// which rebuilds the sections.
		super(context, cursor, true);
		mContext = context;
		mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(context);
		// Indices must be built first, because getSectionLetters reads mSectionIndices to find
		// each section's first row.
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
		
		mTypeface = Typeface.createFromAsset(context.getAssets(), 
				context.getString(R.string.helvetica_light));
		mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(true).
		imageScaleType(ImageScaleType.EXACTLY).build();
		// Loaded synchronously so the stub exists before any row is bound.
		mStub = ImageLoader.getInstance().loadImageSync("drawable://2130837861");
		
        Point displaySize = new Point();        
        // The context must be an ActivityMain, or this cast throws ClassCastException.
        Display display = ((ActivityMain) context).getWindowManager().getDefaultDisplay();
        display.getSize(displaySize);
        // For a display 1080 px wide: mHeight = mWidth = 135 and mRadius = 130.
        mHeight = displaySize.x / 8;
        mWidth = mHeight;
        mRadius = mHeight - 5;
        // Cropped once here and shared by every row as the placeholder.
        mStub = getCroppedBitmap(mStub, mRadius);
	}
	
	/**
	 * A new cursor gets its own sections.
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = super.swapCursor(newCursor);
		// Rebuilt after super so that getCursor() already returns the new cursor.
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
		return old;
	}

	/**
	 * A requeried cursor gets its own sections too.
	 */
	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
	}

	/**
	 * @return indices of the sections
	 */
	private int[] getSectionIndices() {
		// Example: names Anna, Alex, Bob, Carl, Cora give indices [0, 2, 3]; an empty cursor gives
		// an empty array.
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
		// Builds the section table at construction and for each new cursor.
		// Assumes every "contact" value is non-null and non-empty, since charAt(0) would throw
		// otherwise.
		if (getCursor().getCount() > 0) {
			getCursor().moveToFirst();
			char lastFirstChar = getCursor()
			.getString(getCursor().getColumnIndex("contact"))
			.charAt(0);
			sectionIndices.add(0);
			for (int i = 1; i < getCursor().getCount(); i++) {
				getCursor().moveToPosition(i);
				char newChar = getCursor().getString(
						getCursor().getColumnIndex("contact"))
						.charAt(0);
				// A case-sensitive char comparison, so "anna" after "Alex" opens a new section.
				if (newChar != lastFirstChar) {
					lastFirstChar = newChar;
					sectionIndices.add(i);
				}
			}
		}
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		return sections;
	}
	
	/**
	 * @return letters of the sections
	 */
	private Character[] getSectionLetters() {
		Character[] letters = new Character[mSectionIndices.length];
		for (int i = 0; i < mSectionIndices.length; i++) {
			// Each letter is read from the row where its section starts, so the two arrays stay
			// the same length.
			getCursor().moveToPosition(mSectionIndices[i]);
			letters[i] = getCursor().getString(
					getCursor().getColumnIndex("contact"))
					.charAt(0);
		}
		return letters;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(
				R.layout.item_contact, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String contact_name = cursor.getString(cursor.getColumnIndex("contact"));
		String contact_jid = cursor.getString(cursor.getColumnIndex("talrono_jid"));
		TextView nameView = (TextView) view.findViewById(R.id.text1);
		nameView.setTypeface(mTypeface);
		nameView.setText(contact_name);
		TextView statusView = (TextView) view.findViewById(R.id.text2);
		TextView talronoTextView = (TextView) view.findViewById(R.id.talrono);
		// A row with a non-empty jid is treated as an XMPP contact: its status and label come from
		// the connection.
		if (contact_jid != null && contact_jid.length() > 0) {
			String status = mXMPPConnect.getUserStatus(contact_jid);
			statusView.setTypeface(mTypeface);
			statusView.setText(status);
			statusView.setVisibility(View.VISIBLE);
			talronoTextView.setTypeface(mTypeface);
			talronoTextView.setEnabled(true);
			talronoTextView.setVisibility(View.VISIBLE);
		} else {
			// GONE frees the status line's space, while INVISIBLE keeps the label's space so the
			// row layout does not shift.
			statusView.setVisibility(View.GONE);
			talronoTextView.setVisibility(View.INVISIBLE);
		}
		String contact_photo_uri = null;
		// XMPP contacts take their photo from the connection; other contacts use the cursor's
		// "photo_uri" column.
		if (contact_jid != null && contact_jid.length() > 0) {
			contact_photo_uri = mXMPPConnect.getContactPhotoUri(contact_jid);
		} else {
			contact_photo_uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
		}
		ImageView avatarImage = (ImageView) view.findViewById(R.id.icon);
		// The stub is set first so that a recycled row never briefly shows the previous contact's
		// photo while the new one loads; the tag names the photo that this row now wants.
		avatarImage.setImageBitmap(mStub);
		avatarImage.setTag(contact_photo_uri);
		
		if (contact_photo_uri != null && contact_photo_uri.length() > 0) {
			Log.e(TAG, "Photo URI: " + contact_photo_uri);
			loadBitmap(avatarImage, contact_photo_uri);
		}
		
		// Reset to visible first, because a recycled row may still have it hidden from an earlier
		// bind.
		view.findViewById(R.id.delimiter).setVisibility(View.VISIBLE);
		
		// Hide the delimiter when the next contact starts a new section or this is the last one
		if (cursor.moveToNext()) {
			String cursor_next_name = cursor.getString(cursor.getColumnIndex("contact"));
			// Only first letters are compared, ignoring case: "Anna" then "alex" keeps the
			// delimiter, "Anna" then "Bob" hides it.
			if (!cursor_next_name.substring(0, 1).equalsIgnoreCase(contact_name.substring(0, 1))) {
				view.findViewById(R.id.delimiter).setVisibility(View.GONE);
			}
		} else {
			view.findViewById(R.id.delimiter).setVisibility(View.GONE);
		}
	}
	
	/**
	 * It loads bitmap to the ImageView
	 * @param image ImageView to show the bitmap
	 * @param avatar Bitmap as an URI
	 */
	private void loadBitmap(final ImageView image, final String avatar) {
		ImageLoader.getInstance().loadImage(avatar, mOptions, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// The listener holds the ImageView itself, so a photo that finishes loading late for
				// an earlier contact is dropped when the row shows another one.
				image.setImageBitmap(mStub);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				
				// The tag set in bindView holds the URI this row currently wants; a different tag
				// means the row was rebound meanwhile.
				if (loadedImage != null && avatar.equals(image.getTag())) {
					// Scaled to the full cell size, then cropped to mRadius, e.g. 135x135 down to
					// 130x130.
					Bitmap bitmap = Bitmap.createScaledBitmap(loadedImage, mHeight, mWidth, true);
					image.setImageBitmap(getCroppedBitmap(bitmap, mRadius));
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	/**
	 * Return cropped bitmap as a circle
	 * @param bmp Source bitmap
	 * @param radius Radius of the circle
	 * @return cropped bitmap
	 */
	private Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
		Bitmap sbmp;

		// Scales so the shorter side equals radius, keeping the aspect ratio: 200x100 with radius
		// 85 gives factor about 1.18 and a 170x85 result.
		if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
			float smallest = Math.min(bmp.getWidth(), bmp.getHeight());
			float factor = smallest / radius;
			sbmp = Bitmap.createScaledBitmap(bmp,
					(int) (bmp.getWidth() / factor),
					(int) (bmp.getHeight() / factor), false);
		} else {
			sbmp = bmp;
		}

		Bitmap output = Bitmap.createBitmap(radius, radius,
				Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, radius, radius);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.parseColor("#BAB399"));
		// Integer division sets the centre: radius 85 gives a centre at 42.7 and a circle radius
		// of 42.1.
		canvas.drawCircle(radius / 2 + 0.7f, radius / 2 + 0.7f,
				radius / 2 + 0.1f, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle was drawn, leaving transparency
		// outside it.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Source and destination are the same radius-sized rect, so only the top-left square of
		// the scaled bitmap is used.
		canvas.drawBitmap(sbmp, rect, rect, paint);

		return output;
	}

	@Override
	public long getHeaderId(int position) {

		long id = 0;

		getCursor().moveToPosition(position);
		String char_name = getCursor()
				.getString(getCursor().getColumnIndex("contact")).subSequence(0, 1).toString();
		// The header id is the first character's code, e.g. "Anna" gives 65; rows with the same
		// first character share a header.
		id = char_name.charAt(0);

		return id;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on each call; convertView is not reused.
		TextView header = new TextView(mContext);
		header.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.setBackgroundResource(R.drawable.rectangle_index_grey);
		header.setTypeface(Typeface.DEFAULT_BOLD);
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		header.setPadding(40, 10, 0, 10);
		
		getCursor().moveToPosition(position);
		String char_name = getCursor()
				.getString(getCursor().getColumnIndex("contact")).subSequence(0, 1).toString();
		
		header.setText(char_name);
		
		return header;
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range section numbers are clamped to the first or last section.
		if (section >= mSectionIndices.length) {
			section = mSectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mSectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// With indices [0, 3, 7], position 5 first fails the check at index 2 and returns 1;
		// position 9 passes every check and returns 2.
		for (int i = 0; i < mSectionIndices.length; i++) {
			if (position < mSectionIndices[i]) {
				return i - 1;
			}
		}
		return mSectionIndices.length - 1;
	}

	@Override
	public Object[] getSections() {
		// Returns the same letter array whose positions getPositionForSection resolves.
		return mSectionLetters;
	}

}
