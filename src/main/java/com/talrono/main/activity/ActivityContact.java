/*
 * Shows one contact's profile screen: it reads the contact row for the contact_id intent extra,
 * fills the action bar, action buttons, a tappable phone-number row and a round avatar, and routes
 * taps to SMS invite, chat or calls. Whether the contact has a non-empty JID decides the layout:
 * with one, the call, chat and number controls are enabled and invite is hidden; without one, the
 * reverse. Call taps go through the stored subscription date: a positive value places the call at
 * once, otherwise startSecurityCall asks the user first. getCroppedBitmap turns both the
 * placeholder and the loaded photo into a circle sized from the screen width.
 */
package com.talrono.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.analytics.AnalyticsModule;
import com.talrono.analytics.GA;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.utils.AuthImageDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ActivityContact extends FragmentActivity {

	/**
	 * Circular placeholder avatar, built once in onCreate and reused by onLoadingStarted so a
	 * reload always shows it before the real photo arrives.
	 */
	private Bitmap mStub;
	/**
	 * Fetched again in onResume, so call handlers use whatever getXMPPConnect returns after the
	 * activity comes back to the foreground.
	 */
	private TalroNo_XMPPConnect mXMPPConnect;
	private Typeface mTypeface;
	/**
	 * Row id from the "contact_id" extra; onCreate reads getExtras() without a null check, so
	 * callers must always supply it.
	 */
	private int mContactId;
	/**
	 * Contact's JID; null or empty means the contact has no JID, which disables calling and chat
	 * and shows the invite button.
	 */
	private String mJid;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Only mXMPPConnect is refreshed here; the layout and contact data built in onCreate are not
	 * reloaded.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);
	}    
	
	@Override
	protected void onCreate(Bundle saveBundleInstance) 
	{
		super.onCreate(saveBundleInstance);
		setContentView(R.layout.activity_contact);
		
		AnalyticsModule.sendScreen(this, GA.SCREEN_CONTACT_INFO);
		// Get the ImageLoader singleton to work with
        if (!ImageLoader.getInstance().isInited()) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			.threadPoolSize(5)
			.threadPriority(Thread.MAX_PRIORITY)
			.imageDownloader(new AuthImageDownloader(this, 5000, 30000))
			.build();
		    ImageLoader.getInstance().init(config);
        }
		mTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.helvetica_light));
		mContactId = getIntent().getExtras().getInt("contact_id");
		mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);
		
		// All four columns are read from the cursor's current row and the cursor is closed before
		// any view work, so the rest of onCreate uses only these local copies.
		Cursor cursor = mXMPPConnect.getContactById(mContactId);
		final String name = cursor.getString(cursor.getColumnIndex("contact"));
		mJid = cursor.getString(cursor.getColumnIndex("talrono_jid"));
		final String photo_uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
		String number = cursor.getString(cursor.getColumnIndex("number"));
		cursor.close();
		// Prefixes "+" unless the stored number already holds one: "4915" becomes "+4915", "+4915"
		// stays as is; this value becomes the sms: target.
		String phone_number = "+" + number;
		if(number.contains("+")){
			phone_number =number;
		}
		
		
		
		getActionBar().setTitle(name);
		getActionBar().setHomeButtonEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setDisplayShowTitleEnabled(true);
		
		Button invite = (Button) findViewById(R.id.button_profile_invite);
		invite.setTypeface(mTypeface);
		// Invite is the only control shown for contacts without a JID, since those cannot be
		// reached in-app.
		invite.setVisibility((mJid != null && mJid.length() > 0) ? View.GONE : View.VISIBLE);
		// Copied into a final local so the anonymous click listener can capture it.
		final String inviteNumber = phone_number;
		invite.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + inviteNumber));
				sendIntent.putExtra("sms_body", getString(R.string.str_message_invite));
				startActivity(sendIntent);
			}
		});
		
		TextView call = (TextView) findViewById(R.id.button_profile_call);
		call.setTypeface(mTypeface);
		call.setEnabled((mJid != null && mJid.length() > 0));
		call.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) 
			{   	
				// A stored date greater than zero counts as an active subscription; zero or less
				// routes to the dialog instead of calling at once.
				long time = TalroNo_Settings.getSubscriptionTillDate(ActivityContact.this);
				if(time > 0)
				{
				mXMPPConnect.getXMPPWebRTCConnection().startActivityOutCall(mJid);
				AnalyticsModule.sendButtonCallCrypto(ActivityContact.this, GA.SCREEN_CONTACT_INFO);
				}else {
					startSecurityCall();
				}
			}
		});
		
		TextView chat = (TextView)findViewById(R.id.button_profile_chat);
		chat.setTypeface(mTypeface);
		chat.setEnabled((mJid != null && mJid.length() > 0));
		chat.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) 
			{
				Intent intent = new Intent(ActivityContact.this, ActivityChat.class);
				intent.putExtra("jid",mJid);  
				intent.putExtra("name",name); 
				intent.putExtra("photo_uri", photo_uri);
				startActivity(intent);
				AnalyticsModule.sendButtonChat(ActivityContact.this, GA.SCREEN_CONTACT_INFO);
			}
		});
		
		TextView button_profile_iqubeout = (TextView)findViewById(R.id.button_profile_iqubeout);
		button_profile_iqubeout.setTypeface(mTypeface);
		button_profile_iqubeout.setEnabled((mJid != null && mJid.length() > 0));
		button_profile_iqubeout.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor-site.example"));
				startActivity(intent);

			}
		});
		
		// Built in code rather than in the layout so it can carry the normalised number; its click
		// handler matches the call button's.
		TextView text = new TextView(this);
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(params);
		text.setTypeface(mTypeface);
		
		// This repeats the same "+" rule on number for the displayed text, so the label and
		// the SMS target agree.
		if(!number.contains("+"))
			number="+"+number;
		
		text.setText(number);
		
		text.setTextSize(20);
		text.setPadding(40,0,40,0);
		text.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.profile_button_videocall_up), null);
		((LinearLayout)findViewById(R.id.root)).addView(text);
		// Same subscription branching as the call button: encrypted call when the date is
		// positive, otherwise the choice dialog.
		text.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{  
				long time = TalroNo_Settings.getSubscriptionTillDate(ActivityContact.this);
				
				if(time > 0)
				{
				mXMPPConnect.getXMPPWebRTCConnection().startActivityOutCall(mJid);
				AnalyticsModule.sendButtonCallCrypto(ActivityContact.this, GA.SCREEN_CONTACT_INFO);
				}
				else
				{
					startSecurityCall();
				}
			}
		});
		((LinearLayout)findViewById(R.id.root)).setEnabled((mJid != null && mJid.length() > 0));
		text.setEnabled((mJid != null && mJid.length() > 0));

		
		// Avatar diameter is the screen width minus 200 pixels; on a 1080-pixel-wide screen that
		// is 880.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		
		  DisplayImageOptions options = new DisplayImageOptions.Builder()
          .cacheInMemory(true)
          .cacheOnDisk(true)  
          .imageScaleType(ImageScaleType.EXACTLY)
          .build();  
		
		 // Loaded synchronously so the placeholder is ready before the view is shown.
		 mStub = ImageLoader.getInstance().loadImageSync("drawable://2130837861");
		 mStub = getCroppedBitmap(mStub, size.x-200);
		
		final ImageView image = (ImageView) findViewById(R.id.image_avatar);
		image.setImageBitmap(mStub);
	
		// With no photo_uri the placeholder stays; failed or cancelled loads below also leave it
		// in place.
		if(photo_uri != null)
			ImageLoader.getInstance().loadImage(photo_uri, options, new ImageLoadingListener()
			{
				@Override
		        public void onLoadingStarted(String imageUri, View view) 
				{  
					image.setImageBitmap(mStub);
		        }

		        @Override
		        public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
		        {
		           
		        }

		        @Override
		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		        {
		        	// Each loaded photo is cropped to the same diameter as the placeholder, so
		        	// both show at the same size.
		        	if(loadedImage!=null){
		        	Bitmap saveBmp =getCroppedBitmap(loadedImage, size.x-200);
		        	image.setImageBitmap(saveBmp); }
		        }

		        @Override
		        public void onLoadingCancelled(String imageUri, View view) 
		        {
		        	
		        }
		    });	
	}
	
	/**
	 * Three-way choice shown when no active subscription exists: yes opens purchase, no places a
	 * plain call to mJid, cancel only logs; each path logs its own analytics event.
	 */
	public void startSecurityCall()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.str_dialog_title_encrypt_call)
		       .setPositiveButton(R.string.str_button_yes, new DialogInterface.OnClickListener() 
		       {
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	   Intent intent = new Intent(ActivityContact.this, ActivityPurchase.class);						
					   startActivity(intent); 
					   AnalyticsModule.sendButtonPurchase(ActivityContact.this, GA.SCREEN_CONTACT_INFO);
		               dialog.cancel();
		           }
		       })
		       .setNegativeButton(R.string.str_button_no, new DialogInterface.OnClickListener() 
		       {
		           public void onClick(DialogInterface dialog, int id) 
		           {		       
		               mXMPPConnect.getXMPPWebRTCConnection().startActivityOutCall(mJid);
		               AnalyticsModule.sendButtonCall(ActivityContact.this, GA.SCREEN_CONTACT_INFO);
		        	   dialog.cancel();
		           }
		       })
		        .setNeutralButton(R.string.catalog_str_button_cancel, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int id) 
		            {   
		            	AnalyticsModule.sendButtonCancelCall(ActivityContact.this, GA.SCREEN_CONTACT_INFO);
		            	dialog.cancel();
		            }
		        });    
		       
		       
		final AlertDialog dialog = builder.create();
		// The dialog's buttons only exist once it is shown, so their text sizes are set in onShow
		// rather than right after create().
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

		        @Override
		        public void onShow(DialogInterface shownDialog) {
		                Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		                btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
		               
		                Button btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		                btnNeutral.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
		                
		                Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		                btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.catalog_font_size_dialog_button));		                
		        }
		});
		dialog.show();
	}
	
	// Scales the bitmap to cover a radius x radius square and clips it to a circle.
	private Bitmap getCroppedBitmap(Bitmap bmp, int radius) 
	{
		  Bitmap sbmp;
		 
		  // A bitmap already radius by radius is used as is; otherwise it is scaled by its shorter
		  // side so that side equals radius.
		  if (bmp.getWidth() != radius || bmp.getHeight() != radius) 
		  {
		    float smallest = Math.min(bmp.getWidth(), bmp.getHeight());
		    // Example: a 400x300 bitmap with radius 200 gives factor 300/200 = 1.5 and a scaled
		    // size of 266x200, so the shorter side matches exactly.
		    float factor = smallest / radius;
		    sbmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() / factor), (int)(bmp.getHeight() / factor), false);
		  } 
		  else 
		  {
		    sbmp = bmp;
		  }
		 
		  Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		  Canvas canvas = new Canvas(output);
		 
		  final Paint paint = new Paint();
		  // Used as both source and destination, so only the top-left radius by radius part of the
		  // scaled bitmap is drawn; the extra width or height is dropped.
		  final Rect rect = new Rect(0, 0, radius, radius);
		 
		  paint.setAntiAlias(true);
		  paint.setFilterBitmap(true);
		  paint.setDither(true);
		  // Starts from a fully transparent canvas so pixels outside the circle stay clear.
		  canvas.drawARGB(0, 0, 0, 0);
		  
		  paint.setColor(Color.parseColor("#BAB399"));
		  // radius/2 is integer division: radius 200 gives centre (100.7, 100.7) and circle radius
		  // 100.1.
		  canvas.drawCircle(radius/2+0.7f, radius/2+0.7f, radius/2+0.1f, paint);
		  // SRC_IN keeps the bitmap only where the circle was painted, giving the round crop; the
		  // grey colour itself is replaced by the photo.
		  paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		  canvas.drawBitmap(sbmp, rect, rect, paint);
		 
		  return output;
	}
}
