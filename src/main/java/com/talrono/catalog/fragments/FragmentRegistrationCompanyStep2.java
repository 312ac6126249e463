/*
 * Runs the second step of a company registration form. It collects a contact's given name, family
 * name, position, work phone, mobile phone and email, then passes them on with the string received
 * from the previous step. onCreateView wires up the fields and listeners. The Next handler
 * validates the fields, stores this step's values in mParam and hands one combined "param"
 * argument to FragmentRegistrationCompanyStep3 through the parent container. onResume sets the
 * title and, once mParam exists, refills the fields from it. Both phone fields use one scheme:
 * focus puts a plus sign in an empty field, a watcher restores it when the last character is
 * deleted, and leaving a field that holds only the sign empties it.
 */
package com.talrono.catalog.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.utils.Consts;
import com.talrono.catalog.utils.Utils;
import com.talrono.main.activity.ActivityMain;
import com.talrono.main.fragment.FragmentBaseContainer;

public class FragmentRegistrationCompanyStep2 extends Fragment {

    /**
     * Loaded in onCreateView but applied only in onResume, to the title view.
     */
    private Typeface mTypeface;
    private EditText mGivenName;
    private EditText mFamilyName;
    private EditText mPosition;
    private EditText mWorkPhone;
    private EditText mMobilePhone;
    private EditText mEMail;
    /**
     * Null until Next passes validation. As a field it outlives the view, so when onCreateView
     * runs again for this same instance, onResume can refill the new inputs from it.
     */
    private StringBuilder mParam;

    /**
     * Attached to the mobile field only by its focus listener, after the plus sign has been
     * written, and detached when the field is left holding just that sign.
     */
    private TextWatcher mMobilePhoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Fires when a single-character deletion empties the field: deleting "+" gives length
            // 0 with before 1, so "+" is written back and the cursor is moved after it. Deleting
            // several characters at once gives before greater than 1 and is left alone. The
            // setText call re-enters this method with length 1, so there is no loop.
            int len = s.length();
            if (len == 0 && before == 1) {
                mMobilePhone.setText("+");
                mMobilePhone.setSelection(mMobilePhone.getText().toString().length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same rule as the mobile watcher, for the work phone field.
     */
    private TextWatcher mWorkPhoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            int len = s.length();
            if (len == 0 && before == 1) {
                mWorkPhone.setText("+");
                mWorkPhone.setSelection(mWorkPhone.getText().toString().length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Used on both buttons and on the root view, so a tap outside the inputs closes the soft
     * keyboard.
     */
    private View.OnTouchListener mHideKeyboard = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The view handles the event itself first, because returning true below consumes it;
            // without this call the buttons would no longer receive their clicks.
            v.onTouchEvent(event);
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return true;
        }
    };

    /**
     * Set on every input so that touching a field clears the error state that Utils shows on it.
     */
    private View.OnTouchListener mClearError = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            Utils.resetError(getActivity(), v);
            // Returning false lets the EditText still take focus and place the cursor.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so the layout's root is used as a detached view.
        View v = inflater.inflate(R.layout.catalog_fragment_registration_company_step2, null);
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));

        // Step 1's combined string, kept final because the Next click listener captures it.
        final String param_step_1 = getArguments().getString("param");

        // Each row is an included layout with its own "name" label and "value" input, so lookups
        // go through the row's id first to pick the right child among repeated ids.
        TextView contact_family_name = (TextView) v.findViewById(R.id.contact_family_name).findViewById(R.id.name);
        contact_family_name.setText(getString(R.string.catalog_str_contact_family_name));
        TextView contact_given_name = (TextView) v.findViewById(R.id.contact_given_name).findViewById(R.id.name);
        contact_given_name.setText(getString(R.string.catalog_str_contact_given_name));
        TextView contact_position = (TextView) v.findViewById(R.id.contact_position).findViewById(R.id.name);
        contact_position.setText(getString(R.string.catalog_str_contact_position));
        TextView contact_work_phone = (TextView) v.findViewById(R.id.contact_work_phone).findViewById(R.id.name);
        contact_work_phone.setText(getString(R.string.catalog_str_contact_work_cell));
        TextView contact_mobile_phone = (TextView) v.findViewById(R.id.contact_mobile_phone).findViewById(R.id.name);
        contact_mobile_phone.setText(getString(R.string.catalog_str_contact_mobile_cell));
        TextView contact_email = (TextView) v.findViewById(R.id.contact_email).findViewById(R.id.name);
        contact_email.setText(getString(R.string.catalog_str_contact_email));

        mFamilyName = (EditText) v.findViewById(R.id.contact_family_name).findViewById(R.id.value);
        mFamilyName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mFamilyName.setOnTouchListener(mClearError);

        mGivenName = (EditText) v.findViewById(R.id.contact_given_name).findViewById(R.id.value);
        mGivenName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mGivenName.setOnTouchListener(mClearError);

        mPosition = (EditText) v.findViewById(R.id.contact_position).findViewById(R.id.value);
        mPosition.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mPosition.setOnTouchListener(mClearError);

        mWorkPhone = (EditText) v.findViewById(R.id.contact_work_phone).findViewById(R.id.value);
        mWorkPhone.setOnTouchListener(mClearError);
        mWorkPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        mWorkPhone.setHint(R.string.catalog_str_hint_contact_phone);
        // On focus with an empty field, "+" is prefilled before the watcher is added. On blur with
        // just the sign left, the watcher is removed first; otherwise clearing to "" would make it
        // write "+" back, and the hint would never show.
        mWorkPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Length 1 means only the prefilled "+" remains, so the field is treated as
                // unfilled.
                if (!hasFocus && mWorkPhone.getText().toString().length() == 1) {
                    mWorkPhone.removeTextChangedListener(mWorkPhoneWatcher);
                    mWorkPhone.setText("");
                }
                if (hasFocus && mWorkPhone.getText().toString().length() == 0) {
                    mWorkPhone.setText("+");
                    mWorkPhone.setSelection(mWorkPhone.getText().toString().length());
                    mWorkPhone.addTextChangedListener(mWorkPhoneWatcher);
                }
            }
        });

        mMobilePhone = (EditText) v.findViewById(R.id.contact_mobile_phone).findViewById(R.id.value);
        mMobilePhone.setOnTouchListener(mClearError);
        mMobilePhone.setInputType(InputType.TYPE_CLASS_PHONE);
        mMobilePhone.setHint(R.string.catalog_str_hint_contact_phone);
        // Mirrors the work phone focus handling, with the mobile field and its own watcher.
        mMobilePhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus && mMobilePhone.getText().toString().length() == 1) {
                    mMobilePhone.removeTextChangedListener(mMobilePhoneWatcher);
                    mMobilePhone.setText("");
                }
                if (hasFocus && mMobilePhone.getText().toString().length() == 0) {
                    mMobilePhone.setText("+");
                    mMobilePhone.setSelection(mMobilePhone.getText().toString().length());
                    mMobilePhone.addTextChangedListener(mMobilePhoneWatcher);
                }
            }
        });

        mEMail = (EditText) v.findViewById(R.id.contact_email).findViewById(R.id.value);
        mEMail.setOnTouchListener(mClearError);
        mEMail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        Button button_back = (Button) v.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Delegates to the activity's back handling; the cast assumes the host is
                // ActivityMain.
                if (getActivity() != null)
                    ((ActivityMain) getActivity()).onBackPressed();
            }
        });

        Button button_next = (Button) v.findViewById(R.id.button_next);
        button_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Counts failed checks. Each of the six checks runs even after an earlier one
                // fails, and the form moves on only when the count stays 0.
                int error = 0;
                if (!Utils.isEditTextValid(getActivity(), mGivenName, 2))
                    error++;
                if (!Utils.isEditTextValid(getActivity(), mFamilyName, 2))
                    error++;
                if (!Utils.isEditTextValid(getActivity(), mPosition, 4))
                    error++;
                // Both phone fields go through the same check, with the same third argument, and
                // the text passed in includes the leading "+".
                if (!Utils.isEditTextValid(getActivity(), mWorkPhone, 12))
                    error++;
                if (!Utils.isEditTextValid(getActivity(), mMobilePhone, 12))
                    error++;
                if (!Utils.isEmailValid(getActivity(), mEMail))
                    error++;
                if (error == 0) {
                    // Fields are joined with the separator in a fixed order that onResume splits by
                    // position, so the order here and the indexes there must change together.
                    mParam = new StringBuilder()
                            .append(mGivenName.getText().toString()).append(Consts.PARAM_SEPARATOR)
                            .append(mFamilyName.getText().toString()).append(Consts.PARAM_SEPARATOR)
                            .append(mPosition.getText().toString()).append(Consts.PARAM_SEPARATOR)
                            .append(mWorkPhone.getText().toString()).append(Consts.PARAM_SEPARATOR)
                            .append(mMobilePhone.getText().toString()).append(Consts.PARAM_SEPARATOR)
                            .append(mEMail.getText().toString());

                    // Step 3 receives step 1's string, then the separator, then this step's six
                    // values, all in one "param" argument; its parsing depends on this exact order
                    // and separator.
                    StringBuilder param = new StringBuilder()
                            .append(param_step_1).append(Consts.PARAM_SEPARATOR).append(mParam);

                    // The callback can run after the fragment has been detached, when there is no
                    // activity to navigate from.
                    if (getActivity() != null) {
                        Bundle args = new Bundle();
                        Fragment fragment = new FragmentRegistrationCompanyStep3();

                        args.putString("param", param.toString());
                        fragment.setArguments(args);
                        ((FragmentBaseContainer)getParentFragment())
                                .replaceFragment(fragment, true);
                    }
                }
            }
        });

        // Registered after the click listeners; the touch listener passes events on to the button
        // so its click still fires.
        button_back.setOnTouchListener(mHideKeyboard);
        button_next.setOnTouchListener(mHideKeyboard);
        // Touches on empty parts of the page hide the keyboard too.
        v.setOnTouchListener(mHideKeyboard);
        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

        // The title lives in this fragment's layout and is reset on every resume, together with
        // the typeface loaded in onCreateView.
        if (getActivity() != null) {

            ((TextView)getView().findViewById(R.id.title)).setText(getString(R.string.catalog_str_fragment_company_registartion));
            ((TextView)getView().findViewById(R.id.title)).setTypeface(mTypeface);

            if (mParam != null) {

                // Restores this step's fields from mParam, which holds six values joined by the
                // separator in the order given name, family name, position, work phone, mobile
                // phone, email. Because split drops trailing empty strings, an empty last value
                // can leave index 5 out of range.
                mGivenName.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[0]);
                mFamilyName.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[1]);
                mPosition.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[2]);
                mWorkPhone.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[3]);
                mMobilePhone.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[4]);
                mEMail.setText(mParam.toString().split(Consts.PARAM_SEPARATOR)[5]);
            }
        }
    }
}
