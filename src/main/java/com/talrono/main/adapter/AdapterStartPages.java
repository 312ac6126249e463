package com.talrono.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talrono.main.fragment.FragmentImage;

import java.util.ArrayList;

/**
 * Pager adapter showing one image page per URL
 *
 */
public class AdapterStartPages extends FragmentStatePagerAdapter {
	
	/**
	 * The list order is the page order; each entry becomes one FragmentImage.
	 */
	ArrayList<String> mUrl;

	public AdapterStartPages(FragmentManager fm) {
		super(fm);
		mUrl = new ArrayList<String>();
	}
	
	public void addItem(String url) {
		mUrl.add(url);
		// Required so the ViewPager picks up the changed count; otherwise it throws on a count
		// mismatch.
		notifyDataSetChanged();
	}
	
	public void clearAll() {
		mUrl.clear();
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int index) {		
		return FragmentImage.create(mUrl.get(index));
	}

	/**
	 * Pages are made again after the list changes, so the pager shows the new URLs.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return mUrl.size();
	}

}
