// Stand-in for the old StickyListHeaders package, which no registry serves: the list of
// se.emilsjolander.stickylistheaders 2.7.0 under the old name, with the one member it lacks.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;

public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollingCacheEnabled(boolean enabled) {
		getWrappedList().setScrollingCacheEnabled(enabled);
	}
}
