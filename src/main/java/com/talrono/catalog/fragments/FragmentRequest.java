/*
 * Shows a one-field input dialog for a scenario element and hands the entered value back to the
 * hosting activity through TalroNoCall.onSendParam. The "params" argument is a semicolon list:
 * scenario id, element id, element name and input type. Both buttons report back, OK with the
 * typed text and Cancel with an empty string.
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
 * Add request for event fragment
 *
 */
public class FragmentRequest extends DialogFragment implements DialogInterface.OnClickListener {

    private EditText mEditParam;

    String mScenarioId;
    String mElementId;
    String mElementName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        String params = getArguments().getString("params");

        // All four parts must be present, or the indexing throws ArrayIndexOutOfBoundsException.
        // For "12;7;Phone number;phone" this gives ids "12" and "7" and the name "Phone number".
        mScenarioId = params.split(";")[0];
        mElementId = params.split(";")[1];
        mElementName = params.split(";")[2];

        mEditParam = new EditText(getActivity());
        String type = params.split(";")[3];
        // The fourth part picks the keyboard: "digits", "phone" and "time" map to number, phone
        // and date-time input, and any other value falls back to plain text. The example above
        // gets the phone keypad.
        if (type.equals("digits")) {
            mEditParam.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (type.equals("phone")) {
            mEditParam.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (type.equals("time")) {
            mEditParam.setInputType(InputType.TYPE_CLASS_DATETIME);
        } else {
            mEditParam.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // The dialog title is the element name, the same third part stored in mElementName.
        return new AlertDialog.Builder(getActivity())
                .setTitle(params.split(";")[2])
                .setPositiveButton(getString(R.string.catalog_str_button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        String element_value = mEditParam.getText().toString();
                        TalroNoCall callingActivity = (TalroNoCall) getActivity();
                        // The hosting activity must implement TalroNoCall, or this cast fails.
                        callingActivity.onSendParam(mScenarioId, mElementId, mElementName, element_value);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.catalog_str_button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        // Cancel still calls onSendParam, with an empty value, so the host gets a
                        // callback for either button.
                        String element_value = "";
                        TalroNoCall callingActivity = (TalroNoCall) getActivity();
                        callingActivity.onSendParam(mScenarioId, mElementId, mElementName, element_value);
                        dialog.dismiss();
                    }
                })
                .setView(mEditParam)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
    }
    
}
