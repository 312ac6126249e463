/*
 * Container tab that hosts the settings screen. It inflates an empty container layout and, the
 * first time its activity is created, places FragmentOther in it through replaceFragment. Screens
 * opened from the settings list are then swapped into this same container.
 */
package com.talrono.main.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrono.R;

public class FragmentOtherMain extends FragmentBaseContainer {

    @SuppressWarnings("FieldCanBeLocal")
    private final boolean DEBUG = true;
    @SuppressWarnings("CanBeFinal")
    private final String TAG = "FragmentOtherMain";

    /**
     * onActivityCreated can run again for this same instance when its view is recreated; the flag
     * keeps a second FragmentOther from being placed over the restored child.
     */
    private boolean mIsViewInited;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (DEBUG) Log.e(TAG, "Tab 1 oncreateview");

        return inflater.inflate(R.layout.catalog_fragment_base_container, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (DEBUG) Log.e(TAG, "Tab 1 container on activity created");

        if (!mIsViewInited) {
            mIsViewInited = true;
            initView();
        }
    }

    private void initView() {
        if (DEBUG) Log.e(TAG, "Tab 1 init view");

        // Places the settings list as the container's first screen.
        replaceFragment(new FragmentOther(), false);
    }
}
