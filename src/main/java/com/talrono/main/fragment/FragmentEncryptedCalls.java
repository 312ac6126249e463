/*
 * Shows whether encrypted calls are enabled, based on a stored subscription end date, and offers a
 * link to the purchase screen when there is none. A stored date of 0 means no subscription: the
 * first text shows the "off" message and the second, clickable text is shown. Otherwise the first
 * text shows the formatted end date and the second is hidden. onResume repeats the check, so a
 * changed date, for example after returning from the purchase screen, appears without recreating
 * the view.
 */
package com.talrono.main.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.main.activity.ActivityPurchase;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.utils.Utils;

public class FragmentEncryptedCalls extends Fragment {

    private Typeface mTypefaceLight;

    private TextView mText1;
    private TextView mText2;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_encrypted_calls, null);

        mTypefaceLight = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));
        ((TextView)v.findViewById(R.id.title)).setTypeface(mTypefaceLight);

        // The stored value is multiplied by 1000 before formatting, so it is treated as seconds;
        // e.g. 1500 becomes 1500000 milliseconds.
        long date = TalroNo_Settings.getSubscriptionTillDate(getActivity());
        mText1 = (TextView)v.findViewById(R.id.text1);
        mText1.setTypeface(mTypefaceLight);
        mText1.setText(date == 0 ? getString(R.string.str_other_enable_security_calls_off) :
                String.format(getString(R.string.str_other_enable_security_calls_on),
                        Utils.getTillSubscriptionDate(date * 1000)));

        mText2 = (TextView)v.findViewById(R.id.text2);
        mText2.setTypeface(mTypefaceLight);
        // Only visible when there is no subscription, so the purchase link is never offered next
        // to an end date.
        mText2.setVisibility(date == 0 ? View.VISIBLE : View.GONE);
        mText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the tap when the fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    getActivity().startActivity(new Intent(getActivity(), ActivityPurchase.class));
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same logic as in onCreateView, applied to the views created there.
        long date = TalroNo_Settings.getSubscriptionTillDate(getActivity());
        mText1.setText(date == 0 ? getString(R.string.str_other_enable_security_calls_off) :
                String.format(getString(R.string.str_other_enable_security_calls_on),
                        Utils.getTillSubscriptionDate(date * 1000)));
        mText2.setVisibility(date == 0 ? View.VISIBLE : View.GONE);
    }
}
