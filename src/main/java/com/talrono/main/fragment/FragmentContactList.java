/*
 * Shows the user's contacts in a list with sticky headers, switching between all contacts and
 * talroNo contacts only. Two toggle buttons are always kept in opposite states, and each list is a
 * cursor fetched from the shared XMPP connection. The adapter's cursor is swapped whenever the
 * toggle flips, and also when the connection reports a new contact or a status change; those
 * callbacks are posted to the UI thread. A one-shot "type chat" setting, read when the view is
 * created, decides whether tapping a row opens a chat or the contact details. The event listener
 * is removed in onPause and registered again in onResume.
 */
package com.talrono.main.fragment;

import android.annotation.SuppressLint;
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
import com.talrono.analytics.AnalyticsModule;
import com.talrono.analytics.GA;
import com.talrono.main.activity.ActivityChat;
import com.talrono.main.activity.ActivityContact;
import com.talrono.main.adapter.AdapterContactList;
import com.talrono.sdk.model.TalroNo_ModelContact;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.settings.Settings;

/**
 * Contact list tab that switches between all contacts and talroNo contacts and refreshes its cursor
 * when the XMPP connection reports contact or status changes.
 */
public class FragmentContactList extends Fragment implements TalroNo_XMPPConnect.OnContactEventNotification {

    @SuppressWarnings("FieldCanBeLocal")
    private final boolean DEBUG = true;
    @SuppressWarnings("CanBeFinal")
    private final String TAG = "FragmentContactList";

    /**
     * Sticky-header list view whose adapter holds whichever contact cursor the left toggle
     * currently selects.
     */
    private StickyListHeadersListView mList;
    private AdapterContactList mAdapter;

    /**
     * Left toggle checked selects all contacts; the right toggle only mirrors it and triggers its
     * listener.
     */
    private ToggleButton mButtonLeft;
    private ToggleButton mButtonRight;

    /**
     * Shared connection that supplies both contact cursors and sends contact events to this
     * fragment.
     */
    private TalroNo_XMPPConnect mXMPPConnect;

    private Typeface mTypeface;

    /**
     * Holds "chat" when row taps should open a chat; any other value, including the empty string,
     * opens contact details.
     */
    private String mTypeChat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        View v = inflater.inflate(R.layout.fragment_contact_list, null);

        // The setting is consumed here: it is read and then cleared, so chat mode applies only to
        // this view creation and a later recreation opens contact details.
        mTypeChat = Settings.getTypeChat(getActivity());
        Settings.setTypeChat(getActivity(), "");

        mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(getActivity());
        // Registered here as well as in onResume, so events arriving between view creation and
        // resume also refresh the list.
        mXMPPConnect.setOnContactEventNotification(this);

        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));
        ((TextView)v.findViewById(R.id.title)).setTypeface(mTypeface);

        // On, off and current text are set to the same string, so the label stays the same
        // whatever the checked state.
        String str_button_left = getString(R.string.str_button_all);
        mButtonLeft = (ToggleButton)v.findViewById(R.id.button_main).findViewById(R.id.button_left);
        mButtonLeft.setTextOn(str_button_left);
        mButtonLeft.setTextOff(str_button_left);
        mButtonLeft.setText(str_button_left);
        mButtonLeft.setTypeface(mTypeface);
        String str_button_right = getString(R.string.str_button_talrono);
        mButtonRight = (ToggleButton)v.findViewById(R.id.button_main).findViewById(R.id.button_right);
        mButtonRight.setTextOn(str_button_right);
        mButtonRight.setTextOff(str_button_right);
        mButtonRight.setText(str_button_right);
        mButtonRight.setTypeface(mTypeface);
        mButtonLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting the right button fires its listener, which sets the left button to the
                // value it already has, so no further event fires and the two listeners don't
                // loop; e.g. left becomes true, right false, then left is set to true again with
                // no change.
                mButtonRight.setChecked(!isChecked);
                // Checked left button means the full contact list; unchecked means the talroNo list
                // only.
                mAdapter.changeCursor(isChecked
						? mXMPPConnect.getAllContactList()
						: mXMPPConnect.getTalroNoContactList());
	            // Send screen
	            AnalyticsModule.sendScreen(getActivity(), isChecked ? GA.SCREEN_CONTACT_ALL : GA.SCREEN_CONTACT_TALRONO);
            }
        });
        mButtonRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The left button's listener runs only if this actually changes its state; it
                // swaps the cursor and sends the screen event, so tapping the right button loads
                // the talroNo list.
                mButtonLeft.setChecked(!isChecked);
            }
        });

        // The toggle listeners above dereference mAdapter, so no checked change may happen before
        // this line; the first cursor follows the left button's state from the layout.
        mAdapter = new AdapterContactList(getActivity(), mButtonLeft.isChecked() ?
                mXMPPConnect.getAllContactList() : mXMPPConnect.getTalroNoContactList());
        mList = (StickyListHeadersListView) v.findViewById(R.id.list);
        mList.setDrawingListUnderStickyHeader(true);
        mList.setFastScrollEnabled(true);
        mList.setScrollingCacheEnabled(true);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "Position: " + position);
                // The clicked position is used directly as the cursor row to read.
                Cursor cursor = mAdapter.getCursor();
                cursor.moveToPosition(position);

                // In chat mode open a chat, otherwise show the contact details
                if (mTypeChat.length() > 0 && "chat".equals(mTypeChat)) {
                    String jid = cursor.getString(cursor.getColumnIndex("talrono_jid"));
                    String name = cursor.getString(cursor.getColumnIndex("contact"));
                    String photo_uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    // Contacts without an talrono_jid cannot be chatted with, so the tap is ignored
                    // in chat mode.
                    if (jid != null) {
                        Intent intent = new Intent(getActivity(), ActivityChat.class);
                        intent.putExtra("jid", jid);
                        intent.putExtra("name", name);
                        intent.putExtra("photo_uri", photo_uri);
                        startActivity(intent);
                        // Send button chat pressed
	                    AnalyticsModule.sendButtonChat(getActivity(), mButtonLeft.isChecked() ? GA.SCREEN_CONTACT_ALL : GA.SCREEN_CONTACT_TALRONO);
                    }
                } else {
                    // Details mode passes the row's _id column as an int extra.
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
        // Stops contact callbacks while the fragment is paused; onResume registers it again.
        mXMPPConnect.removeOnContactEventNotification(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Settings.getTypeContactList(getActivity())) {
            // This runs only when the stored flag is true, so it always unchecks the left button
            // and shows the talroNo list; the flag is then reset so this happens once.
            mButtonLeft.setChecked(!Settings.getTypeContactList(getActivity()));
            Settings.setTypeContactList(getActivity(), false);
        }

	    // Send screen
	    AnalyticsModule.sendScreen(getActivity(), mButtonLeft.isChecked() ? GA.SCREEN_CONTACT_ALL : GA.SCREEN_CONTACT_TALRONO);

        // Restores the listener removed in onPause.
        mXMPPConnect.setOnContactEventNotification(this);
    }

    /**
     * Connection errors are ignored; the list keeps its current cursor.
     */
    @Override
    public void onError(String error) {
    }

    /**
     * May be called off the UI thread, so the cursor swap is posted to it; it is skipped when the
     * fragment has no activity.
     */
    @Override
    public void onNewContact(TalroNo_ModelContact mcontact) {
        // UI
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.changeCursor(mButtonLeft.isChecked()
                            ? mXMPPConnect.getAllContactList()
                            : mXMPPConnect.getTalroNoContactList());
                }
            });
        }
    }

    /**
     * Same refresh as onNewContact: re-queries whichever list the left button selects, so presence
     * changes show up.
     */
    @Override
    public void onStatusChanged() {
        // UI
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.changeCursor(mButtonLeft.isChecked()
                            ? mXMPPConnect.getAllContactList()
                            : mXMPPConnect.getTalroNoContactList());
                }
            });
        }
    }
}
