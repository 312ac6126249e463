/*
 * Keeps at most one progress dialog in a static field that is shared by every caller. show and
 * showNotCancel create it on first use from the given context and then show it. hide dismisses it
 * and clears the field. A null context makes either show call do nothing.
 */
package com.talrono.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.talrono.R;

public class DialogProgress {
	private static Dialog mProgress = null;

	public static void show(Context context) {
		// When a dialog already exists, its cancelable flag is not changed, so a showNotCancel
		// that follows show stays cancelable.
		if (null == mProgress && null != context) {
			mProgress = new Dialog(context);
			mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A ColorDrawable of 0 is transparent, leaving only the dialog_progress layout
			// visible.
			mProgress.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			mProgress.setCancelable(true);
			mProgress.setContentView(R.layout.dialog_progress);
		}
	
		if (null != mProgress && null != context) {
			mProgress.show();		
		}						
	}
	
	public static void showNotCancel(Context context) {
		if (null == mProgress && null != context) {
			mProgress = new Dialog(context);
			mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgress.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			mProgress.setCancelable(false);
			mProgress.setContentView(R.layout.dialog_progress);
		}
	
		if (null != mProgress && null != context) {
			mProgress.show();		
		}						
	}
	
	public static void hide() {
		if (null != mProgress)	{
			mProgress.hide();
			mProgress.dismiss();
			// Nulling the field lets the next show build a fresh dialog from its own context.
			mProgress = null;
		}
	}
	
}
