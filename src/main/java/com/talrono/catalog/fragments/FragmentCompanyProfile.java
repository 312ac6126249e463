/*
 * Builds a company profile screen from the local database. onCreateView reads the company row for
 * the id in its arguments and shows the logo, title and description. It then turns each stored
 * action row into a button appended to the company_profile layout. The action type decides what
 * each button does: "call" starts a call screen, "link" opens an address, and "vtw" opens a video
 * message screen. Any menu item acts as the back key.
 */
package com.talrono.catalog.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.TalroNoCall;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.utils.Consts;
import com.talrono.catalog.utils.Utils;
import com.talrono.main.activity.ActivityMain;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class FragmentCompanyProfile extends Fragment {
	
	/**
	 * Set from the "id" argument in onCreateView and read by the call and video-message handlers
	 * at click time; a missing id reads as 0.
	 */
	private long mCompanyId = 0;
	private DbAdapter mDbAdapter;
	private String mCompanyName;

	/**
	 * Makes the host rebuild the options menu on every return to this screen; the null check skips
	 * this while the fragment is detached.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null)
			((ActivityMain) getActivity()).invalidateOptionsMenu();
	}
	
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Every item, whatever its id, sends the host back, and returning true consumes the selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getActivity() != null)
			((ActivityMain)getActivity()).onBackPressed();
				
		return true;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.catalog_fragment_company_profile,
                null);
		
		mCompanyId = getArguments().getLong("id");
		
		mDbAdapter = DbAdapter.getDbAdapter(getActivity());
		
		// Columns are read by name from this cursor, and it is closed before the variable is
		// reused for the action rows.
		Cursor cursor = mDbAdapter.GetCompanyDetails(mCompanyId);
		
		String icon_path = cursor.getString(cursor.getColumnIndex("company_logo"));
		final Bitmap stub = BitmapFactory.decodeResource(getResources(), R.drawable.catalog_stub_company);
		ImageView company_logo = (ImageView)v.findViewById(R.id.company_logo);
		// Side length in pixels; both the stub and the loaded logo are scaled to size by size, so
		// a non-square logo is stretched to a square.
		final int size = getActivity().getResources().getDimensionPixelSize(R.dimen.catalog_fragment_history_company_logo_size);
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
												.cacheInMemory(true)
												.cacheOnDisk(true)
												.imageScaleType(ImageScaleType.EXACTLY)
												.build();
		
		// Memory and disk caching let a reopened profile reuse the logo. Failure and cancel do
		// nothing, so the scaled stub set at start stays visible.
		ImageLoader.getInstance().displayImage(icon_path, company_logo, options, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				((ImageView)view).setImageBitmap(Bitmap.createScaledBitmap(stub, size, size, true));
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				((ImageView)view).setImageBitmap(Bitmap.createScaledBitmap(loadedImage, size, size, true));
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {}
		});
		
		TextView company_name = (TextView)v.findViewById(R.id.company_name);
		
		mCompanyName = cursor.getString(cursor.getColumnIndex("company_title"));
		
		company_name.setText(mCompanyName);
		
		TextView company_description = (TextView)v.findViewById(R.id.company_description);
		company_description.setText(cursor.getString(cursor.getColumnIndex("company_description")));
		
		cursor.close();
		
		// A null cursor here leaves the profile with no action buttons.
		cursor = mDbAdapter.GetActions(mCompanyId);
		
		LinearLayout company_profile = (LinearLayout)v.findViewById(R.id.company_profile);
		
		if (cursor != null) {
			
			// Each row is visited in cursor order and adds one button when its action_type is
			// call, link or vtw; a row of any other type adds nothing.
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// Column 3 is read by position and holds the payload: the call link id, the
				// address, or the video link id. It is final per row, so each listener keeps its
				// own row's value.
				final String action = cursor.getString(3);
				if ("call".equals(cursor.getString(cursor.getColumnIndex("action_type")))) {
					View call = inflater.inflate(R.layout.catalog_item_button,null);
					Button button_call = (Button)call.findViewById(R.id.button);
				
					button_call.setText(cursor.getString(cursor.getColumnIndex("action_title")));
					button_call.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// Without network only the connection-error dialog appears and no
							// intent is built.
							if (Utils.checkNetwork(getActivity())) 
							{
								final Intent intent = new Intent(getActivity(), TalroNoCall.class);
								
								Bundle bundle = new Bundle();
								bundle.putLong("company_id", mCompanyId);
								bundle.putString("call_link_id", action);
								bundle.putString("cl_server", Consts.CL_SERVER + Consts.AJAX_REQUEST);
								bundle.putString("cs_server", Consts.CS_SERVER);
								bundle.putString("op_server", Consts.CL_SERVER + Consts.WEBRTCPROXY_REQUEST);
								
								// When Utils.getNetworkClass returns true, the call screen opens
								// at once as a video chat. Otherwise the intent is marked audio
								// and handed to Utils.showDilogWithoutVideo instead of being
								// started here.
								if (Utils.getNetworkClass(getActivity())) 
								{
									bundle.putString("chat_type", "video_chat_start");
									intent.putExtras(bundle);
									startActivity(intent);
								}
								else
								{
									bundle.putString("chat_type", "audio_chat_start");
									intent.putExtras(bundle);
									Utils.showDilogWithoutVideo(getActivity(), intent);
								}				
							}
							else
								Utils.showDialogConnectionError(getActivity());
						}
					});
					company_profile.addView(call);
					
				} else if ("link".equals(cursor.getString(cursor.getColumnIndex("action_type")))) {
					View link = inflater.inflate(R.layout.catalog_item_button,null);
					Button button_link = (Button)link.findViewById(R.id.button);
					
					button_link.setText(cursor.getString(cursor.getColumnIndex("action_title")));
					button_link.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
				            // The stored payload is parsed as a URI and offered to whichever app
				            // handles ACTION_VIEW for it.
				            Intent browserIntent =
				                  new Intent(Intent.ACTION_VIEW, Uri.parse(action));
				            startActivity(browserIntent);
						}
					});
					company_profile.addView(link);
				} else if ("vtw".equals(cursor.getString(cursor.getColumnIndex("action_type")))) {
					View vtw = inflater.inflate(R.layout.catalog_item_button,null);
					Button button_link = (Button)vtw.findViewById(R.id.button);
					
					button_link.setText(cursor.getString(cursor.getColumnIndex("action_title")));
					button_link.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// This is the vms ActivityMain, not the host activity. It gets the
							// same server addresses as a call, plus the maximum message length
							// from Utils.
							Intent intent = new Intent(getActivity(), com.talrono.catalog.vms.ActivityMain.class);
				            
				            Bundle bundle = new Bundle();
							bundle.putLong("company_id", mCompanyId);
							bundle.putString("link_id", action);
							bundle.putString("cl_server", Consts.CL_SERVER + Consts.AJAX_REQUEST);
							bundle.putString("cs_server", Consts.CS_SERVER);
							bundle.putString("op_server", Consts.CL_SERVER + Consts.WEBRTCPROXY_REQUEST);
							bundle.putInt("video_message_max_duration", Utils.getVtwMaxDuration(getActivity()));
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
					company_profile.addView(vtw);
				} 
			}
			
			cursor.close();
		}
		
		return v;
	}
}
