/*
 * Shows contacts from the shared XMPP connection in a list with sticky section headers. Two
 * toggles, kept opposite each other, switch it between the full contact cursor and the
 * talrono-only cursor. The chat mode is read once from the settings when the view is created, and
 * it decides whether a tap starts a chat or opens the contact card. Status changes from the
 * connection swap in a fresh cursor; that listener is set on creation and on resume and removed on
 * pause.
 */
package com.talrono.main.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.talrono.R;
import com.talrono.main.activity.ActivityChat;
import com.talrono.main.activity.ActivityContact;
import com.talrono.main.adapter.AdapterContactList;
import com.talrono.sdk.model.TalroNo_ModelContact;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.settings.Settings;

/**
 * Contact picker with two toggles, all contacts and talrono contacts; the type-chat setting decides
 * whether a tap opens a chat or the contact card.
 */
public class FragmentContactDetails extends Fragment implements TalroNo_XMPPConnect.OnContactEventNotification {

	private final boolean 			DEBUG = true;
	private final String 			TAG = "FragmentContactList";
	
	private Typeface 				mTypeface;
	private ToggleButton 			mButtonLeft;
	private ToggleButton 			mButtonRight;
	private StickyListHeadersListView	mList;
	
	private TalroNo_XMPPConnect 	mXMPPConnect;
	/**
	 * Mode copied from the settings in onCreateView; "chat" makes a tap start a conversation, and
	 * any other value, including the empty string, opens the contact card.
	 */
	private String 					mTypeChat;
	
	private AdapterContactList 		mAdapter;
		
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_contact_list, null);
		

		mTypeChat = Settings.getTypeChat(getActivity());
		// The setting is cleared right after it is read, so the mode applies to this view only; a
		// later creation finds an empty value unless something sets it again.
		Settings.setTypeChat(getActivity(), "");

		mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(getActivity());
	    mXMPPConnect.setOnContactEventNotification(this);
	    
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(), this.getString(R.string.helvetica_light));
	    ((TextView) v.findViewById(R.id.title)).setTypeface(mTypeface);
	    
	    String str_button_left = this.getString(R.string.str_button_all);
	    mButtonLeft = (ToggleButton) v.findViewById(R.id.button_main).findViewById(R.id.button_left);
	    mButtonLeft.setTextOn(str_button_left);
	    mButtonLeft.setTextOff(str_button_left);
	    mButtonLeft.setText(str_button_left);
	    mButtonLeft.setTypeface(mTypeface);
	    
	    String str_button_right = this.getString(R.string.str_button_talrono);
	    mButtonRight = (ToggleButton) v.findViewById(R.id.button_main).findViewById(R.id.button_right);
	    mButtonRight.setTextOn(str_button_right);
	    mButtonRight.setTextOff(str_button_right);
	    mButtonRight.setText(str_button_right);
	    mButtonRight.setTypeface(mTypeface);

	    // The left listener swaps the cursor and forces the right toggle to the opposite state.
	    // The right listener only unchecks the left toggle, and that change runs this code.
	    // Listeners fire only on an actual change, so the pair stops after one round.
	    mButtonLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	    	    mButtonRight.setChecked(!isChecked);

	    	    mAdapter.changeCursor(isChecked ? mXMPPConnect.getAllContactList() : mXMPPConnect.getTalroNoContactList());
	    	}
	    });
	    
        mButtonRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	    	    mButtonLeft.setChecked(!isChecked);
	    	}
	    });
        
        // The first cursor follows the left toggle's state in the layout: all contacts when it is
        // checked, talrono contacts otherwise.
        mAdapter = new AdapterContactList(getActivity(), (mButtonLeft.isChecked() ? mXMPPConnect.getAllContactList() : mXMPPConnect.getTalroNoContactList()));

	    mList = (StickyListHeadersListView) v.findViewById(R.id.list);
	    // Rows scroll beneath the pinned header, and fast scrolling is enabled for long lists.
	    mList.setDrawingListUnderStickyHeader(true);
	    mList.setFastScrollEnabled(true);
		mList.setScrollingCacheEnabled(true);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (DEBUG) Log.e(TAG, "Position: " + position);

				// The row is read from the adapter's own cursor, moved to the clicked position,
				// rather than by asking the list for the item.
				Cursor cursor = mAdapter.getCursor();
            	
            	cursor.moveToPosition(position);

        		// "chat" mode opens a conversation with the contact's talrono jid; contacts without
        		// one are ignored. Any other value opens the contact details by row id.
        		if (mTypeChat.length() > 0 && "chat".equals(mTypeChat)) {
                    String jid = cursor.getString(cursor.getColumnIndex("talrono_jid"));
                    String name = cursor.getString(cursor.getColumnIndex("contact"));
                    String photo_uri = cursor.getString(cursor.getColumnIndex("photo_uri"));

                    if (jid != null) {

                        Intent intent = new Intent(getActivity(), ActivityChat.class);
                        intent.putExtra("jid", jid);
                        intent.putExtra("name", name);
                        intent.putExtra("photo_uri", photo_uri);
                        startActivity(intent);
                    }
        		}
        		else {
					int contact_id = cursor.getInt(cursor.getColumnIndex("_id"));

					Intent intent = new Intent(getActivity(), ActivityContact.class);
					intent.putExtra("contact_id", contact_id);
					startActivity(intent);
				}
			}
        });

        return v;
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		// The listener is removed after super.onPause, so status changes stop updating the adapter
		// while the fragment is paused.
		mXMPPConnect.removeOnContactEventNotification(this);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// When the stored flag is set, the left toggle is cleared, which checks the right one and
		// shows talrono contacts, and the flag is reset so it takes effect once.
		if (Settings.getTypeContactList(getActivity())) {

			mButtonLeft.setChecked(!Settings.getTypeContactList(getActivity()));

			Settings.setTypeContactList(getActivity(), false);
		}

        mXMPPConnect.setOnContactEventNotification(this);

	}

    /**
     * New contacts and errors are ignored here; only status changes refresh this list.
     */
    @Override
    public void onNewContact(TalroNo_ModelContact mcontact) {

    }
    
    @Override
    public void onError(String message) {

    }

	@Override
    public void onStatusChanged() {

    	// Nothing happens when no activity is attached. Otherwise the cursor for the current
    	// toggle is swapped in on the UI thread.
    	if (getActivity() != null) {

    		getActivity().runOnUiThread(new Runnable() {

    			@Override
    			public void run() {

    				mAdapter.changeCursor(mButtonLeft.isChecked() ? mXMPPConnect.getAllContactList() : mXMPPConnect.getTalroNoContactList());

    			}

    		});
    	}

    }
}
