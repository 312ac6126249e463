package com.talrono.catalog.adapters;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

/**
 * List of countries with first-letter sections for the fast scroll.
 */
public class AdapterCountry<T> extends ArrayAdapter<T> implements SectionIndexer {

	private final ArrayList<String> mSections = new ArrayList<String>();
	private final ArrayList<Integer> mSectionPositions = new ArrayList<Integer>();

	public AdapterCountry(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		// Sections begin wherever the first letter changes, so the items must already be sorted
		// for each letter to appear only once. An empty item text gets the "" section.
		for (int i = 0; i < getCount(); i++) {
			String s = String.valueOf(getItem(i));
			String letter = s.length() > 0 ? s.substring(0, 1).toUpperCase() : "";
			if (mSections.isEmpty() || !mSections.get(mSections.size() - 1).equals(letter)) {
				mSections.add(letter);
				mSectionPositions.add(i);
			}
		}
	}

	@Override
	public Object[] getSections() {
		return mSections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		if (mSections.isEmpty()) {
			return 0;
		}
		// The section index is clamped into range. With 26 sections, section 30 maps to 25 and
		// section -1 maps to 0.
		return mSectionPositions.get(Math.max(0, Math.min(section, mSections.size() - 1)));
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		// Walks to the last section that starts at or before the position. Positions before the
		// first start map to section 0.
		while (section + 1 < mSectionPositions.size() && mSectionPositions.get(section + 1) <= position) {
			section++;
		}
		return section;
	}
}
