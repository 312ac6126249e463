/*
 * Queues recorded files in a local SQLite table and uploads them on one low-priority background
 * thread, using a resumable session of init request, chunked POSTs and a final 201.
 * upload(FileUploadInfo) adds a row and calls start(), and the thread loop in upload() runs until
 * hasWork() finds the queue empty or the running flag cleared. On each pass the loop picks a row
 * that already has an upload link and sends its next chunk. Otherwise it takes the first row and
 * asks the server for a link. Progress lives only in the table: the link and the last byte offset
 * the server reported. That lets an interrupted upload resume from the stored row.
 */
package com.talrono.catalog.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talrono.catalog.network.TalroNoHttpClient;
import com.talrono.catalog.utils.Consts;
import com.talrono.catalog.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadService {
	/**
	 * Created lazily by getInstance; the Context passed on the first call is the one kept.
	 */
	private static FileUploadService sInstance;
	private Context mContext;
	private Queue mQueue;
	private Thread mThread;
	/**
	 * True while the loop should keep going; stop(), hasWork() and an interrupted pause() clear
	 * it.
	 */
	private boolean mThreadRunning = false;
	private final static String TAG = "FileUploader";
	private static final boolean DEBUG = true;
	
	/**
	 * One row per pending file, holding its metadata, the server's last reported byte offset and
	 * the resumable upload link.
	 */
	public class Queue {
		private static final String DATABASE_NAME = "queue.db";
		/**
		 * Raising this drops the table through onUpgrade, so every queued upload is lost.
		 */
		private static final int DATABASE_VERSION = 2;
		public static final String DATABASE_QUEUE_TABLE = "queue";

		public static final String KEY_QUEUE_ID = "_id";
		public static final String KEY_QUEUE_LINK_ID = "queue_link_id";
		public static final String KEY_QUEUE_NAME = "queue_name";
		public static final String KEY_QUEUE_NUMBER = "queue_number";
		public static final String KEY_QUEUE_COMMENT = "queue_comment";
		public static final String KEY_QUEUE_VTW_PUBLISH = "queue_vtw_publish";
		public static final String KEY_QUEUE_FILE_PATH = "queue_file_path";
		public static final String KEY_QUEUE_FILE_LENGHT = "queue_file_length";
		/**
		 * Last byte offset the server reported as received; 0 means nothing has been confirmed
		 * yet.
		 */
		public static final String KEY_QUEUE_FILE_CHUNK_UPLOADED = "queue_file_chunk_uploaded";
		/**
		 * Null for a new row until init stores a link, and set to '' after a reset.
		 */
		public static final String KEY_QUEUE_FILE_UPLOAD_LINK = "queue_file_upload_link";

		private static final String TAG = "Queue";
		private DatabaseHelper mDBHelper = null;

		private class DatabaseHelper extends SQLiteOpenHelper {

			DatabaseHelper(Context context) {
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table "
						+ DATABASE_QUEUE_TABLE
						+ " (_id INTEGER primary key autoincrement, queue_link_id TEXT, queue_name TEXT, queue_number TEXT,"
						+ " queue_comment TEXT, queue_file_path TEXT, queue_file_length LONG, queue_file_chunk_uploaded LONG,"
						+ " queue_vtw_publish INTEGER, " + "queue_file_upload_link TEXT);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
						+ ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_QUEUE_TABLE);
				onCreate(db);
			}
		}

		public Queue(Context context) {
			mDBHelper = new DatabaseHelper(context);
		}

		/**
		 * Returns the id from SQLiteDatabase.insert, or -1 if the insert fails. The offset starts
		 * at 0 and the link stays null, so the row goes through init first.
		 */
		public long addElementQueue(String call_link_id, String name, String number, String comment, String file_path, boolean publish, long file_length) {
			ContentValues v = new ContentValues();

			v.put(KEY_QUEUE_LINK_ID, call_link_id);
			v.put(KEY_QUEUE_NAME, name);
			v.put(KEY_QUEUE_NUMBER, number);
			v.put(KEY_QUEUE_COMMENT, comment);
			v.put(KEY_QUEUE_FILE_PATH, file_path);
			v.put(KEY_QUEUE_FILE_LENGHT, file_length);
			v.put(KEY_QUEUE_FILE_CHUNK_UPLOADED, 0);
			v.put(KEY_QUEUE_VTW_PUBLISH, (publish) ? 1 : 0);

			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			return db.insert(DATABASE_QUEUE_TABLE, null, v);
		}

		/**
		 * Receives the offset from a 308 Range header, or 0L on reset.
		 */
		public void updateElementChunkUploaded(int _id, Long chank) {
			ContentValues v = new ContentValues();

			v.put(KEY_QUEUE_FILE_CHUNK_UPLOADED, chank);

			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			db.update(DATABASE_QUEUE_TABLE, v, KEY_QUEUE_ID + "=\"" + _id + "\"", null);
		}
		
		public void updateElementUploadLink(int _id, String upload_link) {
			ContentValues v = new ContentValues();

			v.put(KEY_QUEUE_FILE_UPLOAD_LINK, upload_link);

			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			db.update(DATABASE_QUEUE_TABLE, v, KEY_QUEUE_ID + "=\"" + _id + "\"", null);
		}

		public void removeElementQueue(int _id) {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();

			db.delete(DATABASE_QUEUE_TABLE, KEY_QUEUE_ID + "=\"" + _id + "\"", null);
		}

		/**
		 * The cursor is moved to the first row. On an empty table moveToFirst fails, so callers
		 * must check getCount before reading.
		 */
		public Cursor getElements() throws SQLException {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();

			Cursor cursor = db.query(DATABASE_QUEUE_TABLE, null, null, null, null, null, null);

			if (cursor != null)
				cursor.moveToFirst();
			return cursor;
		}
		
		/**
		 * In SQL, NULL != '' is not true, so both new rows (null link) and reset rows ('' link)
		 * are excluded. Only rows holding a real link come back.
		 */
		public Cursor hasUploadElement() throws SQLException {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();

			Cursor cursor = db.query(DATABASE_QUEUE_TABLE, null, KEY_QUEUE_FILE_UPLOAD_LINK + "!=''", null, null, null, null);

			if (cursor != null)
				cursor.moveToFirst();
			return cursor;
		}
	}

	public FileUploadService(Context context) {
		mContext = context;
		mQueue = new Queue(context);
	}

	/**
	 * Returns the shared instance; a Context given on later calls is ignored.
	 */
	public static FileUploadService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FileUploadService(context);
		}

		return sInstance;
	}

	/**
	 * mThreadRunning and mThread are read and written under this object's lock; a thread that is
	 * still running after stop() carries on rather than a second one being started.
	 */
	public synchronized void start() {
		if (mThreadRunning) {
			if (DEBUG)
				Log.i(TAG, "Uploader thread is alredy running");
		} else {
			mThreadRunning = true;
			if (mThread != null)
				return;

			mThread = new Thread(new Runnable() {

				@Override
				public void run() {
					upload();
				}
			});
			mThread.setPriority(Thread.MIN_PRIORITY);
			mThread.start();
			if (DEBUG)
				Log.i(TAG, "Uploader thread is started");
		}
	}

	/**
	 * Only clears the flag, so a request in flight finishes and the loop ends at its next
	 * hasWork() check.
	 */
	public synchronized void stop() {
		if (mThreadRunning) {
			mThreadRunning = false;

			if (DEBUG)
				Log.i(TAG, "Uploader thread is stoped");
		}
	}

	/**
	 * The length is measured once here and stored; it drives both the init header and every
	 * Content-Range. File.length() gives 0 for a missing file.
	 */
	public void upload(FileUploadInfo info) {
		File f = new File(info.local_file_path);
		long file_length = f.length();

		
		mQueue.addElementQueue(info.link_id, info.name, info.number, info.comment, info.local_file_path, info.publish, file_length);
		
		start();
	}

	/**
	 * Sends the init POST for a row whose link_id has the form "kind:value". The kind picks the
	 * endpoint and the value is sent as "l". Returns null on a protocol, I/O or JSON failure.
	 */
	private HttpResponse request_upload_init(Cursor c) {
		try {
			String link_id = c.getString(c.getColumnIndex(Queue.KEY_QUEUE_LINK_ID));
			String name = c.getString(c.getColumnIndex(Queue.KEY_QUEUE_NAME));
			String number = c.getString(c.getColumnIndex(Queue.KEY_QUEUE_NUMBER));
			String comment = c.getString(c.getColumnIndex(Queue.KEY_QUEUE_COMMENT));
			long file_length = c.getLong(c.getColumnIndex(Queue.KEY_QUEUE_FILE_LENGHT));
			int publish = c.getInt(c.getColumnIndex(Queue.KEY_QUEUE_VTW_PUBLISH));

			JSONObject json = new JSONObject();

			json.put("l", link_id.split(":")[1]);
			json.put("phone", number);
			json.put("name", name);
			json.put("comment", comment);

			String url = Consts.API_SERVER;

			if ("calllink".equals(link_id.split(":")[0])) {
				url += Consts.MOBILE_VMS_UPLOAD_INIT;
			}

			// Only the vtw endpoint gets the public flag, stored as 1 or 0 in the row.
			if ("vtw".equals(link_id.split(":")[0])) {
				url += Consts.MOBILE_VTW_UPLOAD_INIT;
				json.put("public", publish == 1);
			}

			HttpPost httppost = new HttpPost(url);
			httppost.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Consts.VERSION_AGENT);
			// These headers give the type and total size of the whole file; the server answers
			// with the session link in Location.
			httppost.setHeader("X-Upload-Content-Type", "video/3gpp");
			httppost.setHeader("X-Upload-Content-Length", String.valueOf(file_length));

			StringEntity e = new StringEntity(json.toString(), "UTF-8");
			e.setContentType("application/json");

			httppost.setEntity(e);
			HttpClient httpClient = TalroNoHttpClient.getInstance().getHttpClient();
			return httpClient.execute(httppost);

		} catch (ClientProtocolException e) {
			if (DEBUG)
				e.printStackTrace();
		} catch (IOException e) {
			if (DEBUG)
				e.printStackTrace();
		} catch (JSONException e) {
			if (DEBUG)
				e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the next chunk of the row's file to its stored link. Returns null if the file is gone,
	 * the skip falls short or the request fails.
	 */
	public HttpResponse request_upload_chunk(Cursor cursor) {
		try {
			long chank = cursor.getLong(cursor.getColumnIndex(Queue.KEY_QUEUE_FILE_CHUNK_UPLOADED));
			long file_length = cursor.getLong(cursor.getColumnIndex(Queue.KEY_QUEUE_FILE_LENGHT));
			String file_path = cursor.getString(cursor.getColumnIndex(Queue.KEY_QUEUE_FILE_PATH));
			String upload_link = cursor.getString(cursor.getColumnIndex(Queue.KEY_QUEUE_FILE_UPLOAD_LINK));

			// the stored value is the last byte already accepted, so continue after it
			if (chank > 0)
				chank++;

			// Chunks are 256 KiB, and the last one shrinks to what remains. For a 600000-byte
			// file, the chunks start at 0, then 262144, then 524288, and the last is 75712 bytes.
			int chank_size = 262144;
			
			if (file_length - chank < chank_size)
				chank_size = (int) (file_length - chank);

			// Exclusive end offset; the header below subtracts 1 to make it inclusive.
			int upload_file_chank_end = (int) (chank + chank_size);
			byte[] bytes = new byte[chank_size];
			FileInputStream fis = new FileInputStream(new File(file_path));

			// Positions the stream at the resume offset; a short skip abandons this attempt
			// without sending anything.
			long ret = fis.skip(chank);
			if (ret != chank) {
				if (DEBUG)
					Log.e(TAG, "Error, can't skipped bytes");
				fis.close();
				return null;
			}
			
			ret = fis.read(bytes, 0, chank_size);
			
			if (DEBUG) Log.i(TAG,  "Read bytes: " + ret + " bytes[] array length: " + bytes.length);
			fis.close();

			// First chunk of 600000 bytes gives "bytes 0-262143/600000"; after a 308 stores
			// 262143, the next gives "bytes 262144-524287/600000".
			String content_range = String.format("bytes %s-%s/%s", chank, upload_file_chank_end - 1, file_length);

			HttpPost httppost = new HttpPost(upload_link);
			httppost.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Consts.VERSION_AGENT);
			httppost.setHeader("Content-Range", content_range);

			ByteArrayEntity e = new ByteArrayEntity(bytes);

			httppost.setEntity(e);

			HttpClient httpClient = TalroNoHttpClient.getInstance().getHttpClient();
			return httpClient.execute(httppost);

		} catch (FileNotFoundException e) {
			// the file is gone, so its row leaves the queue
			mQueue.removeElementQueue(cursor.getInt(cursor.getColumnIndex(Queue.KEY_QUEUE_ID)));
			if (DEBUG)
				e.printStackTrace();
		} catch (ClientProtocolException e) {
			if (DEBUG)
				e.printStackTrace();
		} catch (IOException e) {
			if (DEBUG)
				e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Body of the worker thread; it only exits through hasWork().
	 */
	private void upload() {
		// Each iteration reads the whole queue again.
		while (hasWork()) {			
			// With no network the loop waits before the next check.
			if (!Utils.checkNetwork(mContext)) {
				Log.i(TAG, "Can't upload file - no network");
				pause();
				continue;
			}
			
			Cursor c;

			boolean upload = false;

			// Rows with a link take priority, so a started session is finished before another
			// file's init.
			c = mQueue.hasUploadElement();

			if (c != null && c.getCount() != 0)
				upload = true;

			if (!upload) {
				c.close();
				c = mQueue.getElements();
			}

			// Both query methods leave the cursor on its first row, so this is the id the request
			// below works on.
			int _id = c.getInt(c.getColumnIndex(Queue.KEY_QUEUE_ID));

			if (upload) {
				HttpResponse hr = request_upload_chunk(c);
				if (hr == null) {
					if (DEBUG)
						Log.e(TAG, "An unknown error has happened, exit from this case!");
					pause();
				} else {					
					// Releases the response body so the shared client's connection can be reused.
					EntityUtils.consumeQuietly(hr.getEntity());
					// An error status clears the link and the offset so the next pass starts a
					// new resumable session from byte zero.
					if (hr.getStatusLine().getStatusCode() >= 400) {
						mQueue.updateElementChunkUploaded(_id, 0L);
						mQueue.updateElementUploadLink(_id, "");
						
						if (DEBUG)
							Log.i(TAG, "Upload link for file _id: " + _id + " is expired, need get a new link");
					}
					
					if (hr.getStatusLine().getStatusCode() == 201) {
						mQueue.removeElementQueue(_id);
						if (DEBUG)
							Log.i(TAG, "File _id: " + _id + " upload completed");
					}

					// 308: partial upload accepted, the Range header holds the last received byte
					if (hr.getStatusLine().getStatusCode() == 308) {
						Header[] h = hr.getHeaders("Range");
						
						for (Header header : h) {
							if (header.getName().equals("Range")) {
								String upload_chank = header.getValue();
								// A header such as "bytes=0-262143" splits on "-" to 262143, the
								// last byte received, which request_upload_chunk increments.
								long chank = Long.valueOf(upload_chank.split("-")[1]);
								mQueue.updateElementChunkUploaded(_id, chank);
								
								if (DEBUG)
									Log.i(TAG, "Upload chank: " + upload_chank + " for file _id: " + _id);
							}
						}
					}
				}
			} else {
				HttpResponse hr = request_upload_init(c);

				if (hr == null) {
					if (DEBUG)
						Log.e(TAG, "An unknown error has happened, exit from this case!");
					pause();
				} else {					
					EntityUtils.consumeQuietly(hr.getEntity());
					// Any status other than 200 resets the row and waits a second, so the next
					// pass retries init.
					if (hr.getStatusLine().getStatusCode() != 200) {
						mQueue.updateElementChunkUploaded(_id, 0L);
						mQueue.updateElementUploadLink(_id, "");
						pause();
						
						if (DEBUG)
							Log.i(TAG, "Upload link for file _id: " + _id + " is expired, need get a new link");
					}
					
					if (hr.getStatusLine().getStatusCode() == 200) {
						Header[] h = hr.getHeaders("Location");
						
						for (Header header : h) {
							if (header.getName().equals("Location")) {
								String upload_link = header.getValue();
								// A relative Location such as "/upload/..." is made absolute
								// against the API server.
								if (upload_link.substring(0, 1).equals("/")) {
									upload_link = Consts.API_SERVER + upload_link;
								}
								mQueue.updateElementUploadLink(_id, upload_link);
								
								if (DEBUG)
									Log.i(TAG, "Get upload link: " + upload_link + " for file _id: " + _id);
							}
						}
					}
				}
			}
			c.close();
		}
		
		if (DEBUG)
			Log.i(TAG, "All files was uploaded or app was just stoped, thread uploader also was stoped");
	}

	/**
	 * Whether the loop goes on; when it ends, the flag and the thread are cleared under the same
	 * lock as start(), so a file queued meanwhile gets a new thread.
	 */
	private synchronized boolean hasWork() {
		// Runs under the same lock as start(). When it returns false, mThread is null again, so
		// the next start() launches a fresh thread instead of returning early.
		Cursor c = mQueue.getElements();
		boolean queued = c.getCount() > 0;
		c.close();
		if (mThreadRunning && queued)
			return true;
		mThreadRunning = false;
		mThread = null;
		return false;
	}

	/** Waits before the next try after a failure. */
	private void pause() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// An interrupt ends the loop, because hasWork() then sees the cleared flag.
			mThreadRunning = false;
		}
	}
}
