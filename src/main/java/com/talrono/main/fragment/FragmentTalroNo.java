/*
 * Container tab that hosts the catalog. It inflates an empty container layout and, on the first
 * onActivityCreated only, places FragmentCatalog in it through replaceFragment. Later catalog
 * screens are expected to be swapped into this same container.
 */
package com.talrono.main.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrono.R;
import com.talrono.catalog.fragments.FragmentCatalog;

public class FragmentTalroNo extends FragmentBaseContainer {

    @SuppressWarnings("FieldCanBeLocal")
    private final boolean DEBUG = true;
    @SuppressWarnings("CanBeFinal")
    private final String TAG = "FragmentTalroNo";

    /**
     * Set on the first onActivityCreated, so a recreated view keeps its restored child and does
     * not get a second catalog.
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

        // Places the catalog as the container's first screen.
        replaceFragment(new FragmentCatalog(), false);
    }
}
