/*
 * Collects the third page of company registration: four yes/no equipment answers, a test date
 * picked from a calendar dialog and an optional agent code. It then sends them, together with the
 * earlier steps' "param" argument, through the shared Registration singleton. Each yes/no pair is
 * two check boxes kept mutually exclusive by cross listeners, and the send button is enabled only
 * while the agreement box is ticked. The registration observer is attached in onResume and
 * detached in onDestroy. When it reports a finished company registration, the parent container
 * swaps in the catalog fragment, and most touchable views also hide the soft keyboard.
 */
package com.talrono.catalog.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.transport.ObserverRegistration;
import com.talrono.catalog.transport.Registration;
import com.talrono.catalog.utils.Consts;
import com.talrono.catalog.utils.Utils;
import com.talrono.main.activity.ActivityMain;
import com.talrono.main.fragment.FragmentBaseContainer;

/**
 * Third step for company registration
 *
 */
public class FragmentRegistrationCompanyStep3 extends Fragment {

    /**
     * Each answer is a pair of check boxes acting like a radio pair; both start unchecked, and the
     * send check treats that state as unanswered.
     */
    private CheckBox mComputerYes, mComputerNo;
    private CheckBox mWebcamYes, mWebcamNo;
    private CheckBox mHeadsetYes, mHeadsetNo;
    private CheckBox mConnectionYes, mConnectionNo;

    /**
     * Holds the chosen test date as text; it is filled by the calendar dialog rather than typed.
     */
    private TextView mTestDate;
    private EditText mCodeAgent;

    private CheckBox mCheckBoxAgreement;
    private TextView mTextAgreement;

    /**
     * Shared registration transport from Registration.getRegistration(); the request goes out and
     * the result comes back through it.
     */
    private Registration mRegistration;
    /**
     * Light font loaded from assets here and applied to the title on each onResume.
     */
    private Typeface mTypeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.catalog_fragment_registration_company_step3, null);

        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));

        // Values gathered by the earlier steps. The "param" argument must be present, since a null
        // would fail at stepParam.length() when send is pressed, and an empty value makes send do
        // nothing.
        final String stepParam = getArguments().getString("param");

        mRegistration = Registration.getRegistration();

        Button button_back;
        Button button_send;

        ((TextView) v.findViewById(R.id.test_computer).findViewById(R.id.name)).setText(R.string.catalog_str_test_computer);
        ((TextView) v.findViewById(R.id.test_webcam).findViewById(R.id.name)).setText(R.string.catalog_str_test_webcam);
        ((TextView) v.findViewById(R.id.test_headset).findViewById(R.id.name)).setText(R.string.catalog_str_test_headset);
        ((TextView) v.findViewById(R.id.test_connection).findViewById(R.id.name)).setText(R.string.catalog_str_test_connection);
        ((TextView) v.findViewById(R.id.test_date).findViewById(R.id.name)).setText(R.string.catalog_str_test_date);
        ((TextView) v.findViewById(R.id.test_id_agent).findViewById(R.id.name)).setText(R.string.catalog_str_test_id_agent);

        mComputerYes = (CheckBox) v.findViewById(R.id.test_computer).findViewById(R.id.button_yes);
        // Checking Yes clears No, and clearing Yes checks No. CompoundButton notifies only on a
        // real state change, so the echo stops after one hop: tapping Yes on a fresh pair calls
        // No.setChecked(false), No is already false, and no further callback runs. This listener
        // reads mComputerNo, assigned just below, which works because it only runs once the view
        // is shown.
        mComputerYes.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mComputerNo.setChecked(!isChecked);
            }
        });
        mComputerNo = (CheckBox) v.findViewById(R.id.test_computer).findViewById(R.id.button_no);
        // Mirror of the Yes listener, so once either box has been touched exactly one of the pair
        // stays checked.
        mComputerNo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mComputerYes.setChecked(!isChecked);
            }
        });

        // The webcam, headset and connection pairs below repeat the same cross-listener pattern as
        // the computer pair.
        mWebcamYes = (CheckBox) v.findViewById(R.id.test_webcam).findViewById(R.id.button_yes);
        mWebcamYes.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mWebcamNo.setChecked(!isChecked);
            }
        });
        mWebcamNo = (CheckBox) v.findViewById(R.id.test_webcam).findViewById(R.id.button_no);
        mWebcamNo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mWebcamYes.setChecked(!isChecked);
            }
        });

        mHeadsetYes = (CheckBox) v.findViewById(R.id.test_headset).findViewById(R.id.button_yes);
        mHeadsetYes.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mHeadsetNo.setChecked(!isChecked);
            }
        });
        mHeadsetNo = (CheckBox) v.findViewById(R.id.test_headset).findViewById(R.id.button_no);
        mHeadsetNo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mHeadsetYes.setChecked(!isChecked);
            }
        });

        mConnectionYes = (CheckBox) v.findViewById(R.id.test_connection).findViewById(R.id.button_yes);
        mConnectionYes.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mConnectionNo.setChecked(!isChecked);
            }
        });
        mConnectionNo = (CheckBox) v.findViewById(R.id.test_connection).findViewById(R.id.button_no);
        mConnectionNo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mConnectionYes.setChecked(!isChecked);
            }
        });

        mTestDate = (TextView) v.findViewById(R.id.test_date).findViewById(R.id.value);
        // Tapping the date field opens the calendar dialog, which writes the chosen date into
        // mTestDate.
        mTestDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.showDialogCalendar(getActivity(), mTestDate);
            }
        });
        mCodeAgent = (EditText) v.findViewById(R.id.test_id_agent).findViewById(R.id.value);
        // Clears any error mark on the agent code as soon as it is touched; returning false lets
        // the EditText still take focus and open the keyboard.
        mCodeAgent.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Utils.resetError(getActivity(), v);
                return false;
            }
        });
        mTestDate.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        button_back = (Button) v.findViewById(R.id.button_back);
        // Goes back through the activity's own back handling; skipped when the fragment is
        // detached.
        button_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getActivity() != null)
                    ((ActivityMain) getActivity()).onBackPressed();
            }
        });

        button_send = (Button) v.findViewById(R.id.button_send);
        button_send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Counts failures rather than returning at the first one, so every check below
                // runs on each press.
                int error_cnt = 0;

                // A pair counts as an error only when neither of its boxes is checked.
                if (!mComputerYes.isChecked() && !mComputerNo.isChecked()) error_cnt++;
                if (!mWebcamYes.isChecked() && !mWebcamNo.isChecked()) error_cnt++;
                if (!mHeadsetYes.isChecked() && !mHeadsetNo.isChecked()) error_cnt++;
                if (!mConnectionYes.isChecked() && !mConnectionNo.isChecked()) error_cnt++;
                if (!Utils.isTextViewValid(getActivity(), mTestDate, 10)) error_cnt++;
                // The agent code is optional: it is checked with Utils.isEditTextValid only when
                // something was typed, and an empty field is later sent as the literal "null".
                if (mCodeAgent.getText().toString().length() != 0) {
                    if (!Utils.isEditTextValid(getActivity(), mCodeAgent, 4)) {
                        error_cnt++;
                    }
                }

                // Fields are appended to stepParam in a fixed order, each after the separator:
                // computer, webcam, headset, connection, date, agent code. The receiver depends on
                // this order. For example "abc|1|0|1|1|<date>|null", | standing for the separator.
                if (error_cnt == 0 && stepParam.length() > 0) {
                    // Reached only with no errors and a non-empty stepParam; otherwise the press
                    // does nothing visible here.
                    StringBuilder param = new StringBuilder(stepParam);
                    // Only the Yes box is encoded, "1" when checked, else "0". Validation ensures
                    // one box of the pair is checked, so "0" means No was chosen.
                    param.append(Consts.PARAM_SEPARATOR).append(mComputerYes.isChecked()?"1":"0");
                    param.append(Consts.PARAM_SEPARATOR).append(mWebcamYes.isChecked()?"1":"0");
                    param.append(Consts.PARAM_SEPARATOR).append(mHeadsetYes.isChecked()?"1":"0");
                    param.append(Consts.PARAM_SEPARATOR).append(mConnectionYes.isChecked()?"1":"0");
                    param.append(Consts.PARAM_SEPARATOR).append(mTestDate.getText().toString());
                    param.append(Consts.PARAM_SEPARATOR).append(mCodeAgent.getText().toString().length() == 0?
                            "null": mCodeAgent.getText().toString());

                    // The reply arrives through mObserver, so success leads to
                    // onCompanyRegistration rather than to a return value here.
                    mRegistration.CompanyRequest(param.toString());
                }

            }
        });

        mCheckBoxAgreement = (CheckBox) v.findViewById(R.id.include_agreement).findViewById(R.id.checkbox_agreement);
        // Ties the send button to the agreement box: enabled at full opacity when ticked, disabled
        // at half opacity otherwise.
        mCheckBoxAgreement.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                button_send.setEnabled(isChecked);
                button_send.setAlpha(isChecked?1:0.5f);
            }
        });
        // The listener fires only on later changes, so the initial enabled state and alpha are set
        // here from the box's current value.
        button_send.setEnabled(mCheckBoxAgreement.isChecked());
        button_send.setAlpha(mCheckBoxAgreement.isChecked()?1:0.5f);

        mTextAgreement = (TextView) v.findViewById(R.id.include_agreement).findViewById(R.id.agreement);
        // API levels above 17 get a separate agreement text resource.
        mTextAgreement.setText(Build.VERSION.SDK_INT > 17? R.string.catalog_str_rules_agreement_sdk_18:
                R.string.catalog_str_rules_agreement);
        // Tapping the agreement text opens the agreements dialog, which is handed the agreement
        // check box.
        mTextAgreement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getActivity() != null)
                    Utils.showDialogUserAgreements(getActivity(), mCheckBoxAgreement);
            }
        });

        // Touching any answer, the agreement or send hides the keyboard opened for the agent code.
        // The mHideKeyboard field is initialized at construction, before onCreateView runs, so it
        // is non-null here.
        mComputerYes.setOnTouchListener(mHideKeyboard);
        mComputerNo.setOnTouchListener(mHideKeyboard);
        mWebcamYes.setOnTouchListener(mHideKeyboard);
        mWebcamNo.setOnTouchListener(mHideKeyboard);
        mHeadsetYes.setOnTouchListener(mHideKeyboard);
        mHeadsetNo.setOnTouchListener(mHideKeyboard);
        mConnectionYes.setOnTouchListener(mHideKeyboard);
        mConnectionNo.setOnTouchListener(mHideKeyboard);
        mTextAgreement.setOnTouchListener(mHideKeyboard);
        mCheckBoxAgreement.setOnTouchListener(mHideKeyboard);
        button_send.setOnTouchListener(mHideKeyboard);
        v.setOnTouchListener(mHideKeyboard);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title view lives in this fragment's layout and is restyled with the asset font on
        // each resume.
        if (getActivity() != null) {
            ((TextView) getView().findViewById(R.id.title)).setText(getString(R.string.catalog_str_fragment_company_registartion));
            ((TextView) getView().findViewById(R.id.title)).setTypeface(mTypeface);
        }
        // Registered on every resume but removed only in onDestroy, so the observer stays attached
        // while the fragment is paused or on the back stack.
        mRegistration.setObserver(mObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRegistration.removeObserver(mObserver);
    }

    /**
     * Only onCompanyRegistration reacts; the device id, salt, error and edit callbacks are ignored
     * on this page.
     */
    ObserverRegistration mObserver = new ObserverRegistration() {
        @Override
        public void onDeviceId(String device_id) { }

        @Override
        public void onSalt(String salt) { }

        @Override
        public void onError(String error) { }

        @Override
        public void onCompanyRegistration() {
            // On success the parent replaces this page with the catalog, so getParentFragment()
            // must be a FragmentBaseContainer.
            Fragment fragment = new FragmentCatalog();
            ((FragmentBaseContainer) getParentFragment()).replaceFragment(fragment, true);
        }

        @Override
        public void onEdit() { }
    };

    private View.OnTouchListener mHideKeyboard = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Passes the event to the view's own handler first, because returning true below
            // consumes it; without this call check boxes and buttons would stop toggling or
            // clicking.
            v.onTouchEvent(event);
            InputMethodManager imm = (InputMethodManager)v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard for the touched view's window; the call is skipped when no input
            // service is returned.
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
    };

}
