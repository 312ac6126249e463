package com.talrono.main.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.main.activity.ActivityMain;
import com.talrono.sdk.model.TalroNo_ModelMessage;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdapterChatList extends CursorAdapter {
	private final boolean DEBUG = true;
	private final String TAG = "AdapterContactList";
	private Typeface mTypefaceLight;
	private Typeface mTypefaceBold;
	private TalroNo_XMPPConnect mXMPPConnect;
	private DisplayImageOptions mOptions;
	private Bitmap mStub;
	private int mHeight = 0;
	private int mWidth = 0;
	private int mRadius = 0;

	public AdapterChatList(Context context, Cursor c) {
		super(context, c, true);
		
		mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(context);
		
		mTypefaceLight = Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.helvetica_light));

		mTypefaceBold = Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.helvetica_bold));

		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.build();

		String imageUri = "drawable://2130837861";
		mStub = ImageLoader.getInstance().loadImageSync(imageUri);

		Point size = new Point();
		Display display = ((ActivityMain) context).getWindowManager()
				.getDefaultDisplay();

		display.getSize(size);

		mHeight = size.x / 8;
		mWidth = mHeight;
		mRadius = mHeight - 5;

		mStub = Utils.getCroppedBitmap(mStub, mRadius);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.item_history,
				parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String jid = cursor.getString(cursor.getColumnIndex("chat"));

		String contact_photo_uri = mXMPPConnect.getContactPhotoUri(jid);
		ImageView contactPhoto = (ImageView) view.findViewById(R.id.icon);
		contactPhoto.setImageBitmap(mStub);

		if (contact_photo_uri != null && contact_photo_uri.length() > 0) {
			if (DEBUG)
				Log.e(TAG, "Photo URI: " + contact_photo_uri);
			loadBitmap(contactPhoto, contact_photo_uri);
		}

		String contact_name = mXMPPConnect.getContactName(jid);
		TextView contactNameView = (TextView) view.findViewById(R.id.contact);
		contactNameView.setTypeface(mTypefaceLight);
		contactNameView.setText(contact_name);

		String message;
		
		message = cursor.getString(cursor
				.getColumnIndex("message"));

		TextView messageView = (TextView) view.findViewById(R.id.message);
		messageView.setTypeface(mTypefaceLight);

		int message_type = cursor.getInt(cursor
				.getColumnIndex("type"));

		int message_status = cursor.getInt(cursor
				.getColumnIndex("status"));

		if (message_type == TalroNo_ModelMessage.MESSAGE_TYPE_CALL) {
			if (message_status == TalroNo_ModelMessage.MESSAGE_CALL_IN) {
				message = context
						.getString(R.string.str_history_incoming_call);
			} else {
				message = context
						.getString(R.string.str_history_outgoing_call);
			}
		} else if (message_type == TalroNo_ModelMessage.MESSAGE_TYPE_AUDIO) {
			message = context.getString(R.string.str_message_voice);
		} else if (message_type == TalroNo_ModelMessage.MESSAGE_TYPE_LOCATION) {
			message = context.getString(R.string.str_message_location);
		} else if (message_type == TalroNo_ModelMessage.MESSAGE_TYPE_IMAGE) {
			message = context.getString(R.string.str_message_image);
		}
		
		messageView.setText(message);

		int message_count = mXMPPConnect.getUnreadCount(jid);

		TextView countView = (TextView) view.findViewById(R.id.count);

		if (message_count > 0) {
			String s = message_count > 99 ? "99+" : message_count + "";
			countView.setTypeface(mTypefaceBold);
			countView.setText(s);
			countView.setVisibility(View.VISIBLE);
		} else {
			countView.setVisibility(View.INVISIBLE);
		}

		long time = cursor.getLong(
				cursor.getColumnIndex("time"));

		SimpleDateFormat sdt = new SimpleDateFormat("d MMMM yyyy HH:mm",
				Locale.getDefault());
		String str_time = sdt.format(new Date(time));

		TextView timeView = (TextView) view.findViewById(R.id.time);
		timeView.setText(str_time);
		timeView.setTypeface(mTypefaceLight);
	}

	private void loadBitmap(ImageView image, String avatar) {
		ImageLoader.getInstance().displayImage(avatar, image, mOptions,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						((ImageView) view).setImageBitmap(mStub);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Bitmap bmp = Bitmap.createScaledBitmap(loadedImage,
								mHeight, mWidth, true);
						((ImageView) view).setImageBitmap(Utils
								.getCroppedBitmap(bmp, mRadius));
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
	}

}
