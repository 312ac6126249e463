package com.talrono.main.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.talrono.R;

/**
 * A tab with its own stack of fragments in the container of catalog_fragment_base_container.
 */
public class FragmentBaseContainer extends Fragment {

	/**
	 * Replaces the shown fragment of this tab; with addToBackStack, back returns to the one
	 * before.
	 */
	public void replaceFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.replace(R.id.container_framelayout, fragment);
		transaction.commit();
		// Runs the transaction now, so the new fragment is attached when this returns.
		getChildFragmentManager().executePendingTransactions();
	}

	/** Pops this tab's stack; false when it has nothing to pop. */
	public boolean popFragment() {
		// A count of zero means the tab's root fragment is showing.
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
			return true;
		}
		return false;
	}
}
