/*
 * Shows the chat or call history from the shared XMPP connection in one list, switched by two
 * toggle buttons that are kept opposite each other. Each refresh does the same two steps.
 * setContent chooses between the list and an empty panel by the count of the selected cursor, and
 * the adapter's cursor is then swapped for a fresh one. Refreshes happen on toggle changes, on
 * resume and from the connection's message and contact callbacks, which are registered on resume
 * and removed on pause. A tap opens the conversation for the row's jid, and a long press leads
 * through two dialogs to removing the chat.
 */
package com.talrono.main.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talrono.R;
import com.talrono.analytics.AnalyticsModule;
import com.talrono.analytics.GA;
import com.talrono.main.activity.ActivityChat;
import com.talrono.main.activity.ActivityMain;
import com.talrono.main.adapter.AdapterChatList;
import com.talrono.main.services.GcmIntentService;
import com.talrono.sdk.db.TalroNo_DBAdapter;
import com.talrono.sdk.model.TalroNo_ModelContact;
import com.talrono.sdk.model.TalroNo_ModelMessage;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.settings.Settings;

public class FragmentChatList
		extends Fragment
		implements TalroNo_XMPPConnect.OnMessageEventNotification, TalroNo_XMPPConnect.OnContactEventNotification {
	
	private final boolean 			DEBUG = true;
	private final String 			TAG = "FragmentChatList";
	
	/**
	 * Light font loaded from the asset path named in resources; it is applied to the title, both
	 * toggles, the empty message and the new button.
	 */
	private Typeface 				mTypefaceLight;
	/**
	 * Checked means the chat history is shown and unchecked means the call history; every place
	 * that picks a cursor, screen name or empty-state text reads this state.
	 */
	private ToggleButton            mButtonLeft;
	private ListView 				mList;
	private RelativeLayout 			mEmpty;
	private TextView 				mMessageEmpty;
	private Button 					mButtonNew;
	
	/**
	 * Shared connection for the activity; it supplies the chat and call cursors and delivers the
	 * event callbacks this fragment implements.
	 */
	private TalroNo_XMPPConnect		mXMPPConnect;
	
	private AdapterChatList 		mAdapter;

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        }
        return true;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_chat_list, null);
		

		mTypefaceLight = Typeface.createFromAsset(getActivity().getAssets(), this.getString(R.string.helvetica_light));
	    
        // Makes the fragment take part in the options menu so that onOptionsItemSelected is called
        // for it.
        setHasOptionsMenu(true);
        
	    ((TextView) v.findViewById(R.id.title)).setTypeface(mTypefaceLight);

	    mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(getActivity());
        // Only the message listener is set here; the contact listener is first set in onResume,
        // which also sets this one again.
        mXMPPConnect.setOnMessageEventNotification(this);
	    
	    String str_button_left = this.getString(R.string.str_button_chats);
	    mButtonLeft = (ToggleButton) v.findViewById(R.id.button_main).findViewById(R.id.button_left);
	    mButtonLeft.setTextOn(str_button_left);
	    mButtonLeft.setTextOff(str_button_left);
	    mButtonLeft.setText(str_button_left);
	    mButtonLeft.setTypeface(mTypefaceLight);
	    
	    String str_button_right = this.getString(R.string.str_button_calls);
	    final ToggleButton button_right = (ToggleButton) v.findViewById(R.id.button_main).findViewById(R.id.button_right);
	    button_right.setTextOn(str_button_right);
	    button_right.setTextOff(str_button_right);
	    button_right.setText(str_button_right);
	    button_right.setTypeface(mTypefaceLight);

	    // The left listener does the real work of switching tabs and forces the right toggle to
	    // the opposite state. CompoundButton calls a listener only when the state actually
	    // changes, so the two listeners calling each other stop after one round.
	    mButtonLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	    		setContent();
	    		button_right.setChecked(!isChecked);

	    		mAdapter.changeCursor(isChecked ? mXMPPConnect.getChats() : mXMPPConnect.getCalls());
	    		AnalyticsModule.sendScreen(getActivity(), isChecked ? GA.SCREEN_HISTORY_CHAT : GA.SCREEN_HISTORY_CALL);
	    	}
	    });
	    
	    // Checking the right toggle unchecks the left one, which fires the left listener with
	    // isChecked false and so shows the calls.
	    button_right.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	    	    mButtonLeft.setChecked(!isChecked);
	    	}
	    });

	    // The first cursor follows whatever state the left toggle has in the layout.
	    mAdapter = new AdapterChatList(getActivity(), (mButtonLeft.isChecked() ? mXMPPConnect.getChats() : mXMPPConnect.getCalls()));

	    mEmpty = (RelativeLayout) v.findViewById(R.id.empty);
	    mMessageEmpty = (TextView) v.findViewById(R.id.message_empty);
	    mMessageEmpty.setTypeface(mTypefaceLight);
	    mButtonNew = (Button) v.findViewById(R.id.button_new);
	    mButtonNew.setTypeface(mTypefaceLight);
	    // Sends the user to the contacts tab with the current mode, "chat" or "call", so that
	    // starting something new from the history stays in the same mode.
	    mButtonNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ActivityMain) getActivity()).setCurrentTab("contacts", mButtonLeft.isChecked() ? "chat" : "call");
			}
		});

	    mList = (ListView) v.findViewById(R.id.list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (DEBUG) Log.e(TAG, "Position: " + position);

				// The row comes from the adapter's cursor at the clicked position; its "chat"
				// column holds the jid of the conversation.
				Cursor cursor = (Cursor) ((Adapter) parent.getAdapter()).getItem(position);
				String jid = cursor.getString(cursor.getColumnIndex("chat"));
				String name = TalroNo_DBAdapter.getAdapter(getActivity()).getContactName(jid);
                String photo_uri = TalroNo_DBAdapter.getAdapter(getActivity()).getContactPhotoUri(jid);				

				// A row with no jid opens nothing and sends no analytics event.
				if (jid != null) {

					Intent intent = new Intent(getActivity(), ActivityChat.class);
					intent.putExtra("jid", jid);
					intent.putExtra("name", name);
                    intent.putExtra("photo_uri", photo_uri);
					startActivity(intent);

					// The event records which history screen, chats or calls, the conversation was
					// opened from.
					AnalyticsModule.sendButtonChat(getActivity(), mButtonLeft.isChecked() ? GA.SCREEN_HISTORY_CHAT : GA.SCREEN_HISTORY_CALL);

				}

			}
			
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				Cursor cursor = (Cursor) ((Adapter) parent.getAdapter()).getItem(position);
				String jid = cursor.getString(cursor.getColumnIndex("chat"));
				String name = TalroNo_DBAdapter.getAdapter(getActivity()).getContactName(jid);

				// A long press returns true so the plain click handler does not also fire for the
				// same gesture. As with a click, a row with no jid offers nothing.
				if (jid != null)
					showDelete(getActivity(), name, jid);

				return true;
			}
        	
        });
        setContent();

        return v;
	}
	
	/**
	 * Chooses between the list and the empty panel by the row count of the selected cursor, then
	 * sets the empty text and the new button label for that mode. For example, with the left
	 * toggle checked and zero chats, the list is GONE and the panel is VISIBLE, with the
	 * empty-chat message and the new-chat label.
	 */
	private void setContent() {
	
		if (mButtonLeft.isChecked()) {

			mList.setVisibility(mXMPPConnect.getChats().getCount() > 0 ? View.VISIBLE : View.GONE);
			mEmpty.setVisibility(mXMPPConnect.getChats().getCount() > 0 ? View.GONE : View.VISIBLE);

			mMessageEmpty.setText(this.getString(R.string.str_message_empty_chat));
			mButtonNew.setText(this.getString(R.string.str_button_new_chat));
		
		} else {
			
			mList.setVisibility(mXMPPConnect.getCalls().getCount() > 0 ? View.VISIBLE : View.GONE);
			mEmpty.setVisibility(mXMPPConnect.getCalls().getCount() > 0 ? View.GONE : View.VISIBLE);

			mMessageEmpty.setText(this.getString(R.string.str_message_empty_call));
			mButtonNew.setText(this.getString(R.string.str_button_new_call));
		}
		
	}

	@Override
	public void onPause() {

		// Both listeners are removed so that the callbacks stop refreshing views while the
		// fragment is paused; onResume adds them back.
		mXMPPConnect.removeOnMessageEventNotification(this);
		mXMPPConnect.removeOnContactEventNotification(this);

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		// All of the resume work is skipped when no activity is attached.
		if (getActivity() != null) {
			
			// Opening the history counts as seeing new messages. The notification is cleared, the
			// stored message count is reset to zero and the multi-message flag is cleared, and
			// only then does the main activity redraw its unread counter.
			GcmIntentService.cancelNotification(getActivity());
			Settings.setCountMessage(getActivity(), 0);
			Settings.setMultiMessage(getActivity(), false);
			setContent();

			mAdapter.changeCursor(mButtonLeft.isChecked() ? mXMPPConnect.getChats() : mXMPPConnect.getCalls());
			
			mXMPPConnect.setOnMessageEventNotification(this);
			mXMPPConnect.setOnContactEventNotification(this);

			AnalyticsModule.sendScreen(getActivity(), mButtonLeft.isChecked() ? GA.SCREEN_HISTORY_CHAT : GA.SCREEN_HISTORY_CALL);

			((ActivityMain) getActivity()).updateUnreadCounter();
		}
	}
	
	/**
	 * Second step of deletion: a confirmation dialog that names the contact. OK removes the chat;
	 * Cancel does nothing.
	 */
	@SuppressLint("InlinedApi")
	public void showDeleteChat(final Context context, String contact, final String jid) {
	    
		LayoutInflater inflater = LayoutInflater.from(context);

	    final Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.helvetica_light));
		
	    View message = inflater.inflate(android.R.layout.simple_list_item_1, null);
	    ((TextView) message.findViewById(android.R.id.text1)).setTypeface(typeface);
	    ((TextView) message.findViewById(android.R.id.text1)).setText(String.format(getString(R.string.str_message_delete_chat_1), contact));
	    ((TextView) message.findViewById(android.R.id.text1)).setGravity(Gravity.CENTER);
	    ((TextView) message.findViewById(android.R.id.text1)).setTextColor(context.getResources().getColor(android.R.color.black));

	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setCustomTitle(null)
	           .setView(message)
	           .setPositiveButton(R.string.str_button_ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Only the part before the first slash is passed, so "a@host/phone" becomes
	            	   // "a@host"; a jid without a slash is passed whole.
	            	   mXMPPConnect.removeChat(jid.split("/")[0]);
	               }
	           })
	           .setNegativeButton(R.string.str_button_cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {}
	           });

	    final AlertDialog dialog = builder.create();

	    // The buttons are styled in the show listener because an AlertDialog creates its buttons
	    // only when it is shown.
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

	    	@Override
	    	public void onShow(final DialogInterface d) {
	    		
	    		final Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    		btnPositive.setTypeface(typeface);
	    		final Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
	    		btnNegative.setTypeface(typeface);
	    	}
	    });

	    dialog.show();
	}

	/**
	 * First step of deletion, opened by a long press: a dialog with a single text row and no
	 * buttons. Tapping the row opens the confirmation from showDeleteChat.
	 */
	@SuppressLint("InlinedApi")
	public void showDelete(final Context context, final String contact, final String jid) {
	    
		LayoutInflater inflater = LayoutInflater.from(context);

	    Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.helvetica_light));
		
	    View message = inflater.inflate(android.R.layout.simple_list_item_1, null);
	    ((TextView) message.findViewById(android.R.id.text1)).setTypeface(typeface);
	    ((TextView) message.findViewById(android.R.id.text1)).setText(R.string.str_message_delete_chat);
	    ((TextView) message.findViewById(android.R.id.text1)).setGravity(Gravity.CENTER);
	    ((TextView) message.findViewById(android.R.id.text1)).setTextColor(context.getResources().getColor(android.R.color.black));

	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setCustomTitle(null)
	           .setView(message);

	    final AlertDialog dialog = builder.create();
	    
	    dialog.show();
	    
	    ((TextView) message.findViewById(android.R.id.text1)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The confirmation is opened first and this dialog is cancelled after it, so only
				// the confirmation stays on screen.
				showDeleteChat(context, contact, jid);
				
				dialog.cancel();
			}
		});

	}

	/**
	 * New messages, new contacts and status changes all do the same full refresh. The work is
	 * posted to the UI thread because Android allows views to be changed only there.
	 */
	@Override
	public void onNewMessage(TalroNo_ModelMessage mmessage) {
		
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				setContent();
				
				mAdapter.changeCursor(mButtonLeft.isChecked() ? mXMPPConnect.getChats() : mXMPPConnect.getCalls());

			}
		});
	}

	/**
	 * Composing, delivery status and errors leave the history list unchanged, so these callbacks
	 * do nothing.
	 */
	@Override
	public void onComposingMessage(String message, boolean ready) {	}

	@Override
	public void onStatusMessage(TalroNo_ModelMessage mmessage) {}

	@Override
	public void onError(String message) {}

	@Override
	public void onNewContact(TalroNo_ModelContact mcontact) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				setContent();
				
				mAdapter.changeCursor(mButtonLeft.isChecked() ? mXMPPConnect.getChats() : mXMPPConnect.getCalls());

			}
		});
	}

	@Override
	public void onStatusChanged() {
		
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				setContent();

				mAdapter.changeCursor(mButtonLeft.isChecked() ? mXMPPConnect.getChats() : mXMPPConnect.getCalls());

			}

		});
	}

}
