package com.talrono.sdk.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.talrono.sdk.model.TalroNo_ModelContact;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.ssl.TalroNo_SSLHttpClient;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the device address book, hashes each phone number and hands the hashes to the XMPP layer
 * and the HTTP service.
 */
public class TalroNo_Contacts {
	
	private final boolean DEBUG = false;
	private final String TAG = "ContactsSync";
	/**
	 * Lazily created without locking, so two threads calling getContacts at once can each build an
	 * instance.
	 */
	private static TalroNo_Contacts sInstance;
    private Context mContext;
    private TalroNo_XMPPConnect mXMPPConnect;
    
	public TalroNo_Contacts(Context context) {
		this.mContext = context;
		// The XMPP connection is fetched once here and reused by every later sync on this
		// instance.
		this.mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this.mContext);
	}
	
		
	/**
	 * The first caller's Context is kept for the life of the process; later Context arguments are
	 * ignored.
	 */
	public static TalroNo_Contacts getContacts(Context context) {
        if (sInstance == null) {
            sInstance = new TalroNo_Contacts(context);
        }
        return sInstance;
    }
		
	/**
	 * Runs on a new thread and returns at once. The sync and invite requests each start their own
	 * thread, so they can finish in either order.
	 */
	public void Sync(final boolean full){
		new Thread(new Runnable() {
			@Override
			public void run() {				
				String name_contact, phone_contact, photo_uri_contact;
				int contact_type;
				String device_id_contact;  				
				ArrayList<TalroNo_ModelContact> mcontacts = new ArrayList<TalroNo_ModelContact>();
				
				ContentResolver cr = mContext.getContentResolver();
				Cursor cursor_contact = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
				// A null cursor from the provider would throw here; an empty address book skips
				// straight to close and still sends an empty list.
				if (cursor_contact.getCount() > 0) {	    	
					while (cursor_contact.moveToNext()) {
						long contact_id = cursor_contact.getLong(cursor_contact.getColumnIndex(ContactsContract.Contacts._ID));
						name_contact = cursor_contact.getString(cursor_contact.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ));  	    			
						// HAS_PHONE_NUMBER is read as a string and parsed, so a non-numeric value
						// throws NumberFormatException and ends the thread.
						if (Integer.parseInt(cursor_contact.getString(cursor_contact.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
							Cursor cursor_phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " ='" + contact_id + "'", null, null);
							while (cursor_phone.moveToNext()) {	 
								contact_type = cursor_phone.getInt(cursor_phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));	 
								phone_contact = cursor_phone.getString(cursor_phone.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ));    
								
								// Rows with an empty name or number are dropped. A contact with
								// several numbers produces one entry per number.
								if(name_contact != null && name_contact.length() > 0 && phone_contact != null && phone_contact.length() > 0){
									// The photo URI is read from the contacts cursor, not the
									// phone cursor, so every number of a contact shares its photo.
									photo_uri_contact = cursor_contact.getString(cursor_contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
									Uri image = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);							
									
									// Format phone number
									phone_contact = phone_contact.trim();
									// Everything but digits is removed, so one phone gives one hash.
									phone_contact = phone_contact.replaceAll("[^0-9]", "");
									// hash only the last 10 digits so numbers match with or without a country prefix
									device_id_contact = TalroNo_Settings.getSha1((phone_contact.length() <= 10) ? phone_contact : phone_contact.substring(phone_contact.length() - 10));								
									// no photo, no contact uri
									if(photo_uri_contact == null) image = null;
									
									// The stored photo value is the contact's own URI, and it is
									// set only when the contact has a photo.
									TalroNo_ModelContact mcontact = new TalroNo_ModelContact();
									
									mcontact.setContactName(name_contact);
									mcontact.setContactNumber(phone_contact);
									mcontact.setContactPhotoUri((image == null) ? null : image.toString());
									mcontact.setContactHash(device_id_contact);
									
									// Every contact goes into the upload list, but only hashes not
									// yet stored are added locally.
									mcontacts.add(mcontact);
									// if is not contact then add
									if(!mXMPPConnect.isContact(mcontact.getContactHash()))
										mXMPPConnect.addContact(mcontact);
									
								}																									
							}					 			
							cursor_phone.close();				
						}			       
					}			   
				}	   
				// Both requests sign with the same stored device id and password, read once for
				// each call.
				cursor_contact.close();  
				
				// sync contacts
				contactsSync(TalroNo_Settings.getDeviceId(mContext), TalroNo_Settings.getUserPassword(mContext), mcontacts, full);
				// invite contacts
				contactsInvite(TalroNo_Settings.getDeviceId(mContext), TalroNo_Settings.getUserPassword(mContext), mcontacts);
												
			}
		}).start();		
	}
	
	/**
	 * Uploads the list of hashes and, on HTTP 200, stores the returned jid against each matching
	 * hash.
	 */
	private void contactsSync(final String device_id, final String key, final ArrayList<TalroNo_ModelContact> contacts, final boolean full){
		new Thread(new Runnable() {
			@Override
			public void run() {				
				try {	
					// write contacts hash
					JSONArray contactsHash = new JSONArray();
					// The body is an array of objects with a single "h1" field, e.g.
					// [{"h1":"ab.."},{"h1":"cd.."}].
					for(int i = 0; i < contacts.size(); i++){
						JSONObject contactHash = new JSONObject();
						String h1 = contacts.get(i).getContactHash();
						contactHash.put("h1", h1);
						contactsHash.put(contactHash);				
					}
					
					final String content = contactsHash.toString();
					
					// The query's hash is the SHA-1 of the exact body bytes, so content must not
					// change after this line or the signature will not match.
					final String hash = TalroNo_Settings.getSha1(content);
					String data_sig = "";
									
					// The signed string must list fields in the same order as the query:
					// device_id, then full when set, then hash.
					if(!full)
						data_sig = "device_id:" + device_id + ":hash:" + hash;
					else
						data_sig = "device_id:" + device_id + ":full:" + "1" + ":hash:" + hash;
					
					// The user password is the HMAC key, so a password change invalidates the
					// signature.
					final String sig = TalroNo_Settings.getHmacSha1(data_sig, key);		
				
					// http connect	
					String url_buddies;
					if(!full)
						url_buddies = "https://service.chatsync.example" + TalroNo_Settings.CONTACTS_SYNC;
					else
						url_buddies = "https://service.chatsync.example" + TalroNo_Settings.CONTACTS_FULL_SYNC;
					
					final String params_buddies = String.format(url_buddies, device_id, sig, hash);
					
					HttpPost post = new HttpPost(params_buddies);
		            post.addHeader("Content-Type", "application/json");
		            StringEntity entity = new StringEntity(content);
		            post.setEntity(entity);		            
		            HttpResponse response = TalroNo_SSLHttpClient.getHttpClient().execute(post);
		            
		            // Statuses from 400 up are only logged; 2xx codes other than 200 and 3xx
		            // responses are ignored.
		            if (response.getStatusLine().getStatusCode() >= 400) {
		            	String response_error = EntityUtils.toString(response.getEntity(), "UTF-8");
		                Log.e(TAG, "Content error: " + response_error);
		            }
		            
		            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		            	String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");			            	
		            	JSONTokener tokener = new JSONTokener(responseBody);	 	            	
		            	// A top-level value that is not a JSON object throws ClassCastException,
		            	// which none of the catch blocks handle.
		            	final JSONObject result = (JSONObject) tokener.nextValue();		            	
		            	
						Log.e(TAG, "Content: " + responseBody);
						
						// getJSONArray throws JSONException when "data" is missing, so the null
						// check below never catches that case.
						JSONArray datas = result.getJSONArray("data");
							
						if(datas != null){	
							for(int i = 0; i < datas.length(); i++){
								JSONObject jdata = datas.getJSONObject(i);
								String jid = jdata.isNull("jid") ? null : jdata.getString("jid");
								String h1 = jdata.isNull("h1") ? null : jdata.getString("h1");
								
								if(jid != null && h1 != null){	
									// Only hashes already in the local table get a jid; unknown
									// hashes from the server are skipped.
									if(mXMPPConnect.isContact(h1)){
										TalroNo_ModelContact mcontact = new TalroNo_ModelContact();										
										mcontact.setContactHash(h1);
										mcontact.setContactJid(jid);
										// store the jid for the known contact
										mXMPPConnect.addContact(mcontact);
									}
								}								
							}						
						}									
		            }	
				}catch(ParseException e) {
					e.printStackTrace();
		        }catch (IOException e) {
		        	e.printStackTrace();
		        }catch(JSONException e){
		        	e.printStackTrace();
				}
			}
		}).start();		
	}
	
	/**
	 * Posts the cleaned plain phone numbers, not their hashes, as a flat JSON array of strings.
	 */
	private void contactsInvite(final String device_id, final String key, final ArrayList<TalroNo_ModelContact> contacts){
		new Thread(new Runnable() {
			@Override
			public void run() {				
				try {	
					// write contact numbers
					JSONArray contactNumbers = new JSONArray();
					for(int i = 0; i < contacts.size(); i++){
						String number = contacts.get(i).getContactNumber();
						contactNumbers.put(number);				
					}
					
					final String content = contactNumbers.toString();
					
					final String hash = TalroNo_Settings.getSha1(content);
					// The invite signature has no full flag, only device_id and the hash of the
					// body.
					final String data_sig = "device_id:" + device_id + ":hash:" + hash;	
					final String sig = TalroNo_Settings.getHmacSha1(data_sig, key);		
								
					// http connect					
					final String url_invite = "https://service.chatsync.example" + String.format(TalroNo_Settings.CONTACTS_INVITE, device_id, sig , hash);										
					
					HttpPost post = new HttpPost(url_invite);
		            post.addHeader("Content-Type", "application/json");
		            StringEntity entity = new StringEntity(content);
		            post.setEntity(entity);		            
		            HttpResponse response = TalroNo_SSLHttpClient.getHttpClient().execute(post);
		            
		            if (response.getStatusLine().getStatusCode() >= 400) {
		            	String response_error = EntityUtils.toString(response.getEntity(), "UTF-8");
		                Log.e(TAG, "Content error: " + response_error);
		            }
		            
		            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		            	String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");			            	
						Log.e(TAG, "Content: " + responseBody);									
		            }	
				}catch(ParseException e) {
					e.printStackTrace();
		        }catch (IOException e) {
		        	e.printStackTrace();
		        }
			}
		}).start();		
	}	
	
	public interface OnSyncContacts {
		public void onSyncContacts(TalroNo_ModelContact mcontact);
    }
	
}
