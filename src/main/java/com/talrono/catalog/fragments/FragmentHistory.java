package com.talrono.catalog.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talrono.R;
import com.talrono.catalog.adapters.AdapterHistory;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.utils.Utils;
import com.talrono.main.fragment.FragmentBaseContainer;

/**
 * History of the calls to companies: one row per company, or every call of the company named by
 * the "company" argument. A call opens its timeline; a long press offers to delete.
 */
public class FragmentHistory extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a "company" argument, the list has one row per company (SINGLE). With it, the
		// list has every call of that company (MULTI).
		final String company = getArguments() == null ? null : getArguments().getString("company");
		DbAdapter db = DbAdapter.getDbAdapter(getActivity());
		ListView list = (ListView) inflater.inflate(R.layout.catalog_fragment_timeline, null);
		final AdapterHistory adapter = new AdapterHistory(getActivity(),
				company == null ? db.GetHistorySingleItems() : db.GetHistoryAllItemsByCompany(company));
		adapter.setType(company == null ? AdapterHistory.Type.SINGLE : AdapterHistory.Type.MULTI);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = adapter.getCursor();
				c.moveToPosition(position);
				Bundle args = new Bundle();
				Fragment next;
				// A company row opens this fragment again for that company, keyed by its
				// history_label. A call row opens its timeline by the row's _id.
				if (company == null) {
					next = new FragmentHistory();
					args.putString("company", c.getString(c.getColumnIndex("history_label")));
				} else {
					next = new FragmentTimeline();
					args.putLong("history_id", c.getLong(c.getColumnIndex("_id")));
				}
				// The parent fragment must be a FragmentBaseContainer, or this cast throws on
				// click.
				next.setArguments(args);
				((FragmentBaseContainer) getParentFragment()).replaceFragment(next, true);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = adapter.getCursor();
				c.moveToPosition(position);
				// On a company row this passes -1 and false. On a call row it passes the row's _id
				// and true. Returning true consumes the long press, so no click follows it.
				Utils.showDilogClearHistory(getActivity(), company == null ? -1 : c.getLong(c.getColumnIndex("_id")),
						c.getString(c.getColumnIndex("history_label")), company != null);
				return true;
			}
		});
		return list;
	}
}
