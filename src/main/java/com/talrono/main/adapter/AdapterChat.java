package com.talrono.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talrono.R;
import com.talrono.main.activity.ActivityChat;
import com.talrono.sdk.db.TalroNo_DBAdapter;
import com.talrono.sdk.model.TalroNo_ModelMessage;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdapterChat extends CursorAdapter {
	private final boolean DEBUG = true;
	private final String TAG = "AdapterChat";
	private TalroNo_DBAdapter mAdapter;
	private Typeface mTypeface;
	private int mMaxWidth;
	private DisplayImageOptions mOptions;
	private Bitmap mStubGeo;
	private Bitmap mStubMedia;
	private final String mLocation = "http://maps.google.com/maps/api/staticmap?center=%s&zoom=18&size=%sx%s&markers=color:red|%s&mobile=true&sensor=false";
	private MediaPlayer mPlayer;
	private ToggleButton mLastButton;
	/** One playback timer for the one player, whichever row started it. */
	private Handler mHandler = new Handler();
	private Runnable mDuration = new Runnable() {
		public void run() {
			mHandler.postDelayed(mDuration, 1000);
			if (mLastButton != null
					&& !mLastButton.isChecked()) {
				mLastButton.setText(Utils
						.GetDurationMMSS(mPlayer
								.getCurrentPosition()));
			}
		}
	};

	public AdapterChat(Context context, Cursor c, MediaPlayer player) {
		super(context, c, false);

		mAdapter = TalroNo_DBAdapter.getAdapter(context);
		mTypeface = Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.helvetica_light));

		Point size = new Point();
		Display display = ((ActivityChat) context).getWindowManager()
				.getDefaultDisplay();

		display.getSize(size);

		mMaxWidth = size.x - size.x / 6;

		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.build();

		String imageUri = "drawable://2130837862";
		ImageSize targetSize = new ImageSize(mMaxWidth, mMaxWidth);
		mStubGeo = ImageLoader.getInstance().loadImageSync(
				imageUri, targetSize, mOptions);

		imageUri = "drawable://2130837863";
		mStubMedia = ImageLoader.getInstance().loadImageSync(
				imageUri, targetSize, mOptions);

		mPlayer = player;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final String message_id = cursor.getString(cursor
				.getColumnIndex("message_id"));

		final int message_type = cursor.getInt(cursor
				.getColumnIndex("type"));

		int message_status = cursor.getInt(cursor
				.getColumnIndex("status"));

		int contact_type = cursor.getInt(cursor
				.getColumnIndex("contact_type"));

		String jid = cursor.getString(cursor
				.getColumnIndex("chat"));

		if (message_status == TalroNo_ModelMessage.MESSAGE_STATUS_UNREAD) {
			mAdapter.setStatusMessage(message_id,
					TalroNo_ModelMessage.MESSAGE_STATUS_READ);
			TalroNo_XMPPConnect.getXMPPConnect(context).sendDisplayedMessage(
					jid, message_id);
		}

		/*
		 * first layer
		 */
		RelativeLayout messageContainer = (RelativeLayout) view
				.findViewById(R.id.message_container);
		messageContainer
				.setBackgroundResource(contact_type == TalroNo_ModelMessage.MESSAGE_CONTACT_TO ? R.drawable.ballon_1_1
						: R.drawable.ballon_2_1);
		RelativeLayout.LayoutParams message_container_param = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		message_container_param.bottomMargin = 10;
		message_container_param
				.addRule(contact_type == TalroNo_ModelMessage.MESSAGE_CONTACT_FROM ? RelativeLayout.ALIGN_PARENT_LEFT
						: RelativeLayout.ALIGN_PARENT_RIGHT);

		long time = cursor.getLong(cursor
				.getColumnIndex("time"));

		/*
		 * second layer
		 */
		TextView dataView = (TextView) view.findViewById(R.id.data);
		SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy",
				Locale.getDefault());
		String str_data = sdf.format(new Date(time));

		dataView.setTypeface(mTypeface);
		dataView.setText(str_data);

		SimpleDateFormat sdt = new SimpleDateFormat("HH:mm",
				Locale.getDefault());
		String str_time = sdt.format(new Date(time));

		TextView timeView = (TextView) view.findViewById(R.id.time);
		timeView.setTypeface(mTypeface);
		timeView.setText(str_time);
		timeView.setGravity(contact_type == TalroNo_ModelMessage.MESSAGE_CONTACT_FROM ? Gravity.LEFT
				: Gravity.RIGHT);

		final String message = cursor.getString(cursor
				.getColumnIndex("message"));

		/*
		 * third layer text message layout
		 */
		TextView messageView = (TextView) view.findViewById(R.id.message);
		messageView.setTypeface(mTypeface);
		messageView.setMaxWidth(mMaxWidth);
		messageView.setText(message);
		messageView
				.setVisibility(message_type == TalroNo_ModelMessage.MESSAGE_TYPE_TEXT ? View.VISIBLE
						: View.GONE);
		messageView
				.setTextColor(contact_type == TalroNo_ModelMessage.MESSAGE_CONTACT_TO ? context
						.getResources().getColor(R.color.white) : context
						.getResources().getColor(R.color.black));
		RelativeLayout.LayoutParams message_param = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		message_param.addRule(RelativeLayout.CENTER_VERTICAL);
		messageView.setLayoutParams(message_param);

		/*
		 * third layer image message layout
		 */
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		imageView.setImageBitmap(mStubGeo);
		imageView.setOnClickListener(null);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView
				.setVisibility(message_type == TalroNo_ModelMessage.MESSAGE_TYPE_IMAGE
						|| message_type == TalroNo_ModelMessage.MESSAGE_TYPE_LOCATION ? View.VISIBLE
						: View.GONE);

		RelativeLayout.LayoutParams image_view_param = new RelativeLayout.LayoutParams(
				mMaxWidth / 2, mMaxWidth / 2);
		imageView.setLayoutParams(image_view_param);

		/*
		 * third layer audio_record_play button
		 */
		ToggleButton button_audio_record_play = (ToggleButton) view
				.findViewById(R.id.button_audio_record_play);
		button_audio_record_play.setTypeface(mTypeface);
		button_audio_record_play
				.setTextColor(contact_type == TalroNo_ModelMessage.MESSAGE_CONTACT_TO ? context
						.getResources().getColor(R.color.white) : context
						.getResources().getColor(R.color.black));

		if (message_type == TalroNo_ModelMessage.MESSAGE_TYPE_AUDIO) {
			final int message_duration = cursor.getInt(cursor
					.getColumnIndex("duration"));
			button_audio_record_play.setText(Utils
					.GetDurationMMSS(message_duration));
			button_audio_record_play.setTextOn(Utils
					.GetDurationMMSS(message_duration));
			button_audio_record_play.setTextOff(Utils
					.GetDurationMMSS(message_duration));

			if (mLastButton != null) {
				mLastButton.setChecked(!mPlayer.isPlaying());
			}

			button_audio_record_play
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mLastButton != null
									&& mLastButton != v) {
								mLastButton.setChecked(true);
							}

							mLastButton = (ToggleButton) v;

							if (mLastButton.isChecked()) {
								if (mPlayer.isPlaying()) {
									mPlayer.stop();
								}

								mHandler.removeCallbacks(mDuration);
							} else {
								try {
									mPlayer.reset();
									mPlayer.setDataSource(message);
									mPlayer
											.setOnPreparedListener(new OnPreparedListener() {
												@Override
												public void onPrepared(
														MediaPlayer mp) {
													mLastButton
															.setChecked(false);
													mPlayer.start();
												}
											});
									mPlayer
											.setOnCompletionListener(new OnCompletionListener() {
												@Override
												public void onCompletion(
														MediaPlayer mp) {
													mHandler.removeCallbacks(mDuration);
													mLastButton
															.setText(Utils
																	.GetDurationMMSS(message_duration));
													mLastButton
															.setChecked(true);
												}
											});
									mPlayer.prepareAsync();

									mHandler.removeCallbacks(mDuration);
									mHandler.post(mDuration);
								} catch (IOException e) {
									Log.e(TAG, "prepare() failed");
									mLastButton.setChecked(true);
								}
							}
						}
					});
		}

		button_audio_record_play
				.setVisibility(message_type == TalroNo_ModelMessage.MESSAGE_TYPE_AUDIO ? View.VISIBLE
						: View.GONE);

		String orig_url = null;

		if (message_type == TalroNo_ModelMessage.MESSAGE_TYPE_IMAGE
				|| message_type == TalroNo_ModelMessage.MESSAGE_TYPE_LOCATION) {

			if (message_type == TalroNo_ModelMessage.MESSAGE_TYPE_IMAGE) {
				orig_url = message.contains("http") ? message : "file://"
						+ message;
			} else {
				orig_url = String.format(mLocation, message, mMaxWidth,
						mMaxWidth, message);

				final String location = "geo:0,0?q=" + message;

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent geoIntent = new Intent(Intent.ACTION_VIEW);
						geoIntent.setData(Uri.parse(location));
						context.startActivity(geoIntent);
					}
				});
			}

			final ProgressBar progress_message = (ProgressBar) view.findViewById(R.id.progress_message);
			progress_message.setVisibility(View.GONE);

			ImageLoader.getInstance().displayImage(orig_url, imageView,
					mOptions, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							if (message_type == TalroNo_ModelMessage.MESSAGE_TYPE_IMAGE)
								((ImageView) view).setImageBitmap(mStubMedia);
							if (message_type == TalroNo_ModelMessage.MESSAGE_TYPE_LOCATION)
								((ImageView) view).setImageBitmap(mStubGeo);
							
							progress_message.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							progress_message.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							((ImageView) view).setImageBitmap(loadedImage);
							progress_message.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							progress_message.setVisibility(View.GONE);
						}
					});

		}

		RelativeLayout.LayoutParams time_param = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		time_param.addRule(RelativeLayout.CENTER_VERTICAL, R.id.message);
		if (contact_type == TalroNo_ModelMessage.MESSAGE_CONTACT_FROM) {
			time_param.addRule(RelativeLayout.RIGHT_OF, R.id.message_container);
			time_param.setMargins(10, 0, 0, 0);
		} else {
			time_param.addRule(RelativeLayout.LEFT_OF, R.id.message_container);
			time_param.setMargins(0, 0, 10, 0);
		}
		if (message_type == TalroNo_ModelMessage.MESSAGE_TYPE_AUDIO) {
			time_param.addRule(RelativeLayout.ALIGN_BOTTOM,
					R.id.button_audio_record_play);
			time_param.addRule(RelativeLayout.ALIGN_RIGHT,
					R.id.button_audio_record_play);
		}
		time_param.addRule(RelativeLayout.CENTER_VERTICAL);
		timeView.setLayoutParams(time_param);

		if (contact_type == TalroNo_ModelMessage.MESSAGE_CONTACT_TO) {
			if (message_status == TalroNo_ModelMessage.MESSAGE_STATUS_DISPLAYED) {
				timeView.setText(timeView.getText()
						+ "\n"
						+ context
								.getString(R.string.str_chat_status_displayed));
			} else if (message_status == TalroNo_ModelMessage.MESSAGE_STATUS_DELIVERED) {
				timeView.setText(timeView.getText()
						+ "\n"
						+ context.getString(R.string.str_chat_status_delivery));
			} else if (message_status == TalroNo_ModelMessage.MESSAGE_STATUS_SENT) {
				timeView.setText(timeView.getText() + "\n"
						+ context.getString(R.string.str_chat_status_sent));
			} else if (message_status == TalroNo_ModelMessage.MESSAGE_STATUS_NOT_SENT) {
				timeView.setText(timeView.getText() + "\n"
						+ context.getString(R.string.str_chat_status_not_sent));
			}
		}

		if (cursor.moveToPrevious()) {
			long prev_data = cursor.getLong(cursor
					.getColumnIndex("time"));

			sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
			String str_prev_data = sdf.format(new Date(prev_data));

			view.findViewById(R.id.data_container).setVisibility(
					str_data.equals(str_prev_data) ? View.GONE : View.VISIBLE);

			int prev_contact_type = cursor.getInt(cursor
					.getColumnIndex("contact_type"));

			if (contact_type == prev_contact_type) {
				messageContainer
						.setBackgroundResource(contact_type == TalroNo_ModelMessage.MESSAGE_CONTACT_TO ? R.drawable.ballon_1_2
								: R.drawable.ballon_2_2);
			}
		} else {
			view.findViewById(R.id.data_container).setVisibility(View.VISIBLE);
		}

		messageContainer.setLayoutParams(message_container_param);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(
				R.layout.item_message, parent, false);
	}

}
