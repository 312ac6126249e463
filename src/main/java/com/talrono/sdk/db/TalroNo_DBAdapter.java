package com.talrono.sdk.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talrono.sdk.model.TalroNo_ModelContact;
import com.talrono.sdk.model.TalroNo_ModelMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SQLite store for contacts keyed by number hash, and for messages and calls keyed by packet id.
 */
public class TalroNo_DBAdapter{
	
	private static final boolean DEBUG = false;
	
	private Context mContext = null;
	private DatabaseHelper mDBHelper = null;
	
	private static final String TAG = "DBAdapter";
	
	private static TalroNo_DBAdapter sInstance = null;
    
	// db info
	private static final String DATABASE_NAME = "talrono_sdk.db";
	/**
	 * Raising this version drops both tables and all stored contacts and messages; see onUpgrade.
	 */
	private static final int DATABASE_VERSION = 8;
	
	public static final String DATABASE_CONTACTS_TABLE = "contacts_table";
	public static final String KEY_CONTACT_ID = "_id";
	public static final String KEY_CONTACT_HASH = "hash";
	public static final String KEY_CONTACT_NAME = "contact";
	public static final String KEY_CONTACT_NUMBER = "number";
	public static final String KEY_CONTACT_PHOTO_URI = "photo_uri";
	public static final String KEY_CONTACT_TALRONO_JID = "talrono_jid";
		
	public static final String DATABASE_MESSAGE_TABLE = "message_table";
	public static final String KEY_MSG_ID = "_id";
	public static final String KEY_MSG_CHAT = "chat";
	public static final String KEY_MSG_MESSAGE_ID = "message_id";
	public static final String KEY_MSG_CONTACT = "contact";
	public static final String KEY_MSG_MESSAGE = "message";
	public static final String KEY_MSG_TIME = "time";
	public static final String KEY_MSG_STATUS = "status";
	public static final String KEY_MSG_TYPE = "type";
	public static final String KEY_MSG_CONTACT_TYPE = "contact_type";
	public static final String KEY_MSG_DURATION = "duration";
	
	private static class DatabaseHelper extends SQLiteOpenHelper{

		DatabaseHelper(Context context){
		     super(context, DATABASE_NAME, null, DATABASE_VERSION);		     
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			String query = "create table " + DATABASE_CONTACTS_TABLE + " (" + KEY_CONTACT_ID + " integer primary key autoincrement, " 
					+ KEY_CONTACT_HASH + " TEXT not null, " 
					+ KEY_CONTACT_NAME+ " TEXT" + ", " 
					+ KEY_CONTACT_NUMBER + " TEXT" + ", " 
					+ KEY_CONTACT_PHOTO_URI + " TEXT" + ", "
					+ KEY_CONTACT_TALRONO_JID + " TEXT" + ");";
			
			db.execSQL(query);
			
			String messagesQuery = "create table " + DATABASE_MESSAGE_TABLE + " (" + KEY_MSG_ID + " integer primary key autoincrement, " 
					+ KEY_MSG_CHAT + " TEXT not null, "
					+ KEY_MSG_MESSAGE_ID + " TEXT not null, "
					+ KEY_MSG_CONTACT + " TEXT not null, "
					+ KEY_MSG_MESSAGE + " TEXT not null, "					
					+ KEY_MSG_TIME+ " LONG not null, " 
					+ KEY_MSG_STATUS + " INTEGER not null, " 					
					+ KEY_MSG_TYPE + " INTEGER not null, "
					+ KEY_MSG_DURATION + " INTEGER, "
					+ KEY_MSG_CONTACT_TYPE + " INTEGER not null"
					+");";
			db.execSQL(messagesQuery);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_CONTACTS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_MESSAGE_TABLE);
			onCreate(db);
		}
	}
	
	public TalroNo_DBAdapter(Context context){
		mContext = context;			
		mDBHelper = new DatabaseHelper(mContext);
	}
	
	/**
	 * Holds the first Context passed in; it uses the same unsynchronized lazy creation as the
	 * contacts singleton.
	 */
	public static TalroNo_DBAdapter getAdapter(Context context) {
        if (sInstance == null) {
            sInstance = new TalroNo_DBAdapter(context);
        }
        return sInstance;
    }		
		
	/**
	 * Upsert keyed by hash. Null fields are left out, so an update keeps the stored name, number,
	 * photo or jid. Returns the new row id, -1 when the insert fails, or 0 after an update.
	 */
	public synchronized long addContact(TalroNo_ModelContact contact) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();		
		values.put(KEY_CONTACT_HASH, contact.getContactHash());
		if(contact.getContactName() != null)
			values.put(KEY_CONTACT_NAME, contact.getContactName());
		if(contact.getContactNumber() != null)
			values.put(KEY_CONTACT_NUMBER, contact.getContactNumber());
		if(contact.getContactPhotoUri() != null)
			values.put(KEY_CONTACT_PHOTO_URI, contact.getContactPhotoUri());	
		if(contact.getContactJid() != null)
			values.put(KEY_CONTACT_TALRONO_JID, contact.getContactJid());
		
		int nb = db.update(DATABASE_CONTACTS_TABLE, values, KEY_CONTACT_HASH + "=?", new String[]{ String.valueOf(contact.getContactHash()) });
		
		// Runs at most once because of the return; it works as an if.
		while(nb <= 0){
			long retval = db.insert(DATABASE_CONTACTS_TABLE, null, values);
			return retval;
		}		
		
		return 0;			
	}
	
	/**
	 * Returns false for a null hash without opening the database.
	 */
	public synchronized boolean isContact(String hash) {
		boolean result = false;
		
		if(hash != null){
	    SQLiteDatabase db = mDBHelper.getWritableDatabase();
	
		Cursor cursor = db.query(DATABASE_CONTACTS_TABLE, null, KEY_CONTACT_HASH + "=?", new String[]{ hash }, null, null, null);
												
		if (cursor != null) {				
			if (cursor.moveToFirst())
				result = true;
			cursor.close();			
		}
		// Closes the shared helper database, so the next call reopens it.
		db.close();
		}		
		return result;
	}
	
	/**
	 * offline true returns all contacts, grouped by name; otherwise only rows with a non-empty
	 * jid. Grouping by name keeps one row per name.
	 */
	public synchronized Cursor getContacts(boolean offline) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();       
        Cursor cursor = null;
        if(offline){
        	cursor = db.query(DATABASE_CONTACTS_TABLE, null, null, null, KEY_CONTACT_NAME, null, null);
        }else{
        	cursor = db.query(DATABASE_CONTACTS_TABLE, null, KEY_CONTACT_TALRONO_JID + " IS NOT NULL AND " + KEY_CONTACT_TALRONO_JID + " <> ''", null, KEY_CONTACT_NAME, null, null);
        }
        
        if (cursor != null)
            cursor.moveToFirst();
        
        // The returned cursor was already moved to its first row before the database was closed;
        // the caller must close the cursor.
        db.close();
        return cursor;
    }
	
	public synchronized Cursor getContactById(int id) {
        
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor cursor = db.query(DATABASE_CONTACTS_TABLE, null, KEY_CONTACT_ID + "=" + "'" + id + "'", null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();
        
        db.close();
        return cursor;
    }
	
	public synchronized String getContactHash(String jid){
		String contactHash = null;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		// With a null jid, String.valueOf gives the text "null", which matches only a jid stored
		// with that literal text.
		Cursor cursor = db.query(DATABASE_CONTACTS_TABLE, null, KEY_CONTACT_TALRONO_JID + "=?", new String[]{ String.valueOf(jid) }, null,	null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactHash = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_HASH));		
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
	
		return contactHash;	
	}
	
	public synchronized String getContactName(String jid){
		String contactName = null;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Cursor cursor = db.query(DATABASE_CONTACTS_TABLE, null, KEY_CONTACT_TALRONO_JID + "=?", new String[]{ String.valueOf(jid) }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactName = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_NAME));		
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
	
		return contactName;	
	}
	
	public synchronized String getContactPhotoUri(String jid){
		String contactPhotoUri = null;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Cursor cursor = db.query(DATABASE_CONTACTS_TABLE, null, KEY_CONTACT_TALRONO_JID + "=?", new String[]{ String.valueOf(jid) }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactPhotoUri = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_PHOTO_URI));		
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
	
		return contactPhotoUri;	
	}
	
	// search
	@SuppressLint("DefaultLocale")
	public synchronized Cursor getSearch(String inputString) {
		// The lowercase form uses the default locale while each name uses toLowerCase(), so
		// matching can differ in locales such as Turkish.
		String search_string = inputString.toLowerCase(Locale.getDefault());
							
	    StringBuilder builder = new StringBuilder();
        // The inner GROUP BY keeps one row per distinct name, so duplicate names match only one
        // id.
        builder.append("SELECT ").append(KEY_CONTACT_NAME).append(" AS _search, ").append(KEY_CONTACT_ID).append(" FROM (SELECT * FROM ");
		builder.append(DATABASE_CONTACTS_TABLE);
        builder.append(" GROUP BY ").append(KEY_CONTACT_NAME).append(") ORDER BY ")
		.append(KEY_CONTACT_ID);
		
		SQLiteDatabase mDatabase = mDBHelper.getWritableDatabase();
		Cursor allContacts = mDatabase.rawQuery(builder.toString(), null);
		
		List<Integer> contactIds = new ArrayList<Integer>();
		
		if(allContacts != null){
			if(allContacts.moveToFirst()){
				do{
					// a contact stored without a name matches no search
					if (allContacts.getString(0) != null && allContacts.getString(0).toLowerCase().contains(search_string)){
						contactIds.add(allContacts.getInt(1));
					}
				}
				while (allContacts.moveToNext());
			}
		}
		if(allContacts != null){
			allContacts.close();
		}
		
		// Always true, so an empty match list builds "_id IN ()", and the method never returns
		// null.
		if (contactIds.size() >= 0){
			StringBuilder ids = new StringBuilder();
			for(int i = 0; i <contactIds.size(); i++){		
				ids.append(contactIds.get(i));
				if(i < contactIds.size() - 1)
					ids.append(',');
			}			
			Cursor cursor = mDatabase.query(DATABASE_CONTACTS_TABLE, null, KEY_CONTACT_ID + " IN (" + ids.toString() + ")", null, null, null, null);			
			
			if (cursor != null)
                cursor.moveToFirst();
			
			mDatabase.close();
            return cursor;
		}		
		return null;
	}
	
	/**
	 * Upsert keyed by packet id; an update rewrites every column. Return values match addContact.
	 */
	public synchronized long addMessage(TalroNo_ModelMessage message) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_MSG_CHAT, message.getChat());
		values.put(KEY_MSG_MESSAGE_ID, message.getPacket());
		values.put(KEY_MSG_CONTACT, message.getContact());
		values.put(KEY_MSG_MESSAGE, message.getMessage());
		values.put(KEY_MSG_TIME, message.getTime());
		values.put(KEY_MSG_STATUS, message.getMessageStatus());
		values.put(KEY_MSG_TYPE, message.getMessageType());
		values.put(KEY_MSG_DURATION, message.getDuration());
		values.put(KEY_MSG_CONTACT_TYPE, message.getContactType());
		
		int nb = db.update(DATABASE_MESSAGE_TABLE, values, KEY_MSG_MESSAGE_ID + "=?", new String[]{ String.valueOf(message.getPacket()) });
		
		while(nb <= 0){
			long retval = db.insert(DATABASE_MESSAGE_TABLE, null, values);
			return retval;
		}		
		return 0;		
	}
	
	public synchronized Cursor getChats() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();  
        // Grouping by chat, one row per chat is kept; the DESC sort orders those rows, not the
        // messages within each group.
        Cursor cursor = db.query(DATABASE_MESSAGE_TABLE, null, KEY_MSG_TYPE + "='" + TalroNo_ModelMessage.MESSAGE_TYPE_TEXT + "' OR " +
        												KEY_MSG_TYPE + "='" + TalroNo_ModelMessage.MESSAGE_TYPE_IMAGE + "' OR " +
        												KEY_MSG_TYPE + "='" + TalroNo_ModelMessage.MESSAGE_TYPE_AUDIO + "' OR " +
        												KEY_MSG_TYPE + "='" + TalroNo_ModelMessage.MESSAGE_TYPE_LOCATION + "' OR " +
        												KEY_MSG_TYPE + "='" + TalroNo_ModelMessage.MESSAGE_TYPE_VIDEO + "'", null, KEY_MSG_CHAT, null, KEY_MSG_TIME + " DESC");
        if (cursor != null)
            cursor.moveToFirst();
        
        db.close();
        return cursor;
    }
	
	public synchronized int getUnreadMsg() {		
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor cursor = db.query(DATABASE_MESSAGE_TABLE, null, "NOT " + KEY_MSG_TYPE + "='" + TalroNo_ModelMessage.MESSAGE_TYPE_CALL + "' AND " + KEY_MSG_STATUS + "=" + "'" + TalroNo_ModelMessage.MESSAGE_STATUS_UNREAD + "'", null, null, null, null);
        int unread_msg = 0;     
        
        if (cursor != null) {
        	unread_msg = cursor.getCount();
        	cursor.close();
        }
        db.close();
        
		return unread_msg;	
	}
	
	public synchronized Cursor getCalls() {
        
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor cursor = db.query(DATABASE_MESSAGE_TABLE, null, KEY_MSG_TYPE + "='" + TalroNo_ModelMessage.MESSAGE_TYPE_CALL + "'", null, KEY_MSG_CHAT, null, KEY_MSG_TIME + " DESC");
        
        if (cursor != null)
            cursor.moveToFirst();
        
        db.close();
        return cursor;
    }
	
	public synchronized Cursor getAllCalls() {
        
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor cursor = db.query(DATABASE_MESSAGE_TABLE, null, KEY_MSG_TYPE + "='" + TalroNo_ModelMessage.MESSAGE_TYPE_CALL + "'", null, null, null, KEY_MSG_TIME + " DESC");
        
        if (cursor != null)
            cursor.moveToFirst();
        
        db.close();
        return cursor;
    }
	
	public synchronized Cursor getMessages(String chat) {
        
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor cursor = db.query(DATABASE_MESSAGE_TABLE, null, KEY_MSG_CHAT + "=?" + " AND " + KEY_MSG_TYPE + "<>" +
        		"'" + TalroNo_ModelMessage.MESSAGE_TYPE_CALL + "'", new String[]{ String.valueOf(chat) }, null, null, null);
        
        if (cursor != null)
            cursor.moveToFirst();
        
        db.close();
        return cursor;
    }
	
	public synchronized int getUnreadCount(String chat) {		
		return getCountMesseges(chat, TalroNo_ModelMessage.MESSAGE_STATUS_UNREAD);	
	}	
	
	public synchronized int getReadCount(String chat) {		
		return getCountMesseges(chat, TalroNo_ModelMessage.MESSAGE_STATUS_READ);	
	}	
	
	private synchronized int getCountMesseges(String chat, int status) {		
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor cursor = db.query(DATABASE_MESSAGE_TABLE, null, KEY_MSG_CHAT + "=?" + " AND " + KEY_MSG_STATUS + "=" + 
        		"'" + status + "'", new String[]{ String.valueOf(chat) }, null, null, null);
        int count_msg = 0;     
        if (cursor != null) {
        	count_msg = cursor.getCount();
        	cursor.close();
        }
        db.close();
        
		return count_msg;	
	}
	
	public synchronized int getAllUnreadCount() {		
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor cursor = db.query(DATABASE_MESSAGE_TABLE, null, KEY_MSG_STATUS + "=" + 
        		"'" + TalroNo_ModelMessage.MESSAGE_STATUS_UNREAD + "'", null,	KEY_MSG_TIME, null, null);
        int count_msg = 0;     
        if (cursor != null) {
        	count_msg = cursor.getCount();
        	cursor.close();
        }
        db.close();
        
		return count_msg;	
	}
	
	/**
	 * Unlike the other writers, neither status setter closes the database.
	 */
	public synchronized void setStatusMessage(String packet, int status) {        
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
       	
		ContentValues updatevalues = new ContentValues();
		updatevalues.put(KEY_MSG_STATUS, status);
		
		int nb = db.update(DATABASE_MESSAGE_TABLE, updatevalues, KEY_MSG_MESSAGE_ID + "=?", new String[]{ String.valueOf(packet) });
		Log.e(TAG, "update: " + nb);
	}
	
	public synchronized void setStatusMessage(TalroNo_ModelMessage message) {        
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
       	
		ContentValues values = new ContentValues();		
		values.put(KEY_MSG_TIME, message.getTime());
		values.put(KEY_MSG_STATUS, message.getMessageStatus());
		
		int nb = db.update(DATABASE_MESSAGE_TABLE, values, KEY_MSG_MESSAGE_ID + "=?", new String[]{ String.valueOf(message.getPacket()) });
		Log.e(TAG, "update: " + nb);
	}
	
	public synchronized void deleteChat(String chat) {        
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
       	
		db.delete(DATABASE_MESSAGE_TABLE, KEY_MSG_CHAT + "=?", new String[]{ String.valueOf(chat) });
		     
        db.close();
	}
	
	public synchronized void deleteCall(long call_id) {        
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
       	
		// call_id matches any message row, not only calls.
		db.delete(DATABASE_MESSAGE_TABLE, KEY_MSG_ID + "='" + call_id + "'", null);
		     
        db.close();
	}
		
}
