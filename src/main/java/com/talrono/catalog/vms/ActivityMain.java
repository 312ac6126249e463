/*
 * Runs a three-step video message flow (record, preview, send) by swapping fragments into one
 * container and remembering which step is showing. onCreate reads the company id, link id and
 * three server strings from the launching intent, and looks up the company title in the database.
 * It then opens the recording step. selectItem builds each step's arguments from those fields and
 * pushes the fragment onto the back stack, named by its step constant, which onBackPressed parses
 * back into mCurrentFragment. The back key asks for confirmation on record and preview, and on
 * send once setFlagShowExitDialog has been called; ShowToast reuses one custom toast.
 */
package com.talrono.catalog.vms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talrono.R;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.vms.fragments.FragmentVideoPreview;
import com.talrono.catalog.vms.fragments.FragmentVideoRecord;
import com.talrono.catalog.vms.fragments.FragmentVideoSend;
import com.talrono.catalog.vms.utils.Consts;

public class ActivityMain extends FragmentActivity {

    /**
     * Holds the Consts step value of the showing fragment; stays -1 until the first selectItem
     * call.
     */
    int mCurrentFragment = -1;
    private TextView mToastMessage;
    private Toast mToastWarning;
    private String  mClServer;
    private String  mCsServer;
    private String  mOpServer;
    private String  mLinkId;
    private long  mCompanyId;
    private String  mCompanyName;
    /**
     * Set by setFlagShowExitDialog and cleared when the user picks continue; only the send step
     * consults it.
     */
    private boolean mExit = false;
    private int mVideoMessageMaxDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_vms_activity_main);
                
        // Defaults to 0 when the extra is absent; the cursor is read below with no move call, so
        // GetCompanyDetails must return it already on a row.
        mCompanyId = getIntent().getLongExtra("company_id", 0);
    	mLinkId = getIntent().getStringExtra("link_id");
    	mClServer = getIntent().getStringExtra("cl_server");
    	mCsServer = getIntent().getStringExtra("cs_server");
    	mOpServer = getIntent().getStringExtra("op_server");
    	Cursor c = DbAdapter.getDbAdapter(this).GetCompanyDetails(mCompanyId);
    	mCompanyName = c.getString(c.getColumnIndex("company_title"));
    	c.close();
    	// Falls back to 60000 when the extra is absent; passed on to the recording fragment.
    	mVideoMessageMaxDuration = getIntent().getIntExtra("video_message_max_duration", 60000);
        
        initToast();
        // A null param puts start_video_record = false, so the first recording screen waits for
        // the user.
        selectItem(Consts.FRAGMENT_VIDEO_RECORD, null);
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void setFlagShowExitDialog() {
		mExit = true;
	}
	
	public void onBackPressed() {
		if (mCurrentFragment == Consts.FRAGMENT_VIDEO_RECORD || 
			mCurrentFragment == Consts.FRAGMENT_VIDEO_PREVIEW ||
			(mCurrentFragment == Consts.FRAGMENT_VIDEO_SEND && mExit)) {

			TextView message = new TextView(this);
	    	message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.catalog_font_size_dialog_message));
			message.setText(R.string.catalog_dialog_message_exit_from_vms);
			message.setGravity(Gravity.CENTER);
			message.setPadding(5, 15, 5, 15);
			
			// Continue resets mExit and closes the dialog, leaving the flow where it is; exit
			// finishes the whole activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			builder.setTitle(R.string.catalog_dialog_title_warning)
			       .setView(message)
			       .setPositiveButton(R.string.catalog_str_button_continue, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mExit = false;
			        	   dialog.cancel();
			           }
			       })
			       .setNegativeButton(R.string.catalog_str_button_exit, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               ActivityMain.this.finish();
			           }
			       });    	
			final AlertDialog dialog = builder.create();
			
			// Button text sizes are set in onShow because the dialog's buttons are reached through
			// getButton only once it is showing.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		        @Override
		        public void onShow(DialogInterface dialogInterface) {
		            Button btnPositive = dialog.getButton(Dialog.BUTTON_POSITIVE);
		            btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.catalog_font_size_dialog_button));

		            Button btnNegative = dialog.getButton(Dialog.BUTTON_NEGATIVE);
		            btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
		        }
		    });
			
			dialog.show();
		} else {
			// The default handling pops the top back stack entry; the new top's name is the step
			// constant as a string, so parsing it restores mCurrentFragment. If the pop leaves the
			// stack empty (count -1), mCurrentFragment is left as it was.
			super.onBackPressed();
			FragmentManager fm = getSupportFragmentManager();
			int count = fm.getBackStackEntryCount() - 1;
			
			if (count >= 0) {
				FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(count);
				mCurrentFragment = Integer.valueOf(backEntry.getName());
			}
		}
	}

	/**
	 * param means different things per step: for record, any non-null value starts recording at
	 * once; for preview and send, it is the video file path.
	 */
	public void selectItem(int position, String param) {
		// Create the fragment for the given position
		Fragment fragment = null;
		Bundle args = new Bundle();
		
		switch (position) {
		case Consts.FRAGMENT_VIDEO_RECORD:
			fragment = new FragmentVideoRecord();
			args.putBoolean("start_video_record", param != null);
			args.putInt("video_message_max_duration", mVideoMessageMaxDuration);
			fragment.setArguments(args);			
			break;
		case Consts.FRAGMENT_VIDEO_PREVIEW:
			fragment = new FragmentVideoPreview();
	        args.putString("video_file_path", param);
	        fragment.setArguments(args);
	        break;
		case Consts.FRAGMENT_VIDEO_SEND:
			fragment = new FragmentVideoSend();
			args.putLong("company_id", mCompanyId);
			args.putString("link_id", mLinkId);
			args.putString("company_name", mCompanyName);
			args.putString("cl_server", mClServer);
			args.putString("cs_server", mCsServer);
			args.putString("op_server", mOpServer);
	        args.putString("video_file_path", param);
	        fragment.setArguments(args);
	        break;			
		default:
			break;
		}
		
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
        fTrans.replace(R.id.fragment_container, fragment);
        // The back stack name is the step number as text; onBackPressed turns it back into an int
        // with Integer.valueOf.
        fTrans.addToBackStack(String.valueOf(position));
        fTrans.commit();
		// Set straight after commit, which only schedules the transaction, so the field names the
		// requested step.
		mCurrentFragment = position;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the power key through this activity's onPause before the default key handling.
		if (KeyEvent.KEYCODE_POWER == event.getKeyCode()) {
			onPause();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Inflates the toast layout once and keeps its TextView, so ShowToast can change text and icon
	 * without building a new toast; it shows centred vertically for the long duration.
	 */
	private void initToast() {
		View toast = getLayoutInflater().inflate(R.layout.catalog_toast, null);
		mToastMessage = (TextView) toast.findViewById(R.id.message);
		mToastWarning = new Toast(this);
		mToastWarning.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		mToastWarning.setDuration(Toast.LENGTH_LONG);
		mToastWarning.setView(toast);
	}

	/**
	 * Type 0 clears any icon and type 1 puts the warning icon above the text; any other type keeps
	 * the previous icon. The toast is shown only when its view is not already visible, so calls
	 * made while it shows just replace the text.
	 */
	public void ShowToast(String message, int type) {
		mToastMessage.setText(message);
		
		// 0 = plain message
		if (type == 0) {
			mToastMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		
		// 1 = warning with icon
		if (type == 1) {
			mToastMessage.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.catalog_warn_icon), null, null);
		}
		
		if (!mToastWarning.getView().isShown()) {
			mToastWarning.show();
		}
	}
	
}
