/*
 * Holds one chat or call log entry as plain mutable fields and provides the integer codes and
 * labels used to describe it. The int constants come in separate ranges so the group a value
 * belongs to is visible from the number alone: status 0 to 6, call kind 80 to 84 (83 is not
 * defined), message type 256 to 262, and contact direction 512 to 514. The String constants are
 * the labels that toString writes before each field. The setters store any int as given and never
 * check it against these constants.
 */
package com.talrono.sdk.model;

/**
 * A new instance starts with every numeric field at 0. That matches MESSAGE_STATUS_NONE, but it
 * matches none of the type or contact-type constants until their setters are called.
 */
public class TalroNo_ModelMessage {

	/**
	 * MESSAGE_STATUS_NONE
	 */
	public static int MESSAGE_STATUS_NONE = 0;

	/**
	 * MESSAGE_STATUS_SENT
	 */
	public static int MESSAGE_STATUS_SENT = 1;

	/**
	 * MESSAGE_STATUS_NOT_SENT
	 */
	public static int MESSAGE_STATUS_NOT_SENT = 2;

	/**
	 * MESSAGE_STATUS_DELIVERED
	 */
	public static int MESSAGE_STATUS_DELIVERED = 3;

	/**
	 * MESSAGE_STATUS_DISPLAYED
	 */
	public static int MESSAGE_STATUS_DISPLAYED = 4;

	/**
	 * MESSAGE_STATUS_READ
	 */
	public static int MESSAGE_STATUS_READ = 5;

	/**
	 * MESSAGE_STATUS_UNREAD
	 */
	public static int MESSAGE_STATUS_UNREAD = 6;

	/**
	 * MESSAGE_CALL_NONE
	 */
	public static int MESSAGE_CALL_NONE = 80;
	
	/**
	 * MESSAGE_CALL_IN 
	 */
	public static int MESSAGE_CALL_IN = 81;

	/**
	 * MESSAGE_CALL_OUT 
	 */
	public static int MESSAGE_CALL_OUT = 82;

	/**
	 * MESSAGE_CALL_MISSED 
	 */
	public static int MESSAGE_CALL_MISSED = 84;

	/**
	 * MESSAGE_TYPE_NONE
	 */
	public static int MESSAGE_TYPE_NONE = 256;

	/**
	 * MESSAGE_TYPE_TEXT
	 */
	public static int MESSAGE_TYPE_TEXT = 257;

	/**
	 * MESSAGE_TYPE_IMAGE
	 */
	public static int MESSAGE_TYPE_IMAGE = 258;

	/**
	 * MESSAGE_TYPE_VIDEO
	 */
	public static int MESSAGE_TYPE_VIDEO = 259;

	/**
	 * MESSAGE_TYPE_LOCATION
	 */
	public static int MESSAGE_TYPE_LOCATION = 260;

	/**
	 * MESSAGE_TYPE_CALL
	 */
	public static int MESSAGE_TYPE_CALL = 261;

	/**
	 * MESSAGE_TYPE_AUDIO
	 */
	public static int MESSAGE_TYPE_AUDIO = 262;
	
	/**
	 * MESSAGE_CONTACT_NONE
	 */
	public static int MESSAGE_CONTACT_NONE = 512;
	
	/**
	 * MESSAGE_CONTACT_TO
	 */
	public static int MESSAGE_CONTACT_TO = 513;
	
	/**
	 * MESSAGE_CONTACT_FROM
	 */
	public static int MESSAGE_CONTACT_FROM = 514;
	
	/**
	 * mMessageStatus
	 */
	private int mMessageStatus;
	
	/**
	 * mMessageType
	 */
	private int mMessageType;
	
	/**
	 * mContactType
	 */
	private int mContactType;
	
	/**
	 * MESSAGE_CHAT
	 */
	public static String MESSAGE_CHAT = "Chat";
	
	/**
	 * mChat
	 */
	private String mChat;
	
	/**
	 * MESSAGE_PACKET 
	 */
	public static  String MESSAGE_PACKET = "Packet";
	
	
	/**
	 * mPacket
	 */
	private String mPacket;
	
	/**
	 * MESSAGE_CONTACT
	 */
	public static String MESSAGE_CONTACT = "Contact";
	
	/**
	 * mContact
	 */
	private String mContact;
	
	/**
	 * MESSAGE_MSG
	 */
	public static String MESSAGE_MSG = "Message";
	
	/**
	 * mMessage
	 */
	private String mMessage;
	
	/**
	 * MESSAGE_TIME
	 */
	public static String MESSAGE_TIME = "Time";
	
	/**
	 * mTime
	 */
	private long mTime;
	
	/**
	 * MESSAGE_DURATION
	 */
	public static String MESSAGE_DURATION = "Duration";
	
	/**
	 * mDuration
	 */
	private long mDuration=0;
	
	/**
	 * MESSAGE_STATUS
	 */
	public static String MESSAGE_STATUS = "Message Status";
	
	/**
	 * MESSAGE_TYPE
	 */
	public static String MESSAGE_TYPE = "Message Type";
	
	/**
	 * MESSAGE_CONTACT_TYPE
	 */
	public static String MESSAGE_CONTACT_TYPE = "Contact Type";
	
	/**
	 * public Constructor
	 */
	public TalroNo_ModelMessage() {
		
	}
	
	/**
	 * @param chat
	 */
	public void setChat(
			String chat){
		mChat=chat;
	}
	
	/**
	 * @param packet
	 */
	public void setPacket(
				String packet){
		mPacket=packet;
	}
	
	/**
	 * @param contact
	 */
	public void setContact(
				String contact){
		mContact=contact;
	}

	/**
	 * @param message
	 */
	public void setMessage(
				String message){
		mMessage=message;
	}
	
	/**
	 * @param time
	 */
	public void setTime(
				long time){
		mTime=time;
	}
	
	/**
	 * @param duration
	 */
	public void setDuration(
				long duration){
		// The field starts at 0, so a message that never gets a duration reports 0.
		mDuration=duration;
	}
	
	/**
	 * @param message_status
	 */
	public void setMessageStatus(
			int message_status){
		// The value is not checked against the MESSAGE_STATUS constants, so a call code such as 81
		// would also be accepted here.
		mMessageStatus=message_status;
	}
	
	/**
	 * @param message_type
	 */
	public void setMessageType(
			int message_type){
		// The value is expected in the 256 to 262 range of the MESSAGE_TYPE constants, but nothing
		// enforces this.
		mMessageType=message_type;
	}
	
	/**
	 * @param contact_type
	 */
	public void setContactType(
			int contact_type){
		// Direction codes are 513 for TO and 514 for FROM; leaving this unset keeps it at 0, not
		// at 512.
		mContactType=contact_type;
	}
	
	public String getChat() {
		return mChat;
	}
	
	public String getPacket() {
		return mPacket;
	}
	
	public String getContact() {
		return mContact;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public long getTime() {
		return mTime;
	}
	
	public long getDuration() {
		return mDuration;
	}
	
	public int getMessageStatus() {
		return mMessageStatus;
	}
	
	public int getMessageType() {
		return mMessageType;
	}

	public int getContactType() {
		return mContactType;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		// Every field is joined as "Label :value" pairs separated by ", ", with labels taken from
		// the static String constants. For example, with only mChat set to "a", the output begins
		// "Chat :a, Packet :null, Contact :null" and ends "Contact Type :0".
		StringBuilder build=new StringBuilder();
		// Null string fields are written as the text "null" by StringBuilder.append, so this never
		// throws for unset fields.
		build.append(MESSAGE_CHAT)
		.append(" :")
		.append(mChat)
		.append(", ")
		.append(MESSAGE_PACKET)
		.append(" :")
		.append(mPacket)
		.append(", ")
		.append(MESSAGE_CONTACT)
		.append(" :")
		.append(mContact)
		.append(", ")
		.append(MESSAGE_MSG)
		.append(" :")
		.append(mMessage)
		.append(", ")
		.append(MESSAGE_TIME)
		.append(" :")
		.append(mTime)
		.append(", ")
		.append(MESSAGE_STATUS)
		.append(" :")
		.append(mMessageStatus)
		.append(", ")
		.append(MESSAGE_TYPE)
		.append(" :")
		.append(mMessageType)
		.append(", ")
		.append(MESSAGE_DURATION)
		.append(" :")
		.append(mDuration)
		.append(", ")
		.append(MESSAGE_CONTACT_TYPE)
		.append(" :")
		.append(mContactType);
		return build.toString();
	}
}
