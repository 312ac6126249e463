/*
 * Shows the image at the url argument inside a WebView by wrapping it in a small HTML page whose
 * table centres it at full height. The action bar is shown while the fragment is resumed and
 * hidden again on pause. Any menu item acts as back.
 */
package com.talrono.catalog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talrono.R;
import com.talrono.main.activity.ActivityMain;

public class FragmentImageView extends Fragment {

    private WebView mImage;
    
    /**
     * Always true, so the creation log below is written every time.
     */
    private final boolean DEBUG = true;
    private final String TAG = "FragmentImageView";

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
        {
	        ((ActivityMain) getActivity()).getActionBar().show();
	        ((ActivityMain) getActivity()).invalidateOptionsMenu();	        
			((ActivityMain) getActivity()).setTitle(getString(R.string.catalog_str_image));
        }
	}
	
	/**
	 * Hides the action bar before super.onPause, undoing the show in onResume so the bar is
	 * visible only while this fragment is resumed.
	 */
	public void onPause() {
		if (getActivity() != null)
			((ActivityMain) getActivity()).getActionBar().hide();
		super.onPause();
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() != null)
            ((ActivityMain)getActivity()).onBackPressed();

        return true;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	
    	if (DEBUG) Log.i(TAG, "onCreateView FragmentImageView");
    	
    	final String url = getArguments().getString("url");
    	
    	String dataString;
    	
        View v = inflater.inflate(
                R.layout.catalog_fragment_image_view, null);
        // Without this, onOptionsItemSelected would not be called for this fragment.
        setHasOptionsMenu(true);
        
        mImage = (WebView)v.findViewById(R.id.image);
        mImage.setAnimationCacheEnabled(false);
        mImage.setDrawingCacheEnabled(true);
        mImage.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        mImage.getSettings().setBuiltInZoomControls(true);
        mImage.getSettings().setDisplayZoomControls(false);
        
		// A wide viewport with overview mode opens the page zoomed out to fit its width.
		mImage.getSettings().setLoadWithOverviewMode(true);
        mImage.getSettings().setUseWideViewPort(true);
        mImage.getSettings().setLoadsImagesAutomatically(true);
        
        // escape the url so it cannot break out of the src attribute
        String safeUrl = url != null ? TextUtils.htmlEncode(url) : null;
        
        // The 100% heights on html, body and table make the single cell fill the view.
        // align='center' and the cell's default middle alignment then centre the image both ways.
        dataString = "<html style='height: 100% !important;'><body style='margin: 0; padding: 0; height: 100%;'><table border='0' cellpadding='0' cellspacing='0' width='100%' style='height:100%'><tr><td align='center'>"
                + "<img src='"+safeUrl+"' border='0' alt=''/>"
        		+ "</td></tr></table></body></html>";
        
        // passed as it is, so a '#' or '%' in the address is not read as URL encoding
        mImage.loadDataWithBaseURL(null, dataString, "text/html", "utf-8", null);
        
        return v;
    }	
	
}
