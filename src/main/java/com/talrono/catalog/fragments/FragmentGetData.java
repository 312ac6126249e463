/*
 * Shows an AlertDialog with a single plain-text field titled by data_name and reports the entry to
 * the host through onGetData, along with the data_id and data_name it was given.
 */
package com.talrono.catalog.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.talrono.R;
import com.talrono.catalog.TalroNoCall;

/**
 * Asks for one text value and hands it back to the hosting TalroNoCall activity; the host must be an
 * TalroNoCall or the cast in either button fails.
 */
public class FragmentGetData extends DialogFragment implements android.content.DialogInterface.OnClickListener {

	private EditText mEditParam;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Both arguments are expected: a null data_name throws at the length check below, while an
		// empty one falls back to the default prompt title.
		final String data_id = getArguments().getString("data_id");
		final String data_name = getArguments().getString("data_name");
		
		mEditParam = new EditText(getActivity());
		mEditParam.setInputType(InputType.TYPE_CLASS_TEXT);
		return new AlertDialog.Builder(getActivity())
				.setTitle(data_name.length() > 0 ? data_name : getString(R.string.catalog_str_enter_data))
				.setPositiveButton(getString(R.string.catalog_str_button_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String data_value = mEditParam.getText().toString();
						TalroNoCall activity = (TalroNoCall)getActivity();
						activity.onGetData(data_id, data_name, data_value);
						dialog.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.catalog_str_button_cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel still calls onGetData, with an empty value, so the host always
						// gets an answer and cannot tell a cancel from an empty OK.
						String data_value = "";
						TalroNoCall callingActivity = (TalroNoCall)getActivity();
						callingActivity.onGetData(data_id, data_name, data_value);
						dialog.dismiss();
					}
				})
				.setView(mEditParam)
				.create();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
