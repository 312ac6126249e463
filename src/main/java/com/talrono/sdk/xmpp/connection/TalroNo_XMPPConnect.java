/*
 * Keeps one XMPP session for the app and ties it to the local message and contact database, to
 * listeners, and to a TLS context that trusts one bundled CA certificate. connect() builds the
 * connection, then on a background thread connects, logs in, registers packet providers and
 * listeners, and only then announces presence. Outgoing text, location and media are stored as
 * message records and handed to message listeners; media is first uploaded over HTTPS and sent
 * once a URL comes back. Incoming chats, receipts, attachments, roster pushes and avatar updates
 * all update the database and notify the registered listeners.
 */
package com.talrono.sdk.xmpp.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.talrono.sdk.db.TalroNo_DBAdapter;
import com.talrono.sdk.model.TalroNo_ModelContact;
import com.talrono.sdk.model.TalroNo_ModelMessage;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.namespace.TalroNo_Namespace;
import com.talrono.sdk.intent.TalroNo_Intent;
import com.talrono.sdk.ssl.TalroNo_SSLHttpClient;
import com.talrono.sdk.xmpp.extension.TalroNo_AudioProvide;
import com.talrono.sdk.xmpp.extension.TalroNo_DisplayedReceipt;
import com.talrono.sdk.xmpp.extension.TalroNo_DisplayedReceiptRequest;
import com.talrono.sdk.xmpp.extension.TalroNo_ImageProvide;
import com.talrono.sdk.xmpp.extension.TalroNo_LocationProvide;
import com.talrono.sdk.xmpp.extension.TalroNo_PrecenseUpdateAvatar;
import com.talrono.sdk.xmpp.extension.TalroNo_VideoProvide;
import com.talrono.sdk.xmpp.webrtc.TalroNo_WebRTCConnect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The shared instance comes from getXMPPConnect; setListeners hands that static instance, not
 * this, to the WebRTC layer, so sessions are expected to start through it.
 */
public class TalroNo_XMPPConnect
{
	/**
	 * Contact callbacks: onNewContact fires from addContact, including roster and avatar updates,
	 * and onStatusChanged fires on each roster presence change.
	 */
	public static interface OnContactEventNotification
	{
		public void onNewContact(TalroNo_ModelContact mcontact);
		public void onStatusChanged();
		public void onError(String error);
	}
	
	/**
	 * Message callbacks run on whichever thread produced the event: the caller's thread for sends,
	 * upload threads for media, Smack's listener threads for incoming packets. onNewMessage can
	 * receive null after removeChat.
	 */
	public static interface OnMessageEventNotification
	{
		public void onNewMessage(final TalroNo_ModelMessage message);
		public void onStatusMessage(final TalroNo_ModelMessage message);
		public void onComposingMessage(final String message, boolean typing);
		public void onError(String error);
	}
	
	/**
	 * Login callbacks are fired from the background thread started by connect(), never from the
	 * caller's thread.
	 */
	public static interface OnXMPPLoginNotification
	{
		public void onXMPPLogin(String message);
		public void onXMPPError(String message);
	}
	
	private static final String							TAG = "XMPPConnect";
	/**
	 * Also switches on Smack's packet debugger in connect() and gates most of the informational
	 * logging.
	 */
	private static final boolean						DEBUG = true;
	private Context										mContext = null;
	/**
	 * Replaced with a new object on every connect() and set to null by disconnect() only while
	 * connected; most methods check for null before use.
	 */
	private XMPPConnection 								mXMPPConnection = null;
	/**
	 * Created by setListeners after each login, or lazily by getXMPPWebRTCConnection; disconnect()
	 * closes it and clears it.
	 */
	private TalroNo_WebRTCConnect									mXMPPWebRTCConnection = null;
	private String 										mHost = null;
	private int 										mPort = 0;
	private String 										mLogin = null;
	private String 										mPassword = null;
	/**
	 * Only stored here; both login branches in connect() pass the same arguments whether or not it
	 * is set.
	 */
	private String 										mAuthzid = null;
	private	TalroNo_DBAdapter										mDBAdapter = null;
	
	/**
	 * The three listener lists are filled and emptied only through the set/remove methods below,
	 * which compare listeners by identity so one object is never added twice.
	 */
	private List<OnXMPPLoginNotification>				mOnXMPPLoginNotification = new ArrayList<OnXMPPLoginNotification>();
	private List<OnContactEventNotification>			mOnContactEventNotification = new ArrayList<OnContactEventNotification>();
	private List<OnMessageEventNotification>			mOnMessageEventNotification = new ArrayList<OnMessageEventNotification>();
	
	/**
	 * Created lazily by getXMPPConnect with the first caller's context; later contexts passed to
	 * getXMPPConnect are ignored.
	 */
	private static TalroNo_XMPPConnect						sXMPPConnect = null;
	
	public static TalroNo_XMPPConnect getXMPPConnect(Context context)
	{
		return (sXMPPConnect==null) ? (sXMPPConnect=new TalroNo_XMPPConnect(context)) : sXMPPConnect;
	}
	/**
	 * Public, so extra instances can be built, but those do not become the static instance used by
	 * setListeners and getXMPPConnect.
	 */
	public TalroNo_XMPPConnect(Context context)
	{
		mContext = context;
		mDBAdapter = TalroNo_DBAdapter.getAdapter(context);
	}
	
	//Connect/disconnect/reconnect section
	//************************************
	public void connect(String host, int port, String login, String password, String authzid)
	{
		mAuthzid = authzid;
		connect(host, port, login, password);
	}
	/**
	 * The arguments are kept in fields so the background thread and later reconnects use the same
	 * credentials. Each call builds a new connection object, so calling it twice starts two
	 * independent connect attempts.
	 */
	public void connect(String host, int port, String login, String password)
	{
		mHost = host;
		mPort = port;
		mLogin = login;
		mPassword = password;
		
		// Reconnection is allowed so Smack retries after drops; the roster loads at login so
		// getRoster().getPresence() in the send methods has data.
		final ConnectionConfiguration	connConfig = new ConnectionConfiguration(mHost, mPort);
		connConfig.setReconnectionAllowed(true);
		connConfig.setRosterLoadedAtLogin(true);
		// Pins the XMPP TLS session to the bundled CA; if getCustomSSLContext fails it returns
		// null and that null is passed on here.
		connConfig.setCustomSSLContext(getCustomSSLContext());
		// presence goes out once the providers and listeners are registered
		connConfig.setSendPresence(false);
		
		//Create a connection
		//******************
		connConfig.setDebuggerEnabled(TalroNo_XMPPConnect.DEBUG);
		// Drops the reference to any earlier connection, so the check below always builds a fresh
		// XMPPTCPConnection from the new configuration.
		if(mXMPPConnection!=null)
		{
			mXMPPConnection=null;
		}

		if(mXMPPConnection==null)
		{
			mXMPPConnection = new XMPPTCPConnection(connConfig);
			// Every state change that matters to the UI sends the same connectivity broadcast;
			// receivers are expected to query IsAvailable() rather than read details from the
			// intent.
			mXMPPConnection.addConnectionListener(new ConnectionListener()
			{
				@Override
				public void reconnectionSuccessful() 
				{
					getContext().sendBroadcast(new Intent(TalroNo_Intent.XMPP_CONNECTIVITY_ACTION));
				}
				@Override
				public void reconnectionFailed(Exception e) 
				{
					getContext().sendBroadcast(new Intent(TalroNo_Intent.XMPP_CONNECTIVITY_ACTION));
				}
				@Override
				public void reconnectingIn(int seconds) {}
				@Override
				public void connected(XMPPConnection connection) {}
				@Override
				public void authenticated(XMPPConnection connection) {}
				@Override
				public void connectionClosedOnError(Exception e) 
				{
					getContext().sendBroadcast(new Intent(TalroNo_Intent.XMPP_CONNECTIVITY_ACTION));
				}
				@Override
				public void connectionClosed() 
				{
					getContext().sendBroadcast(new Intent(TalroNo_Intent.XMPP_CONNECTIVITY_ACTION));
				}
			});
		}
		
		//Connect/login to server
		//***********************
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Connect and login are split into two try blocks so a failed socket connect
				// reports onXMPPError and stops before any login attempt.
				try							
				{
					// Skips connect() when the fresh connection is already connected, which only
					// happens if Smack reconnected it in the meantime.
					if(mXMPPConnection!=null && !mXMPPConnection.isConnected())
					{
						mXMPPConnection.connect();
						if(DEBUG && (mXMPPConnection!=null)) Log.i(TalroNo_XMPPConnect.TAG, "Connected to "+mXMPPConnection.getHost());
					}
				}
				catch(XMPPException | SmackException | IOException ex)	
				{
					if(mXMPPConnection!=null)onXMPPError("Failed to connect to "+mXMPPConnection.getHost());
					if(DEBUG && (mXMPPConnection!=null)) Log.e(TalroNo_XMPPConnect.TAG, "Failed to connect to "+mXMPPConnection.getHost());
					// not connected, so nobody is told of a login
					return;
				}
				try
				{
					// Logs in only once per session; each login uses a new random resource from
					// TalroNo_Settings, so two logins never share a full JID.
					if (mXMPPConnection!=null && mXMPPConnection.isConnected() && !mXMPPConnection.isAuthenticated())
					{
						if(mAuthzid != null && mAuthzid.length()>0)
						{
							mXMPPConnection.login(mLogin, mPassword, TalroNo_Settings.getRandomHash());
						}
						else
						{
							mXMPPConnection.login(mLogin, mPassword, TalroNo_Settings.getRandomHash());
						}
						if (DEBUG && (mXMPPConnection!=null)) Log.i("XMPPClient", "Logged in as " + mXMPPConnection.getUser());
					}
					// setListeners must run after login because it checks IsAvailable() and does
					// nothing while unauthenticated.
					setListeners();
					setStatusOnline(true);
					
					onXMPPLogin("Login as "+mLogin);
					getContext().sendBroadcast(new Intent(TalroNo_Intent.XMPP_CONNECTIVITY_ACTION));
				}
				catch (XMPPException | SmackException | IOException ex)
				{
					if(DEBUG) Log.e(TalroNo_XMPPConnect.TAG, "Failed to log in as " + mLogin);
					if(DEBUG) Log.e(TalroNo_XMPPConnect.TAG, ex.toString());
					onXMPPError("Failed to log in as "+mLogin);
				}
			}
		}).start();
	}
	//************************************
	

	//Status section
	//**************
	public void setStatusOnline(boolean online)
	{
		if(online){setStatusAvailable();}else{setStatusUnavailable();}
	}
	/**
	 * Same as setStatusOnline except that online presence ignores the user's share-online-status
	 * preference.
	 */
	public void setStatusOnlinePush(boolean online)
	{
		if(online){setStatusAvailablePush();}else{setStatusUnavailable();}
	}
	/**
	 * Sends available only when logged in and the user shares status, or when a call is in
	 * progress, so a call can announce presence even when status sharing is off.
	 */
	private void setStatusAvailable()
	{
		if((IsAvailable() && TalroNo_Settings.getShareOnlineStatus(mContext)) || IsProcessCall())
		{
			try{mXMPPConnection.sendPacket(new Presence(Presence.Type.available));}catch(SmackException.NotConnectedException e){e.printStackTrace();}
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, "Set status: Available");
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, "Set status: mXMPPConnection"+mXMPPConnection);
		}
	}
	/**
	 * Sends available whenever logged in, with no preference check; send failures are only
	 * printed.
	 */
	private void setStatusAvailablePush()
	{
		if(IsAvailable())
		{
			try{mXMPPConnection.sendPacket(new Presence(Presence.Type.available));}catch(SmackException.NotConnectedException e){e.printStackTrace();}
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, "Set status for push: Available");
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, "Set status: mXMPPConnection"+mXMPPConnection);
		}
	}
	/**
	 * Sending requires a live, authenticated session; when it is down nothing is sent because the
	 * server already sees the user as gone.
	 */
	private void setStatusUnavailable()
	{
		if(IsAvailable())
		{
			try{mXMPPConnection.sendPacket(new Presence(Presence.Type.unavailable));}catch(SmackException.NotConnectedException e){e.printStackTrace();}
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, "Set status: Unavailable");
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, "Set status: mXMPPConnection"+mXMPPConnection);
		}
	}
	/**
	 * True only when the connection exists, its socket is connected and login has succeeded;
	 * nearly every send path checks this first.
	 */
	public boolean IsAvailable()
	{
		return ((mXMPPConnection!=null) && mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated());
	}
	/**
	 * False when no WebRTC connection has been created yet.
	 */
	public boolean IsProcessCall()
	{
		return (mXMPPWebRTCConnection!=null && mXMPPWebRTCConnection.IsProcessCall());
	}
	/**
	 * Silently ignored until a WebRTC connection exists.
	 */
	public void setProcessCall(boolean process_call)
	{
		if(mXMPPWebRTCConnection!=null)mXMPPWebRTCConnection.setProcessCall(process_call);
	}
	//**************
	
	public Cursor getSearch(String search_string)
	{
		return mDBAdapter.getSearch(search_string);
	}
	
	/**
	 * Maps roster presence to UI words: available becomes online and unavailable becomes offline,
	 * other types such as error or subscribe pass through under their enum names, and with no
	 * connection the answer is offline.
	 */
	public String getUserStatus(String jid)
	{
		String status = "offline";
		if(mXMPPConnection!=null)
		{
			final Roster r = mXMPPConnection.getRoster();
			final Presence p = r.getPresence(jid);
			status = p.getType().name();
			if("unavailable".equals(status)) status = "offline";
			if("available".equals(status)) status = "online";
		}
		return status;
	}
	
	//Message section
	//***************
	public void sendDisplayedMessage(String to, String id)
	{
		// Sends the displayed receipt for message id to the bare address of the contact's current
		// presence, for example "bob@host/phone" becomes "bob@host". Nothing is sent while
		// offline.
		if(IsAvailable())
		{
			final Roster r = mXMPPConnection.getRoster();
			final Presence p = r.getPresence(to);
			final String from = p.getFrom();
			final Message msg = new Message(StringUtils.parseBareAddress(from), Message.Type.chat);
			msg.addExtension(new TalroNo_DisplayedReceipt(id));
			try{mXMPPConnection.sendPacket(msg);}catch(SmackException.NotConnectedException e){e.printStackTrace();}
		}
	}
	/**
	 * Builds the outgoing stanza with a displayed-receipt request and a matching database record
	 * that starts as not sent. The record is stored and listeners are notified even when offline,
	 * so the chat shows the message with its unsent status.
	 */
	public void sendMessage(String to, String message)
	{
		if(mXMPPConnection!=null)
		{
			// The recipient is taken from the roster presence's sender, reduced to a bare JID,
			// rather than from the to argument directly.
			final Roster r = mXMPPConnection.getRoster();
			final Presence p = r.getPresence(to);
			final String from = p.getFrom();
			final Message msg = new Message(StringUtils.parseBareAddress(from), Message.Type.chat);
			msg.setBody(message);
			msg.addExtension(new TalroNo_DisplayedReceiptRequest());
			
			TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
			// The chat key is the bare recipient JID, which is how incoming messages from that
			// contact are grouped too.
			mmessage.setChat(StringUtils.parseBareAddress(msg.getTo()));
			mmessage.setPacket(msg.getPacketID());
			mmessage.setContact(TalroNo_Settings.getUserJid(mContext));
			mmessage.setMessage(msg.getBody());
			mmessage.setTime(System.currentTimeMillis());
			mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_NOT_SENT);
			mmessage.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_TEXT);
			mmessage.setContactType(TalroNo_ModelMessage.MESSAGE_CONTACT_TO);
			 
			// Status flips to sent only when sendPacket returns without throwing; the delivery
			// receipt request lets DeliveryReceiptManager later mark the same packet id as
			// delivered.
			if(IsAvailable())
			{
				DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
				try{mXMPPConnection.sendPacket(msg);
				mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_SENT);}catch(SmackException.NotConnectedException e){e.printStackTrace();}
			}
			
			mDBAdapter.addMessage(mmessage);
			onNewMessage(mmessage);
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, mmessage.toString());
		}
	}
	/**
	 * Same flow as sendMessage, but the location travels in a custom attachment extension with no
	 * body. The stored text is "latitude,longitude", for example "52.1,4.3".
	 */
	public void sendLocation(String to, String latitude, String longitude)
	{
		if(mXMPPConnection!=null)
		{
			final Message msg = new Message(StringUtils.parseBareAddress(to), Message.Type.chat);
			msg.addExtension(new TalroNo_LocationProvide(latitude,longitude));
			msg.addExtension(new TalroNo_DisplayedReceiptRequest());
			
			TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
			// msg.getTo() is already a bare JID here because the constructor above was given one.
			mmessage.setChat(msg.getTo());
			mmessage.setPacket(msg.getPacketID());
			mmessage.setMessage(latitude+","+longitude);
			mmessage.setContact(TalroNo_Settings.getUserJid(mContext));
			mmessage.setTime(System.currentTimeMillis());
			mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_NOT_SENT);
			mmessage.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_LOCATION);
			mmessage.setContactType(TalroNo_ModelMessage.MESSAGE_CONTACT_TO);
			
			if(IsAvailable())
			{
				DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
				try{mXMPPConnection.sendPacket(msg);
				mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_SENT);}catch(SmackException.NotConnectedException e){e.printStackTrace();}
			}
			
			mDBAdapter.addMessage(mmessage);
			onNewMessage(mmessage);
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, mmessage.toString());
		}
	}
	/**
	 * The record is stored right away with the local file path and status not sent; a worker
	 * thread uploads the file and, if that succeeds while logged in, sends the stanza and passes
	 * the record to addMessage again with the remote URL and sent status.
	 */
	public void sendImage(String to, final String uri)
	{
		if(mXMPPConnection!=null)
		{
			final Message msg = new Message(StringUtils.parseBareAddress(to), Message.Type.chat);
			msg.addExtension(new TalroNo_DisplayedReceiptRequest());
			
			final TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
			mmessage.setChat(StringUtils.parseBareAddress(msg.getTo()));
			mmessage.setPacket(msg.getPacketID());
			mmessage.setMessage(uri);
			mmessage.setContact(TalroNo_Settings.getUserJid(mContext));
			mmessage.setTime(System.currentTimeMillis());
			mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_NOT_SENT);
			mmessage.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_IMAGE);
			mmessage.setContactType(TalroNo_ModelMessage.MESSAGE_CONTACT_TO);
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs off the caller's thread because the HTTP upload blocks; the local path
					// must name a readable file with an extension, which getMimeType requires.
					final File f = new File(uri);
				    final HttpPost post = new HttpPost("https://storage.example");
				    post.addHeader("Accept", "application/json");
				    
				    final MultipartEntity entity = new MultipartEntity();
				    entity.addPart("file", new FileBody(f, getMimeType(uri)));
				    try 
				    {
				        post.setEntity(entity);
				        Log.e("XMPPConnect", "Start POST request");
				        HttpResponse response = TalroNo_SSLHttpClient.getHttpClient().execute(post);
				        Log.e("XMPPConnect", "End POST request");
				        Log.e("XMPPConnect", "Response: "+response.getStatusLine().getStatusCode());
				        response.getStatusLine().getStatusCode();
				        // Only HTTP 200 proceeds; any other status ends the thread silently and
				        // the earlier record keeps its not-sent status.
				        if(response.getStatusLine().getStatusCode() == 200)
						{
							String content = EntityUtils.toString(response.getEntity(),"UTF-8");
							JSONObject message = (JSONObject) new JSONTokener(content).nextValue();
							String s="";
							// A JSON null or missing uri gives an empty link; otherwise the
							// server's relative path is appended to the storage endpoint.
							if (message.isNull("uri"))
							{
								s = "";
							}
							else
							{
								s = "https://storage.example"+message.getString("uri");
							}
							// If the session dropped during the upload, nothing is sent and the
							// record is not updated.
							if(IsAvailable())
							{
								mmessage.setMessage(s);
								DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
								// The same URL fills both fields of the image extension.
								msg.addExtension(new TalroNo_ImageProvide(s, s));
								mXMPPConnection.sendPacket(msg);
								mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_SENT);
								
								mDBAdapter.addMessage(mmessage);
								onNewMessage(mmessage);
							}
						}
				    } 
				    catch (ParseException e)
				    {
				        e.printStackTrace();
				    } 
				    catch (IOException e) 
				    {
				        e.printStackTrace();
				    } catch (JSONException e)
					{
						e.printStackTrace();
					} catch (SmackException.NotConnectedException e)
					{
						e.printStackTrace();
					}
				}
			}).start();
			// Runs right after the thread starts, so listeners usually see the local-path record
			// before the upload finishes.
			mDBAdapter.addMessage(mmessage);
			onNewMessage(mmessage);
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, mmessage.toString());
		}
	}
	/**
	 * Same upload-then-send flow as sendImage, with a video attachment that also carries the file
	 * size in bytes.
	 */
	public void sendVideo(String to, final String uri)
	{
		if(mXMPPConnection!=null)
		{
			final Message msg = new Message(StringUtils.parseBareAddress(to), Message.Type.chat);
			msg.addExtension(new TalroNo_DisplayedReceiptRequest());
			
			final TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
			mmessage.setChat(StringUtils.parseBareAddress(msg.getTo()));
			mmessage.setPacket(msg.getPacketID());
			mmessage.setMessage(uri);
			mmessage.setContact(TalroNo_Settings.getUserJid(mContext));
			mmessage.setTime(System.currentTimeMillis());
			mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_NOT_SENT);
			mmessage.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_VIDEO);
			mmessage.setContactType(TalroNo_ModelMessage.MESSAGE_CONTACT_TO);

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					final File f = new File(uri);
				    final HttpPost post = new HttpPost("https://storage.example");
				    post.addHeader("Accept", "application/json");
				    
				    final MultipartEntity entity = new MultipartEntity();
				    entity.addPart("file", new FileBody(f, getMimeType(uri)));
				    try 
				    {
				        post.setEntity(entity);
				        Log.e("XMPPConnect", "Start POST request");
				        HttpResponse response = TalroNo_SSLHttpClient.getHttpClient().execute(post);
				        Log.e("XMPPConnect", "End POST request");
				        Log.e("XMPPConnect", "Response: "+response.getStatusLine().getStatusCode());
				        response.getStatusLine().getStatusCode();
				        if(response.getStatusLine().getStatusCode() == 200)
						{
							String content = EntityUtils.toString(response.getEntity(),"UTF-8");
							JSONObject message = (JSONObject) new JSONTokener(content).nextValue();
							String s="";
							if (message.isNull("uri"))
							{
								s = "";
							}
							else
							{
								s = "https://storage.example"+message.getString("uri");
							}
							if(IsAvailable())
							{
								mmessage.setMessage(s);
								DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
								// The file name is always "filename.mp4"; the size comes from the
								// local file, for example a 2048-byte file gives "2048".
								msg.addExtension(new TalroNo_VideoProvide("video", s, "filename.mp4", String.valueOf(f.length())));
								mXMPPConnection.sendPacket(msg);
								mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_SENT);
								
								mDBAdapter.addMessage(mmessage);
								onNewMessage(mmessage);
							}
						}
				    } 
				    catch (ParseException e)
				    {
				        e.printStackTrace();
				    } 
				    catch (IOException e) 
				    {
				        e.printStackTrace();
				    } catch (JSONException e)
					{
						e.printStackTrace();
					} catch (SmackException.NotConnectedException e)
					{
						e.printStackTrace();
					}
				}
			}).start();
			mDBAdapter.addMessage(mmessage);
			onNewMessage(mmessage);
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, mmessage.toString());
		}
	}
	/**
	 * Same upload-then-send flow as sendImage, but the stored message keeps the local file path
	 * and the duration is sent in the audio extension.
	 */
	public void sendAudio(String to, final String uri, final long duration)
	{
		if(mXMPPConnection!=null)
		{
			final Message msg = new Message(StringUtils.parseBareAddress(to), Message.Type.chat);
			msg.addExtension(new TalroNo_DisplayedReceiptRequest());
			
			final TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
			mmessage.setChat(StringUtils.parseBareAddress(msg.getTo()));
			mmessage.setPacket(msg.getPacketID());
			mmessage.setMessage(uri);
			mmessage.setDuration(duration);
			mmessage.setContact(TalroNo_Settings.getUserJid(mContext));
			mmessage.setTime(System.currentTimeMillis());
			mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_NOT_SENT);
			mmessage.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_AUDIO);
			mmessage.setContactType(TalroNo_ModelMessage.MESSAGE_CONTACT_TO);
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					final File f = new File(uri);
				    final HttpPost post = new HttpPost("https://storage.example");
				    post.addHeader("Accept", "application/json");
				    
				    final MultipartEntity entity = new MultipartEntity();
				    // The type is guessed from the extension and any "video" is rewritten to
				    // "audio", so ".mp4" gives "video/mp4" and then "audio/mp4".
				    entity.addPart("file", new FileBody(f, getMimeType(uri).replace("video", "audio")));
				    try 
				    {
				        post.setEntity(entity);
				        Log.e("XMPPConnect", "Start POST request");
				        HttpResponse response = TalroNo_SSLHttpClient.getHttpClient().execute(post);
				        Log.e("XMPPConnect", "End POST request");
				        Log.e("XMPPConnect", "Response: "+response.getStatusLine().getStatusCode());
				        response.getStatusLine().getStatusCode();
				        if(response.getStatusLine().getStatusCode() == 200)
						{
							String content = EntityUtils.toString(response.getEntity(),"UTF-8");
							JSONObject message = (JSONObject) new JSONTokener(content).nextValue();
							String s="";
							if (message.isNull("uri"))
							{
								s = "";
							}
							else
							{
								s = "https://storage.example"+message.getString("uri");
							}
							// After a successful send the record is stored with sent status, but
							// listeners get onStatusMessage instead of onNewMessage.
							if(IsAvailable())
							{
								DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
								msg.addExtension(new TalroNo_AudioProvide("audio", String.valueOf(duration), s));
								mXMPPConnection.sendPacket(msg);
								mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_SENT);
								mDBAdapter.addMessage(mmessage);
								onStatusMessage(mmessage);
							}
						}
				    } 
				    catch (ParseException e)
				    {
				        e.printStackTrace();
				    } 
				    catch (IOException e) 
				    {
				        e.printStackTrace();
				    } catch (JSONException e)
					{
						e.printStackTrace();
					} catch (SmackException.NotConnectedException e)
					{
						e.printStackTrace();
					}
				}
			}).start();
			mDBAdapter.addMessage(mmessage);
			onNewMessage(mmessage);
			if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, mmessage.toString());
		}
	}
	//***************
	
	
	public void disconnect()
	{
		if(mXMPPWebRTCConnection!=null)
		{
			mXMPPWebRTCConnection.close();
			mXMPPWebRTCConnection=null;
		}
		if(mXMPPConnection!=null && mXMPPConnection.isConnected())
		{
			try{mXMPPConnection.disconnect();}catch(SmackException.NotConnectedException e){e.printStackTrace();}
			mXMPPConnection=null;
		}
	}

	
	//Contact Roster section
	//**********************
	public void addContact(TalroNo_ModelContact mcontact)
	{
		mDBAdapter.addContact(mcontact);
		onNewContact(mcontact);
	}
	public Cursor getAllContactList()
	{
		return getContactList(true);
	}
	public Cursor getTalroNoContactList()
	{
		return getContactList(false);
	}
	/**
	 * true selects every contact and false the narrower list, going by the two public wrappers;
	 * the filtering is done by the database adapter.
	 */
	private Cursor getContactList(boolean flag)
	{
		return mDBAdapter.getContacts(flag);
	}
	public Cursor getContactById(int id)
	{
		return mDBAdapter.getContactById(id);
	}
	public String getContactHash(String jid)
	{
		return mDBAdapter.getContactHash(jid);
	}
	public String getContactName(String jid)
	{
		return mDBAdapter.getContactName(jid);
	}
	/**
	 * Starts from the stored photo URL and replaces it with the vCard URL field when that is
	 * non-empty. This makes a blocking vCard request whenever the session is available; otherwise
	 * getVCard returns no URL and the stored value is kept.
	 */
	public String getContactPhotoUri(final String jid)
	{
		String url = mDBAdapter.getContactPhotoUri(jid);
		if(jid!=null && jid.length()>0)
		{
    		final TalroNo_ModelContact m = getVCard(jid);
    		String url_vcard = m.getContactPhotoUri();
    		if(url_vcard!=null && url_vcard.length()>0)
    		{
    			url = url_vcard;
    		}
		}
		return url;
	}
	public int getUnreadCount(String jid)
	{
		return mDBAdapter.getUnreadCount(jid);
	}
	public boolean isContact(String contact_hash)
	{
		return mDBAdapter.isContact(contact_hash);
	}
	//**********************
	
	//Chat/call/message section
	//*************************
	public void addMessage(TalroNo_ModelMessage mmessage)
	{
		mDBAdapter.addMessage(mmessage);
		onNewMessage(mmessage);
	}
	/**
	 * Listeners get onNewMessage(null) as a generic "chats changed" signal, so implementations
	 * must accept null.
	 */
	public void removeChat(String chat)
	{
		mDBAdapter.deleteChat(chat);
		onNewMessage(null);
	}
	public void removeCall(long id)
	{
		mDBAdapter.deleteCall(id);
	}
	//*************************
	
	
	public Context getContext()
	{
		return mContext;
	}
	public Cursor getChats()
	{
		return mDBAdapter.getChats();
	}
	public Cursor getCalls()
	{
		return mDBAdapter.getCalls();
	}
	public Cursor getAllCalls()
	{
		return mDBAdapter.getAllCalls();
	}
	public Cursor getMessage(String chat)
	{
		return mDBAdapter.getMessages(chat);
	}
	public int getUnreadMsg()
	{
		return mDBAdapter.getUnreadMsg();
	}
	/**
	 * Each call returns a new manager object.
	 */
	public ProviderManager getProviderManager()
	{
		return new ProviderManager();
	}
	/**
	 * Lazily creates the WebRTC helper when none exists; setListeners replaces it with a new one
	 * after each login.
	 */
	public TalroNo_WebRTCConnect getXMPPWebRTCConnection()
	{
		if(mXMPPWebRTCConnection==null) mXMPPWebRTCConnection = new TalroNo_WebRTCConnect(this);
		return mXMPPWebRTCConnection;
	}
	public XMPPConnection getXMPPConnection()
	{
		return mXMPPConnection;
	}
	
	//Listeners section
	//*****************
	public void setOnXMPPLoginNotification(OnXMPPLoginNotification listener)
	{
		if(mOnXMPPLoginNotification!=null)
		{
			for(OnXMPPLoginNotification l: mOnXMPPLoginNotification)
			{
				if(l==listener)return;
			}
			mOnXMPPLoginNotification.add(listener);
		}
	}
	/**
	 * Removal happens inside the loop but the method returns at once, so the iterator is never
	 * advanced after the list changes.
	 */
	public void removeOnXMPPLoginNotification(OnXMPPLoginNotification listener)
	{
		if(mOnXMPPLoginNotification!=null)
		for(OnXMPPLoginNotification l: mOnXMPPLoginNotification)
		{
			if(l==listener){mOnXMPPLoginNotification.remove(listener); return;}
		}
	}
	/**
	 * Runs on the connect thread after a successful login.
	 */
	private void onXMPPLogin(String message)
	{
		if(mOnXMPPLoginNotification!=null)
		for(OnXMPPLoginNotification l: mOnXMPPLoginNotification)
		{
			l.onXMPPLogin(message);
		}
	}
	/**
	 * Reached from both the connect failure and the login failure paths.
	 */
	private void onXMPPError(String message)
	{
		if(mOnXMPPLoginNotification!=null)
		for(OnXMPPLoginNotification l: mOnXMPPLoginNotification)
		{
			l.onXMPPError(message);
		}
	}
	
	public void setOnContactEventNotification(OnContactEventNotification listener)
	{
		if(mOnContactEventNotification!=null)
		{
			for(OnContactEventNotification l: mOnContactEventNotification)
			{
				if(l==listener)return;
			}
			mOnContactEventNotification.add(listener);
		}
	}
	public void removeOnContactEventNotification(OnContactEventNotification listener)
	{
		if(mOnContactEventNotification!=null)
		for(OnContactEventNotification l: mOnContactEventNotification)
		{
			if(l==listener){mOnContactEventNotification.remove(listener); return;}
		}
	}
	private void onNewContact(TalroNo_ModelContact mcontact)
	{
		if(mOnContactEventNotification!=null)
		for(OnContactEventNotification l: mOnContactEventNotification)
		{
			l.onNewContact(mcontact);
		}
	}
	private void onStatusChanged()
	{
		if(mOnContactEventNotification!=null)
		for(OnContactEventNotification l: mOnContactEventNotification)
		{
			l.onStatusChanged();
		}
	}
	
	public void setOnMessageEventNotification(OnMessageEventNotification listener)
	{
		if(mOnMessageEventNotification!=null)
		{
			for(OnMessageEventNotification l: mOnMessageEventNotification)
			{
				if(l==listener)return;
			}
			mOnMessageEventNotification.add(listener);
		}
	}
	public void removeOnMessageEventNotification(OnMessageEventNotification listener)
	{
		if(mOnMessageEventNotification!=null)
		for(OnMessageEventNotification l: mOnMessageEventNotification)
		{
			if(l==listener){mOnMessageEventNotification.remove(listener); return;}
		}
	}
	public void onNewMessage(final TalroNo_ModelMessage message)
	{
		if(mOnMessageEventNotification!=null)
		for(OnMessageEventNotification l: mOnMessageEventNotification)
		{
			l.onNewMessage(message);
		}
	}
	private void onStatusMessage(final TalroNo_ModelMessage message)
	{
		if(mOnMessageEventNotification!=null)
		for(OnMessageEventNotification l: mOnMessageEventNotification)
		{
			l.onStatusMessage(message);
		}
	}
	private void onComposingMessage(final String message, boolean status)
	{
		if(mOnMessageEventNotification!=null)
		for(OnMessageEventNotification l: mOnMessageEventNotification)
		{
			l.onComposingMessage(message, status);
		}
	}
	/**
	 * Opens a new Smack chat to the bare JID plus "/Smack" on each call, for example "bob@host"
	 * becomes "bob@host/Smack", and sets its state to composing.
	 */
	public void startTyping(String chat)
	{
		// nothing to tell before connect or after disconnect
		if(mXMPPConnection==null) return;
		Chat c;
		try
		{
			c = ChatManager.getInstanceFor(mXMPPConnection).createChat(chat+"/Smack", null);
			ChatStateManager csm = ChatStateManager.getInstance(mXMPPConnection);
			csm.setCurrentState(ChatState.composing, c);
		}
		catch (SmackException.NotConnectedException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Mirrors startTyping but sends paused; the receiver's chat listener turns any state other
	 * than composing into typing = false.
	 */
	public void stopTyping(String chat)
	{
		// nothing to tell before connect or after disconnect
		if(mXMPPConnection==null) return;
		Chat c;
		try
		{
			c = ChatManager.getInstanceFor(mXMPPConnection).createChat(chat+"/Smack", null);
			ChatStateManager csm = ChatStateManager.getInstance(mXMPPConnection);
			csm.setCurrentState(ChatState.paused, c);
		}
		catch (SmackException.NotConnectedException e)
		{
			e.printStackTrace();
		}
	}
	//*****************

	private void setListeners()
	{
		if(IsAvailable())
		{
			mXMPPWebRTCConnection = new TalroNo_WebRTCConnect(sXMPPConnect);
			
			// Roster listener is added to the current connection only; a new connection from
			// connect() gets its own via this method.
			mXMPPConnection.getRoster().addRosterListener(new RosterListener()
			{
				@Override public void entriesAdded(Collection<String> addresses){}
				@Override public void entriesUpdated(Collection<String> addresses){}
				@Override public void entriesDeleted(Collection<String> addresses){}
				@Override
				public void presenceChanged(Presence presence)
				{
					Log.e(TalroNo_XMPPConnect.TAG, "Presence changed: "+presence.getFrom()+" "+presence);
					onStatusChanged();
				}
			});
			
			//Add extentions
			//**************
			final ProviderManager pm = new ProviderManager();
			// Each provider parses one element and namespace pair into the class that the matching
			// packet listener below casts to; an unregistered pair would reach those listeners
			// without that class.
			pm.addExtensionProvider("x", "vcard-temp:x:update", new TalroNo_PrecenseUpdateAvatar.Provider());
			pm.addExtensionProvider("accept", TalroNo_Namespace.XMPP_PROTOCOL_CHAT_STATES, new ChatStateExtension.Provider());
			pm.addExtensionProvider("composing", TalroNo_Namespace.XMPP_PROTOCOL_CHAT_STATES, new ChatStateExtension.Provider());
			pm.addExtensionProvider("paused", TalroNo_Namespace.XMPP_PROTOCOL_CHAT_STATES, new ChatStateExtension.Provider());
			pm.addExtensionProvider("inactive", TalroNo_Namespace.XMPP_PROTOCOL_CHAT_STATES, new ChatStateExtension.Provider());
			pm.addExtensionProvider("gone", TalroNo_Namespace.XMPP_PROTOCOL_CHAT_STATES, new ChatStateExtension.Provider());
			pm.addExtensionProvider("received", TalroNo_Namespace.XMPP_PROTOCOL_DISPLAY_RECEIPT, new TalroNo_DisplayedReceipt.Provider());
			pm.addExtensionProvider("request", TalroNo_Namespace.XMPP_PROTOCOL_DISPLAY_RECEIPT, new TalroNo_DisplayedReceiptRequest.Provider());
			// The four attachment types share the element name "attachment" and differ only by
			// namespace, so namespace alone decides which provider and listener handle a stanza.
			pm.addExtensionProvider("attachment","http://iqubecloud.com/protocol/xmpp/rmc:video:1", new TalroNo_VideoProvide.Provider());
			pm.addExtensionProvider("attachment","http://iqubecloud.com/protocol/xmpp/rmc:audio:1", new TalroNo_AudioProvide.Provider());
			pm.addExtensionProvider("attachment","http://iqubecloud.com/protocol/xmpp/rmc:image:1", new TalroNo_ImageProvide.Provider());
			pm.addExtensionProvider("attachment","http://iqubecloud.com/protocol/xmpp/rmc:location:1", new TalroNo_LocationProvide.Provider());
			//**************
			
			//Add listeners
			//*************
			mXMPPConnection.addPacketListener(mUpdateVCardAvatar, new PacketExtensionFilter("x", "vcard-temp:x:update"));
			mXMPPConnection.addPacketListener(mDisplayedReceiptListener, new PacketExtensionFilter("received", TalroNo_Namespace.XMPP_PROTOCOL_DISPLAY_RECEIPT));
			mXMPPConnection.addPacketListener(mRosterPushPacketListener, new PacketTypeFilter(RosterPacket.class));
			mXMPPConnection.addPacketListener(mVideoProvideListener, new PacketExtensionFilter("attachment", "http://iqubecloud.com/protocol/xmpp/rmc:video:1"));
			mXMPPConnection.addPacketListener(mAudioProvideListener, new PacketExtensionFilter("attachment", "http://iqubecloud.com/protocol/xmpp/rmc:audio:1"));
        	mXMPPConnection.addPacketListener(mImageProvideListener, new PacketExtensionFilter("attachment", "http://iqubecloud.com/protocol/xmpp/rmc:image:1"));
			mXMPPConnection.addPacketListener(mLocationProvideListener, new PacketExtensionFilter("attachment", "http://iqubecloud.com/protocol/xmpp/rmc:location:1"));
			//*************
			
			ChatManager.getInstanceFor(mXMPPConnection).addChatListener(new ChatManagerListener()
			{
				@Override
				public void chatCreated(Chat chat, boolean flag)
				{
					chat.addMessageListener(new MessageListener()
		            {
						@Override
						public void processMessage(Chat chat, Message message)
						{
                 			if(message.getBody()!=null)
							{
								final TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
								mmessage.setChat(StringUtils.parseBareAddress(message.getFrom()));
								mmessage.setPacket(message.getPacketID());
								mmessage.setContact(StringUtils.parseBareAddress(message.getFrom()));
								mmessage.setMessage(message.getBody());
								mmessage.setTime(System.currentTimeMillis());
								mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_UNREAD);
								mmessage.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_TEXT);
								mmessage.setContactType(TalroNo_ModelMessage.MESSAGE_CONTACT_FROM);
								
								mDBAdapter.addMessage(mmessage);
								onNewMessage(mmessage);
								if(DEBUG) Log.i(TalroNo_XMPPConnect.TAG, mmessage.toString());
							}
							else
							{
								// Body-less messages are checked for a chat-state extension; the
								// sender's bare JID is passed as the text and the flag is true
								// only for composing.
								String from = StringUtils.parseBareAddress(message.getFrom());
								//Chatstate receipt
	                        	ChatStateExtension s = (ChatStateExtension)message.getExtension(TalroNo_Namespace.XMPP_PROTOCOL_CHAT_STATES);
	                        	if(s!=null)
	                        	{
	                        		Log.i(TalroNo_XMPPConnect.TAG, "ChatState: "+s.getElementName());
	                        		boolean flag = "composing".equals(s.getElementName());
	                        		onComposingMessage(from, flag);
	                        	}
							}
						}
                   });
				}
			});
			
			// Auto receipts make Smack answer incoming delivery receipt requests; received
			// receipts update the matching packet id to delivered.
			DeliveryReceiptManager.getInstanceFor(mXMPPConnection).setAutoReceiptsEnabled(true);
			DeliveryReceiptManager.getInstanceFor(mXMPPConnection).addReceiptReceivedListener(new ReceiptReceivedListener()
			{
				@Override
				public void onReceiptReceived(String from, String to, String packetID)
				{
					Log.e(TalroNo_XMPPConnect.TAG, "The message has been delivered ");
					// The status record carries only the packet id, sender, time and new status;
					// setStatusMessage is expected to find the original row by packet id.
					final TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
					mmessage.setPacket(packetID);
					mmessage.setContact(StringUtils.parseBareAddress(from));
					mmessage.setTime(System.currentTimeMillis());
					mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_DELIVERED);
					mDBAdapter.setStatusMessage(mmessage);
					onStatusMessage(mmessage);
				}
			});
		}
	}
	
	/**
	 * Takes everything from the last dot, for example "/sdcard/a.jpg" gives ".jpg", then "jpg",
	 * then "image/jpeg". A path with no dot makes substring throw, and an unknown extension yields
	 * null.
	 */
	private String getMimeType(String url)
	{
	    String extension = url.substring(url.lastIndexOf("."));
        
	    String mimeTypeMap = MimeTypeMap.getFileExtensionFromUrl(extension);
	    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypeMap);
	    
	    return mimeType;
	}
	
	/**
	 * Marks the message whose id is in the displayed receipt as displayed and tells listeners
	 * through onStatusMessage.
	 */
	private PacketListener mDisplayedReceiptListener = new PacketListener()
	{
		@Override
		public void processPacket(Packet packet)
		{
			TalroNo_DisplayedReceipt in = (TalroNo_DisplayedReceipt)packet.getExtension("received", TalroNo_Namespace.XMPP_PROTOCOL_DISPLAY_RECEIPT);
			if(in!=null)
			{
				Log.e(TalroNo_XMPPConnect.TAG, "DisplayedReceipt: "+in.getElementName()+":"+in.getNamespace());
				TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
				mmessage.setPacket(in.getId());
				mmessage.setTime(System.currentTimeMillis());
				mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_DISPLAYED);
				mDBAdapter.setStatusMessage(mmessage);
				onStatusMessage(mmessage);
			}
		}
	};
	
	/**
	 * Stores an incoming video as an unread record whose text is the remote URI from the
	 * attachment.
	 */
	private PacketListener mVideoProvideListener = new PacketListener()
	{
		@Override
		public void processPacket(Packet packet)
		{
			Message msg = (Message) packet;
        	TalroNo_VideoProvide in = (TalroNo_VideoProvide)packet.getExtension("attachment", "http://iqubecloud.com/protocol/xmpp/rmc:video:1");
        	if(in!=null)
        	{
        		Log.e(TalroNo_XMPPConnect.TAG, "VideoProvide: "+in.getElementName()+":"+in.getNamespace());
        		TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
    			
    			mmessage.setChat(StringUtils.parseBareAddress(msg.getFrom()));
    			mmessage.setPacket(msg.getPacketID());
    			mmessage.setMessage(in.getUri());
    			mmessage.setContact(StringUtils.parseBareAddress(msg.getFrom()));
    			mmessage.setTime(System.currentTimeMillis());
    			mmessage.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_VIDEO);
    			mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_UNREAD);
    			mmessage.setContactType(TalroNo_ModelMessage.MESSAGE_CONTACT_FROM);
    			
    			mDBAdapter.addMessage(mmessage);
	        	onNewMessage(mmessage);
        	}
		}
	};

	/**
	 * Stores an incoming location as an unread record with text "latitude,longitude", the same
	 * form sendLocation writes.
	 */
	private PacketListener mLocationProvideListener = new PacketListener()
	{
		@Override
		public void processPacket(Packet packet)
		{
			Message msg = (Message) packet;
        	TalroNo_LocationProvide in = (TalroNo_LocationProvide)packet.getExtension("attachment", "http://iqubecloud.com/protocol/xmpp/rmc:location:1");
        	if(in!=null)
        	{
        		Log.e(TalroNo_XMPPConnect.TAG, "LocationPacket: "+in.getElementName()+":"+in.getNamespace());
        		TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
    			
    			mmessage.setChat(StringUtils.parseBareAddress(msg.getFrom()));
    			mmessage.setPacket(msg.getPacketID());
    			mmessage.setMessage(in.getLatitude()+","+in.getLongitude());
    			mmessage.setContact(StringUtils.parseBareAddress(msg.getFrom()));
    			mmessage.setTime(System.currentTimeMillis());
    			mmessage.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_LOCATION);
    			mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_UNREAD);
    			mmessage.setContactType(TalroNo_ModelMessage.MESSAGE_CONTACT_FROM);
    			
    			mDBAdapter.addMessage(mmessage);
	        	onNewMessage(mmessage);
        	}
		}
	};
	
	/**
	 * Stores an incoming image as an unread record holding the URL from the attachment.
	 */
	private PacketListener mImageProvideListener = new PacketListener()
	{
		@Override
		public void processPacket(Packet packet)
		{	
			Message msg = (Message) packet;
        	TalroNo_ImageProvide in = (TalroNo_ImageProvide)packet.getExtension("attachment", "http://iqubecloud.com/protocol/xmpp/rmc:image:1");
        	if(in!=null)
        	{
        		Log.e(TalroNo_XMPPConnect.TAG, "ImageProvide: "+in.getElementName()+":"+in.getNamespace());
        		TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
    			
    			mmessage.setChat(StringUtils.parseBareAddress(msg.getFrom()));
    			mmessage.setPacket(msg.getPacketID());
    			mmessage.setMessage(in.getUrl());
    			mmessage.setContact(StringUtils.parseBareAddress(msg.getFrom()));
    			mmessage.setTime(System.currentTimeMillis());
    			mmessage.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_IMAGE);
    			mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_UNREAD);
    			mmessage.setContactType(TalroNo_ModelMessage.MESSAGE_CONTACT_FROM);
    			
    			mDBAdapter.addMessage(mmessage);
	        	onNewMessage(mmessage);
        	}
		}
	};
	
	/**
	 * Downloads the audio before storing it, so this blocks Smack's listener thread for the length
	 * of the download and the stored text is the local file path.
	 */
	private PacketListener mAudioProvideListener = new PacketListener()
	{
		@Override
		public void processPacket(Packet packet)
		{	
			Message msg = (Message) packet;
        	TalroNo_AudioProvide in = (TalroNo_AudioProvide)packet.getExtension("attachment", "http://iqubecloud.com/protocol/xmpp/rmc:audio:1");
        	if(in!=null)
        	{
        		Log.e(TalroNo_XMPPConnect.TAG, "AudioProvide: "+in.getElementName()+":"+in.getNamespace());
        		TalroNo_ModelMessage mmessage = new TalroNo_ModelMessage();
    			
    			mmessage.setChat(StringUtils.parseBareAddress(msg.getFrom()));
    			mmessage.setPacket(msg.getPacketID());
    			mmessage.setMessage(downloadAudioFile(in.getUri()));
    			// A missing duration becomes 0; a non-numeric one makes Long.valueOf throw a
    			// NumberFormatException inside this listener.
    			mmessage.setDuration((in.getDuration()!=null) ? Long.valueOf(in.getDuration()).longValue() : 0);
    			mmessage.setContact(StringUtils.parseBareAddress(msg.getFrom()));
    			mmessage.setTime(System.currentTimeMillis());
    			mmessage.setMessageType(TalroNo_ModelMessage.MESSAGE_TYPE_AUDIO);
    			mmessage.setMessageStatus(TalroNo_ModelMessage.MESSAGE_STATUS_UNREAD);
    			mmessage.setContactType(TalroNo_ModelMessage.MESSAGE_CONTACT_FROM);
    			
    			mDBAdapter.addMessage(mmessage);
    			onNewMessage(mmessage);
        	}
		}
	};
	
	/**
	 * Reacts to presence carrying a vCard update element by reloading that contact's vCard and
	 * storing it again with the hash already in the database; the hash in the packet is only
	 * logged.
	 */
	private PacketListener mUpdateVCardAvatar = new PacketListener()
	{
		@Override
		public void processPacket(Packet packet)
		{
			Presence msg = (Presence) packet;
			TalroNo_PrecenseUpdateAvatar in = (TalroNo_PrecenseUpdateAvatar)packet.getExtension("x", "vcard-temp:x:update");
			if(in!=null)
			{
				Log.i(TalroNo_XMPPConnect.TAG, "XMPPWebRtcLib_PrecenseUpdateAvatar: "+in.getElementName()+":"+in.getNamespace());
				Log.i(TalroNo_XMPPConnect.TAG, "Hash avatar: "+in.getAvatarHash());
				
				String jid = StringUtils.parseBareAddress(msg.getFrom());
				// Contacts with no stored hash are ignored, so avatar updates only refresh
				// contacts already in the database.
				if(getContactHash(jid)!=null)
				{
					String hash = getContactHash(jid);
					if(hash!=null)
					{
						TalroNo_ModelContact m = getVCard(jid);
						m.setContactHash(hash);
						addContact(m);
					}
				}
			}
		}
	};
	
	/**
	 * For each roster item, a slice of the JID is used as the contact hash, and only items whose
	 * hash is a known contact are refreshed from their vCard.
	 */
	private PacketListener mRosterPushPacketListener = new PacketListener()
	{
		@Override
		public void processPacket(Packet packet)
		{
			RosterPacket roster_packet = (RosterPacket)packet;
			for(RosterPacket.Item p : roster_packet.getRosterItems())
			{
				String jid = p.getUser();
				// Takes characters 3 through 42, that is 40 characters; a JID shorter than 43
				// characters makes substring throw.
				String hash = jid.substring(3, 43);
				String name = p.getName();
				String name_from_db = getContactName(jid);
				Log.d(TalroNo_XMPPConnect.TAG, "HASH: "+hash+"\nNAME: "+name+"\nJID: "+jid);
				Log.e(TalroNo_XMPPConnect.TAG, "***********************************************");
                if(mDBAdapter.isContact(hash))
                {
                        if(DEBUG) Log.d(TalroNo_XMPPConnect.TAG, "ADDED HASH: "+hash);
                        TalroNo_ModelContact mcontact = getVCard(jid);
                        mcontact.setContactJid(jid);
                        mcontact.setContactHash(hash);
                        
                        // The database name overrides the vCard nickname that getVCard just set;
                        // the roster item's own name is only logged.
                        mcontact.setContactName(name_from_db);
                       
                        addContact(mcontact);
                }
			}
        }
	};
	
	/**
	 * Streams the file in 1024-byte chunks to the path from TalroNo_Settings, creating parent
	 * folders first. The path is returned even when the download fails, because it is assigned
	 * before any network work.
	 */
	private String downloadAudioFile(String url)
	{
		String filename = null;
	    try
	    {
	    	filename = TalroNo_Settings.getAudioFilePath(mContext);
	    	new File(filename).getParentFile().mkdirs();
	        final URL server = new URL(url);
	        HttpsURLConnection connection = (HttpsURLConnection)server.openConnection();
	        // Uses the TLS factory from getTrustAllSSLSocket; if that factory is null the platform
	        // default is replaced with null.
	        connection.setSSLSocketFactory(getTrustAllSSLSocket());
	        connection.connect();
	        final InputStream is = connection.getInputStream();
	        final OutputStream os = new FileOutputStream(filename);
	        final byte[] buffer = new byte[1024];
	        int byteReaded = is.read(buffer);
	        while(byteReaded != -1)
	        {
	            os.write(buffer, 0, byteReaded);
	            byteReaded = is.read(buffer);
	        }
	        os.close();
	        is.close();
	        connection.disconnect();
	    } 
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    return filename;
	}
	
	//Avatar section
	//**************
	public String getUserAvatar()
	{
		String avatar_url = "";
		if(mXMPPConnection != null)
		{
			try
			{
				if(IsAvailable())
				{
					VCard vcard = new VCard();
				    vcard.load(mXMPPConnection);
					avatar_url = vcard.getField("URL");
				}
			}
			catch (XMPPException | SmackException e) {e.printStackTrace();}
		}
		return avatar_url;
	}
	/**
	 * Uploads the image on a worker thread and, on HTTP 200 while logged in, writes the returned
	 * URL into the user's vCard. It then sends available presence with a SHA-1 of that URL so
	 * contacts' avatar listeners refresh.
	 */
	public void setUserAvatar(final String uri)
	{
		if(mXMPPConnection!=null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					final File f = new File(uri);
				    final HttpPost post = new HttpPost("https://storage.example");
				    post.addHeader("Accept", "application/json");
				    
				    String mime = getMimeType(uri);
				    Log.e("XMPPConnect", "MIME: "+mime);
				    
				    final MultipartEntity entity = new MultipartEntity();
				    // Falls back to image/jpeg when the file's extension has no known type, so the
				    // upload always names a type.
				    entity.addPart("file", new FileBody(f, (mime!=null)?mime:"image/jpeg"));
				    try 
				    {
				        post.setEntity(entity);
				        Log.e("XMPPConnect", "Start POST request");
				        HttpResponse response = TalroNo_SSLHttpClient.getHttpClient().execute(post);
				        Log.e("XMPPConnect", "End POST request");
				        Log.e("XMPPConnect", "Response: "+response.getStatusLine().getStatusCode());
				        response.getStatusLine().getStatusCode();
				        if(response.getStatusLine().getStatusCode() == 200)
						{
							String content = EntityUtils.toString(response.getEntity(),"UTF-8");
							final JSONObject message = (JSONObject) new JSONTokener(content).nextValue();
							String s="";
							if (message.isNull("uri")){s = "";} else {s = "https://storage.example"+message.getString("uri");}
							
							
							if(IsAvailable())
							{
								// Loading before saving keeps the other vCard fields; only URL is
								// replaced.
								final VCard vcard = new VCard();
								vcard.load(mXMPPConnection);
								vcard.setField("URL", s);
								vcard.save(mXMPPConnection);
								// This presence is sent whether or not the user shares online
								// status.
								Presence presence = new Presence(Presence.Type.available);
								presence.setFrom(TalroNo_Settings.getUserJid(mContext));
								presence.addExtension(new TalroNo_PrecenseUpdateAvatar(TalroNo_Settings.getSha1(s)));
								mXMPPConnection.sendPacket(presence);
							}
						}
				    } 
				    catch (ParseException e)
				    {
				        e.printStackTrace();
				    } 
				    catch (IOException e) 
				    {
				        e.printStackTrace();
				    } catch (JSONException e)
					{
						e.printStackTrace();
					} catch (XMPPException | SmackException e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * get contact vCard
	 */
	public TalroNo_ModelContact getVCard(String jid)
	{
		// Returns a contact with its JID and the local part as a default name, for example
		// "alice@host" gives "alice". When logged in, the vCard nickname (possibly null) and URL
		// field replace them; with no connection the contact is returned empty.
		final TalroNo_ModelContact m = new TalroNo_ModelContact();
		if(mXMPPConnection!=null)
		{
			m.setContactJid(jid);
			m.setContactName(jid.split("@")[0]);
			try
			{
				if(IsAvailable())
				{
					VCard vcard = new VCard();
				    vcard.load(mXMPPConnection, jid);
					m.setContactName((vcard.getNickName()==null)?null:vcard.getNickName());
					m.setContactPhotoUri(vcard.getField("URL"));
				}
			}
			catch (XMPPException | SmackException e) {e.printStackTrace();}
		}
		return m;
	}
	//**************
	
	//Some of Security methods
	//************************
	@SuppressLint("TrulyRandom") protected SSLSocketFactory getTrustAllSSLSocket() 
	{
		SSLSocketFactory _factory = null;
	 	try
	 	{
	 		SSLContext sc = SSLContext.getInstance("TLS");
	 		// Default trust managers, so the server certificate is verified
         	sc.init( null, null, new SecureRandom() );
         	_factory = sc.getSocketFactory();
		}
	 	catch (Exception e) {e.printStackTrace();}
	 	return(_factory);
	}
	/**
	 * The resulting context trusts only the bundled CA, so the XMPP TLS handshake succeeds only
	 * for server chains issued by it. Any load or setup error is printed and null is returned.
	 */
	public static SSLContext getCustomSSLContext()
	{
		try
		{
			// Load the CA certificate from a bundled resource
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    InputStream caInput = TalroNo_XMPPConnect.class.getResourceAsStream("/res/raw/xmpp_testsite.metr.com.cert.cer");
			Certificate ca;
		    try
			{
		        ca = cf.generateCertificate(caInput);
		        System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
		    }
		    finally
			{
				try{caInput.close();}catch(IOException e){e.printStackTrace();}
		    }

		    // Create a KeyStore containing our trusted CAs
		    String keyStoreType = KeyStore.getDefaultType();
		    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		    // Loading with null creates an empty in-memory store, so the bundled certificate is
		    // its only entry.
		    keyStore.load(null, null);
		    keyStore.setCertificateEntry("ca", ca);
		    
		    // Create a TrustManager that trusts the CAs in our KeyStore
		    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		    tmf.init(keyStore);
		    
		    // Create an SSLContext that uses our TrustManager
		    SSLContext instance = SSLContext.getInstance("TLS");
		    instance.init(null, tmf.getTrustManagers(), null);

			return (instance);
		}
		catch (CertificateException e){e.printStackTrace();}
		catch (FileNotFoundException e){e.printStackTrace();}
		catch (NoSuchAlgorithmException e) {e.printStackTrace();}
		catch (IOException e) {e.printStackTrace();}
		catch (KeyStoreException e) {e.printStackTrace();}
		catch (KeyManagementException e) {e.printStackTrace();}
		return (null);
	}
	//************************
}
